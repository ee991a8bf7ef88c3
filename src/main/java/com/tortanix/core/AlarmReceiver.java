/*
 * Turns a scheduled alarm broadcast into a status-bar notification. onReceive reads the extras
 * AlarmHelper.scheduleNotification writes, parses the id and compares the stored hour and minute
 * with the current time. It then builds a launcher intent for the app's main activity that carries
 * the id and the delivery time, makes sure the notification channel exists, and posts the
 * notification under the parsed id. The extra keys here are shared with AlarmHelper, so both sides
 * must use the same constants.
 */
package com.tortanix.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zentertain.unity.tortanix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Action and extra keys that AlarmHelper writes into the alarm intent and onReceive reads
	 * back.
	 */
	public static final String ALARM_ACTION = "AlarmAction";
	public static final String TITLE = "ALARM_TITLE";
	public static final String TICKER_TEXT = "ALARM_TICKER";
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String HOUR_OF_DAY = "HOUR_OF_DAY";
	public static final String MINUTE = "MINUTES";
	public static final String SMALL_ICON_ID = "SMALL_ICON_ID";
	public static final String LARGE_ICON_ID = "LARGE_ICON_ID";

	/**
	 * The builder and createNotificationChannel must use the same id for the notification to show
	 * on Android 8 and later.
	 */
	public static final String CHANNEL_ID = "LocalNotification";

	private final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarm received
		Log.d(TAG, "AlarmReceiver invoked!");

		Bundle bundle = intent.getExtras();

		final String contentTitle = bundle.getString(TITLE);
		final String msg = bundle.getString(TICKER_TEXT);
		String nId = bundle.getString(NOTIFICATION_ID);
		// Placeholder only; every path that leaves the try without a parsed value returns.
		int notificationID = 1;
		try {
			// The id travels as a string. Integer.valueOf throws NumberFormatException for null or
			// non-numeric text such as "abc", and the alarm is then dropped.
			notificationID = Integer.valueOf(nId);
		} catch (NumberFormatException e) {
			Log.d(TAG, "the notification id (\"" + (nId == null ? "null" : nId) + "\") is in wrong format.");
			return;
		}

		Calendar currentCal = Calendar.getInstance();
		// getInt returns 0 for an absent key, so an intent without these extras compares against
		// 00:00 and passes icon id 0.
		int alarmHour = bundle.getInt(HOUR_OF_DAY);
		int alarmMinute = bundle.getInt(MINUTE);
		int currentHour = currentCal.get(Calendar.HOUR_OF_DAY);
		int currentMinute = currentCal.get(Calendar.MINUTE);
		int smallIconId = bundle.getInt(SMALL_ICON_ID);
		int largeIconId = bundle.getInt(LARGE_ICON_ID);

		// Skip alarms delivered away from their scheduled time
		if (currentHour != alarmHour && currentMinute != alarmMinute) {
			Log.d(TAG, "ignoring alarm since it is due：" + String.format(" %d  %d %d  %d", currentHour, alarmHour,
					currentMinute, alarmMinute));
			return;
		}

		// getLaunchIntentForPackage names the activity the launcher opens; loading it by name lets
		// this receiver start it without referencing the class directly.
		String mainActivityClassName = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName())
				.getComponent()
				.getClassName();
		if (mainActivityClassName == null) {
			Log.e(TAG, "main activity class name is null.");
			return;
		}
		Class<?> activityClass = null;
		try {
			activityClass = Class.forName(mainActivityClassName);
		} catch (Exception e) {
			Log.e(TAG, "can not find the main activity class.");
		}
		if (activityClass == null) {
			Log.e(TAG, "main activity class is null.");
			return;
		}
		Intent notifyIntent = new Intent(context, activityClass);
		notifyIntent.setAction(Intent.ACTION_MAIN);
		notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// CLEAR_TOP with SINGLE_TOP hands the intent to a running instance of the activity instead
		// of stacking a new copy.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		String tid = (nId == null ? "" : nId);
		// The same device-local timestamp is stored below as both the notification time and the
		// launch time.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime = sDateFormat.format(new Date());
		currentTime = (currentTime == null ? "" : currentTime);

		// The launched activity receives these extras; extra_tid is empty when the id extra was
		// missing.
		notifyIntent.putExtra("extra_tid", tid);
		notifyIntent.putExtra("extra_notificationTime", currentTime);
		notifyIntent.putExtra("extra_launchTime", currentTime);
		notifyIntent.putExtra("extra_isLaunchFromThis", "true");

		// The notification id is the request code, so each notification keeps its own tap intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Notification
		createNotificationChannel(context, intent);

		// decodeResource returns null when largeIconId names no decodable bitmap, and the
		// notification then shows no large icon.
		Bitmap appIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
		notificationBuilder.setSmallIcon(smallIconId);
		
		notificationBuilder
		.setLargeIcon(appIcon)
		.setTicker(msg)
		.setContentIntent(contentIntent)
		.setContentTitle(contentTitle)
		.setContentText(msg)
		.setDefaults(Notification.DEFAULT_SOUND)
		.setAutoCancel(true);

		// getNotification is the older name for build() and returns the same Notification.
		Notification notification = notificationBuilder.getNotification();
		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the parsed id means a later alarm with the same id replaces this
		// notification.
		notificationMgr.notify(notificationID, notification);
	}

	private void createNotificationChannel(Context context, Intent intent) {
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);

			// High importance lets the notification appear as a heads-up banner.
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			// Creating a channel whose id already exists does not add a duplicate, so running this
			// on every alarm keeps a single channel.
			notificationManager.createNotificationChannel(channel);
		}
	}
}
