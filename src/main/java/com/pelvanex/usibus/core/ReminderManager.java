package com.pelvanex.usibus.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;

/**
 * Every method takes the station, the trip and the lead time in minutes. A reminder is an alarm
 * that fires that many minutes before the trip leaves today and has ReminderReceiver post a
 * notification; the pending intent behind it tells whether one is set.
 */
public class ReminderManager {

	public Boolean hasReminder(Station station, Trip trip, int minutesBefore) {
		return reminder(station, trip, minutesBefore, PendingIntent.FLAG_NO_CREATE) != null;
	}
	public void remind(Station station, Trip trip, int minutesBefore) {
		String[] time = trip.getTime().split(":");
		Calendar at = Manager.getInstance().getCurrentCalendar();
		at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		at.set(Calendar.MINUTE, Integer.parseInt(time[1]));
		at.set(Calendar.SECOND, Integer.parseInt(time[2]));
		at.set(Calendar.MILLISECOND, 0);
		at.add(Calendar.MINUTE, -minutesBefore);
		// A window of a minute needs no exact-alarm permission and still comes in time.
		alarmManager().setWindow(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), 60 * 1000,
				reminder(station, trip, minutesBefore, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void unremind(Station station, Trip trip, int minutesBefore) {
		PendingIntent reminder = reminder(station, trip, minutesBefore, PendingIntent.FLAG_NO_CREATE);
		if (reminder != null) {
			alarmManager().cancel(reminder);
			reminder.cancel();
		}
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) Manager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The data URI makes the intent, and so the pending intent, one per station, trip and lead time.
	 */
	private PendingIntent reminder(Station station, Trip trip, int minutesBefore, int flags) {
		Context context = Manager.getInstance().getContext();
		Uri key = new Uri.Builder().scheme("usibus").authority("reminder")
				.appendPath(String.valueOf(station.getId())).appendPath(trip.getTime())
				.appendPath(trip.getBusname()).appendPath(String.valueOf(minutesBefore)).build();
		Intent intent = new Intent(context, ReminderReceiver.class).setData(key)
				.putExtra(ReminderReceiver.TITLE, "Bus in " + minutesBefore + " Minuten")
				.putExtra(ReminderReceiver.TEXT, trip.getBusname() + " nach " + trip.getDestination() + " ab "
						+ station.getStationTitle() + " um " + trip.getTime().substring(0, 5))
				.putExtra(ReminderReceiver.ICON, station.getTabIcon());
		return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
	}
}
