/*
 * Turns a fired reminder alarm into a notification whose icon, title and text come from the
 * intent's extras under the keys below.
 */
package com.pelvanex.usibus.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the notification of a reminder that ReminderManager set, when its alarm fires.
 */
public class ReminderReceiver extends BroadcastReceiver {
	static final String TITLE = "title";
	static final String TEXT = "text";
	static final String ICON = "icon";
	private static final String CHANNEL = "reminders";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O on a notification needs a channel; creating the same channel again on
		// each alarm leaves the existing one in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Erinnerungen", NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(intent.getIntExtra(ICON, 0))
				.setContentTitle(intent.getStringExtra(TITLE))
				.setContentText(intent.getStringExtra(TEXT))
				.setAutoCancel(true);
		// The ID is the hash of the intent's data, so a reminder fired again with the same data
		// replaces its earlier notification.
		notifications.notify(intent.getDataString().hashCode(), builder.build());
	}
}
