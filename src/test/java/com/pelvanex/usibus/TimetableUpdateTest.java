/*
 * Robolectric tests of the timetable update check that MainActivity starts; BusAppServer serves a
 * given file and version number over HTTP on port 8089. The bundled timetable is at version 46,
 * and servedTimetable copies it with one extra weekday trip at 10:10. A successful install
 * therefore moves the countdown at 10:07:30 from 00:12:30 to 00:02:30. await advances both real
 * time and looper time, so work off the main thread and posts to the main looper can both finish.
 */
package com.pelvanex.usibus;

import static android.os.Looper.getMainLooper;
import static com.pelvanex.usibus.MainActivityTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.pelvanex.usibus.core.Manager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import stubs.BusAppServer;

/** The timetable update that MainActivity starts, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class TimetableUpdateTest {
	private HttpServer server;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		MainActivityTest.forgetActiveStation();
		Manager.getInstance().setCurrentCalendar(at(2026, Calendar.DECEMBER, 16, 10, 7, 30));
	}

	@After
	public void tearDown() {
		// The activity is destroyed before its server stops.
		controller.pause().stop().destroy();
		server.stop(0);
	}

	/** The bundled timetable with one more trip: station 1 at 10:10 on weekdays. */
	private static File servedTimetable() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getCacheDir(), "served.sqlite");
		// Copied from the app's own asset, so only the inserted row differs from the installed
		// timetable.
		try (InputStream asset = context.getAssets().open("usibus.sqlite")) {
			Files.copy(asset, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Route 1 gets a mofr trip at 10:10:00, between 10:07:30 and the 10:20 bus.
		db.execSQL("INSERT INTO trips (routeid, time, season) VALUES (?, ?, ?)", new Object[] {1, "10:10:00", "mofr"});
		db.close();
		return file;
	}

	private String startAndCountdown(File served, int version) throws Exception {
		server = BusAppServer.start(8089, served, version);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Read right after setup, before any download can finish.
		return ((TextView) controller.get().findViewById(R.id.countdown)).getText().toString();
	}

	/** Runs the main looper in real and looper time until done, for at most five seconds. */
	private static boolean await(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	private static int installs() {
		// Each install logs under the DATABASES tag; a start alone leaves one entry, as asserted
		// below.
		return ShadowLog.getLogsForTag("DATABASES").size();
	}

	private String countdown() {
		// One second of looper time runs a tick, whose refresh reopens the database if the version
		// changed.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((TextView) controller.get().findViewById(R.id.countdown)).getText().toString();
	}

	@Test
	public void newerServerVersionIsDownloadedAndInstalled() throws Exception {
		assertEquals("00:12:30", startAndCountdown(servedTimetable(), 47));

		assertTrue(await(() -> Manager.getInstance().getLocalDatabaseVersion() == 47));
		assertEquals("Fahrplan aktualisiert.", ShadowToast.getTextOfLatestToast());
		// 10:10:00 minus 10:07:30 gives 00:02:30.
		assertEquals("00:02:30", countdown());
	}

	@Test
	public void noUpdateForSameVersionOrFailedDownload() throws Exception {
		// The server's version is the stored one: nothing is fetched or installed.
		startAndCountdown(servedTimetable(), 46);
		assertEquals(1, installs());
		// Expected to time out: the full five seconds pass without a second install.
		await(() -> installs() > 1);
		assertEquals(1, installs());

		// A newer version whose download fails: nothing is installed, the version and the old
		// timetable stay.
		server.stop(0);
		// The file does not exist, so the download of the newer version fails.
		server = BusAppServer.start(8089, new File("missing.sqlite"), 47);
		// Called directly because the activity's own check already ran against the previous
		// server.
		Manager.getInstance().checkForDatabaseUpdate();
		await(() -> installs() > 1);
		assertEquals(1, installs());
		assertEquals(46, Manager.getInstance().getLocalDatabaseVersion());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Still the 10:20 bus of the bundled timetable.
		assertEquals("00:12:30", countdown());
	}
}
