/*
 * Robolectric tests of DatabaseAdapter against the bundled timetable, with Manager set up as
 * MainActivity.onCreate does and its clock fixed. Each test queries through one adapter pointed at
 * station 1 unless it sets another. Trip times are read through times, which also closes the
 * cursor. The fixed clock decides which trips apply: weekday, semester, extended semester, weekend
 * or holiday.
 */
package com.pelvanex.usibus.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.Cursor;

import com.pelvanex.usibus.core.Manager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {
	private DatabaseAdapter adapter;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Manager manager = Manager.getInstance();
		manager.setContext(context);
		manager.setSharedPreferences(context.getSharedPreferences("usibus", Context.MODE_PRIVATE));
		manager.setAppDirectory(context.getFilesDir().getPath() + File.separator);
		manager.setDataBasePath(context.getDatabasePath(DatabaseHelper.DB_NAME).getPath());
		manager.setCurrentCalendar(at(2026, Calendar.DECEMBER, 16, 10, 7, 30));
		adapter = new DatabaseAdapter(context).open();
		adapter.setStationID(1);
	}

	private static Calendar at(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, minute, second);
		return c;
	}

	/**
	 * Reads at most max rows of the TIME column from the first row on, and closes the cursor
	 * before returning.
	 */
	private static List<String> times(Cursor cursor, int max) {
		List<String> result = new ArrayList<>();
		for (boolean row = cursor.moveToFirst(); row && result.size() < max; row = cursor.moveToNext()) {
			result.add(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.TIME)));
		}
		cursor.close();
		return result;
	}

	@Test
	public void firstStartInstallsBundledTimetableAndShowsTripsOfAStation() throws Exception {
		// The version of the bundled timetable installed on first start.
		assertEquals(46, Manager.getInstance().getLocalDatabaseVersion());

		// Wednesday in the semester, at 10:07:30: the tomorrow query must not move later ones.
		assertEquals(Arrays.asList("05:35:00", "06:05:00", "06:35:00", "07:05:00", "07:20:00"),
				times(adapter.fetchTripsTomorrow(), 9));
		// At 10:07:30 only the 10:05:00 trip counts as past.
		assertEquals(Arrays.asList("10:05:00"), times(adapter.fetchTripsPast(), 9));
		Cursor today = adapter.fetchTripsToday();
		// Read without moveToFirst, so the cursor from fetchTripsToday is expected to sit on its
		// first row already.
		assertEquals("C111", today.getString(today.getColumnIndexOrThrow(DatabaseHelper.BUSNAME)));
		assertEquals("Siegen (ZOB)", today.getString(today.getColumnIndexOrThrow(DatabaseHelper.DESTINATION)));
		assertEquals(Arrays.asList("10:20:00", "10:35:00", "10:50:00"), times(today, 3));
		// 10:20:00 minus 10:07:30.
		assertEquals("00:12:30", adapter.getNextBusString());

		// Closing releases the handle that the queries run on.
		adapter.close();
		// After close, the adapter's queries throw IllegalStateException.
		assertThrows(IllegalStateException.class, adapter::fetchTripsToday);
	}

	@Test
	public void seasonFollowsWeekdaySemesterAndHolidays() throws Exception {
		// Each case is a clock at 10:00 and the first two trips left that day. The second time
		// tells the season: 10:35 outside the semester, 10:20 in it and 10:07 in the extended
		// semester.
		Object[][] cases = {
				// weekday outside every semester period: mofr alone
				{at(2026, Calendar.SEPTEMBER, 16, 10, 0, 0), "10:05:00", "10:35:00"},
				// weekday in the semester: mofr and semester
				{at(2026, Calendar.DECEMBER, 16, 10, 0, 0), "10:05:00", "10:20:00"},
				// weekday in the extended semester only: mofr and semesterextended
				{at(2027, Calendar.FEBRUARY, 17, 10, 0, 0), "10:05:00", "10:07:00"},
				// Saturday and Sunday
				{at(2026, Calendar.DECEMBER, 19, 10, 0, 0), "10:05:00", "11:05:00"},
				{at(2026, Calendar.DECEMBER, 20, 10, 0, 0), "11:05:00", "13:05:00"},
				// a holiday on a weekday runs the Sunday timetable
				{at(2026, Calendar.DECEMBER, 30, 10, 0, 0), "11:05:00", "13:05:00"},
		};
		for (Object[] c : cases) {
			Manager.getInstance().setCurrentCalendar((Calendar) c[0]);
			assertEquals(Arrays.asList(c[1], c[2]), times(adapter.fetchTripsToday(), 2));
		}
	}

	@Test
	public void noTripLeftTodayOrTomorrowGivesEmptyCountdown() throws Exception {
		// Station 4 runs on weekday mornings only: Saturday evening has nothing left, Sunday nothing.
		adapter.setStationID(4);
		Manager.getInstance().setCurrentCalendar(at(2026, Calendar.DECEMBER, 19, 20, 0, 0));
		assertEquals(0, times(adapter.fetchTripsToday(), 9).size());
		// With nothing left that day, getNextBusString gives no time at all.
		assertEquals("", adapter.getNextBusString());
	}
}
