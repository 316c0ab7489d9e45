/*
 * Robolectric tests of the reminder preview. With Manager.isNewFeatureAvailable set before setup,
 * MainActivity lists today's trips in a ListView. tapFirstRow taps row 0 through the list's item
 * click, idles the looper and returns the row's reminder button, or null when no preview is open.
 * Alarms and notifications are checked through Robolectric's shadows of AlarmManager and
 * NotificationManager.
 */
package com.pelvanex.usibus;

import static android.os.Looper.getMainLooper;
import static com.pelvanex.usibus.MainActivityTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.pelvanex.usibus.core.Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;

/** The reminder preview of today's trips, open only while Manager.isNewFeatureAvailable is set. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private ActivityController<MainActivity> controller;
	private ListView today;

	@Before
	public void setUp() throws Exception {
		MainActivityTest.forgetActiveStation();
		Manager.getInstance().setCurrentCalendar(at(2026, Calendar.DECEMBER, 16, 10, 7, 30));
		// Set before the activity is built, because showStation reads the flag when choosing
		// between the two lists.
		Manager.getInstance().isNewFeatureAvailable = true;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		today = controller.get().findViewById(R.id.today);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@After
	public void tearDown() {
		// Reset because the singleton outlives the test and the other tests expect the
		// RecyclerView.
		Manager.getInstance().isNewFeatureAvailable = false;
		controller.pause().stop().destroy();
	}

	private View tapFirstRow() {
		// Goes through the activity's item-click listener, which selects the row and redraws the
		// list.
		today.performItemClick(today.getChildAt(0), 0, today.getItemIdAtPosition(0));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		return today.getChildAt(0).findViewById(R.id.listviewitem_station_preview_button10);
	}

	@Test
	public void previewButtonSetsAndCancelsReminderBeforeTheTrip() {
		View button10 = tapFirstRow();
		Context context = controller.get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

		// The first trip today leaves at 10:20, so the reminder fires at 10:10. A set reminder
		// shows the button's colours swapped.
		button10.performClick();
		// The trip leaves at 10:20, so a trigger ten minutes earlier is 10:10:00.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at(2026, Calendar.DECEMBER, 16, 10, 10, 0).getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(context.getColor(R.color.buttonTextColor), ((ColorDrawable) button10.getBackground()).getColor());
		button10.performClick();
		// The second click cancels it, so no alarm is left scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(context.getColor(R.color.buttonBackgroundColor), ((ColorDrawable) button10.getBackground()).getColor());

		button10.performClick();
		// Firing delivers the alarm's intent, and idling runs ReminderReceiver on the main looper.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("C111 nach Siegen (ZOB) ab Adolf Reichwein Str. um 10:20",
				posted.extras.getString(Notification.EXTRA_TEXT));

		// A second tap on the row closes the preview.
		assertNull(tapFirstRow());
	}

	@Test
	public void recycledPreviewCellRemindsOfItsNewRowsTrip() {
		tapFirstRow();
		View preview = today.getChildAt(0);
		// Selecting row 1 moves the preview to the 10:35 trip.
		today.performItemClick(today.getChildAt(1), 1, today.getItemIdAtPosition(1));
		// The list hands the old preview cell back for the newly selected second row (10:35).
		View cell = today.getAdapter().getView(1, preview, today);
		cell.findViewById(R.id.listviewitem_station_preview_button10).performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
		// 10:35 minus ten minutes gives 10:25, so the recycled cell acts for its new row, not the
		// first.
		assertEquals(at(2026, Calendar.DECEMBER, 16, 10, 25, 0).getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void tapOpensNoPreviewWithFeatureOff() {
		// Cleared after setup, so the list built with the flag on still has rows (checked below)
		// while a tap opens no preview.
		Manager.getInstance().isNewFeatureAvailable = false;
		assertNull(tapFirstRow());
		assertTrue(today.getChildCount() > 0);
	}
}
