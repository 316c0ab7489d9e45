/*
 * Robolectric tests of MainActivity on the bundled timetable, with Manager's clock fixed at
 * 10:07:30 on a weekday in the semester. Each test starts the activity through start, which runs
 * setup and a short looper idle, then reads the screen by view IDs. row scrolls a RecyclerView so
 * that the wanted row has a holder. Manager is a singleton that outlives each test, so its active
 * station and clock are reset before every test.
 */
package com.pelvanex.usibus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvanex.usibus.core.Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Without this, the station chosen in an earlier test would still be active in memory.
		forgetActiveStation();
		Manager.getInstance().setCurrentCalendar(at(2026, Calendar.DECEMBER, 16, 10, 7, 30));
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** As a new process starts: Manager holds no active station in memory. */
	static void forgetActiveStation() throws Exception {
		// The name must match Manager's private field, or getDeclaredField throws.
		Field active = Manager.class.getDeclaredField("activeStation");
		active.setAccessible(true);
		active.set(Manager.getInstance(), null);
	}

	static Calendar at(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// clear zeroes the milliseconds as well, so times compare exactly through getTimeInMillis.
		c.clear();
		c.set(year, month, day, hour, minute, second);
		return c;
	}

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller.get();
	}

	private static void settle() {
		// 100 ms runs pending posts but stays below the first one-second tick.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View row(RecyclerView list, int position) {
		// Scrolling first lays the row out, since findViewHolderForAdapterPosition returns null
		// for a row without a holder.
		list.scrollToPosition(position);
		settle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void startShowsActiveStationWithTripsAndCountdown() {
		MainActivity activity = start();

		assertEquals("Adolf Reichwein Str.", text(activity.getWindow().getDecorView(), R.id.stationTitle));
		// The next bus leaves at 10:20:00, so 10:07:30 gives 00:12:30.
		assertEquals("00:12:30", text(activity.getWindow().getDecorView(), R.id.countdown));
		RecyclerView trips = activity.findViewById(R.id.trips);
		// Row 0 comes from the past cursor, so the 10:05:00 trip leads and the first of today's
		// trips follows.
		assertEquals("10:05:00", text(row(trips, 0), R.id.time));
		assertEquals("10:20:00", text(row(trips, 1), R.id.time));
		assertEquals("Siegen (ZOB)", text(row(trips, 1), R.id.destination));
	}

	@Test
	public void tabTapAndSwipeChangeStationAndChoiceSurvivesRestart() throws Exception {
		MainActivity activity = start();
		LinearLayout tabs = activity.findViewById(R.id.tabs);
		tabs.getChildAt(2).performClick();
		assertEquals("Hölderlin Str.", text(activity.getWindow().getDecorView(), R.id.stationTitle));

		RecyclerView trips = activity.findViewById(R.id.trips);
		long t = SystemClock.uptimeMillis();
		// The three events move the finger from x 280 to 40: dx -240, a leftward swipe that moves
		// to the next visible station.
		trips.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 100, 0));
		trips.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 100, 0));
		trips.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 100, 0));
		assertEquals("Hölderlin Ersatzhaltestelle", text(activity.getWindow().getDecorView(), R.id.stationTitle));

		controller.pause().stop().destroy();
		// Clears memory, so the restarted activity must take the station that Manager kept
		// elsewhere.
		forgetActiveStation();
		activity = start();
		assertEquals("Hölderlin Ersatzhaltestelle", text(activity.getWindow().getDecorView(), R.id.stationTitle));
	}

	@Test
	public void menuStationActivatesItAndTextItemFiresItsIntent() {
		MainActivity activity = start();
		RecyclerView menu = activity.findViewById(R.id.menu);
		// The only options item toggles the menu open.
		shadowOf(activity).clickMenuItem(0);
		settle();
		row(menu, 6).performClick();
		assertEquals("Weidenau (ZOB)", text(activity.getWindow().getDecorView(), R.id.stationTitle));
		assertEquals(View.GONE, menu.getVisibility());

		shadowOf(activity).clickMenuItem(0);
		settle();
		// Row 13 is a text item that starts a mail intent rather than a page view.
		row(menu, 13).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:kontakt@usibus.example", mail.getDataString());
	}

	@Test
	public void overviewShowsAllGoneForStationWithNoTripLeft() {
		// Saturday 20:00: station 1 still has its 20:05 bus, station 4 runs on weekday mornings only.
		Manager.getInstance().setCurrentCalendar(at(2026, Calendar.DECEMBER, 19, 20, 0, 0));
		MainActivity activity = start();
		RecyclerView overview = activity.findViewById(R.id.overview);

		// Saturday 20:00 with the next bus at 20:05 gives 00:05:00.
		assertEquals("00:05:00", text(row(overview, 0), R.id.time));
		View station4 = row(overview, 3);
		assertEquals("Hölderlin Ersatzhaltestelle", text(station4, R.id.stationName));
		assertEquals(activity.getString(R.string.all_gone), text(station4, R.id.time));
		assertEquals("", text(station4, R.id.name));
		ImageView map = station4.findViewById(R.id.backgroundImage);
		assertEquals(R.drawable.map_he, shadowOf(map.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void refreshTickBringsCountdownToCurrentTime() {
		MainActivity activity = start();
		assertEquals("00:12:30", text(activity.getWindow().getDecorView(), R.id.countdown));

		Manager.getInstance().setCurrentCalendar(at(2026, Calendar.DECEMBER, 16, 10, 10, 0));
		// One second of looper time fires the tick; 10:20:00 minus 10:10:00 gives 00:10:00.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("00:10:00", text(activity.getWindow().getDecorView(), R.id.countdown));
	}
}
