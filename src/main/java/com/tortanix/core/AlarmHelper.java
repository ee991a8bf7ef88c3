/*
 * Schedules and cancels alarm broadcasts whose intents carry a notification's title, text, id,
 * time of day and icon ids, sent to a receiver class looked up by name at construction with
 * AlarmReceiver as the fallback. scheduleNotification registers one PendingIntent per notification
 * id, using request code id plus REQUEST_CODE_BASE. unScheduleNotification clears shown
 * notifications and cancels the request codes for ids 0 to 99. cancelAll cancels one alarm per key
 * of a preferences store, using each key as the intent action.
 */
package com.tortanix.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class AlarmHelper {
	private static final String TAG = "AlarmHelper";

	private Context ctx;
	private Class<?> receiver;
	/**
	 * Offset added to a notification id to form the PendingIntent request code, so id 5 uses
	 * request code 1005; unScheduleNotification rebuilds codes with the same offset.
	 */
	private final int REQUEST_CODE_BASE = 1000;
	/**
	 * Exclusive upper bound of the ids unScheduleNotification cancels; alarms scheduled with an id
	 * of 100 or more, or a negative id, are not reached by its loop.
	 */
	private final int MAX_NOTIFICATION_NUMBER = 100;

	public AlarmHelper(Context ctx, String receiverName) {
		this.ctx = ctx;
		// A null result falls back to AlarmReceiver, so receiver is non-null after construction.
		this.receiver = Utils.GetClass(receiverName);
		if (this.receiver == null) {
			this.receiver = AlarmReceiver.class;
		}
	}

	public boolean cancelAlarm(String alarmId) {
		boolean result = false;
		Intent intent = new Intent(ctx, receiver);
		// Concatenation with an empty string turns a null id into the text "null" rather than
		// passing null.
		intent.setAction("" + alarmId);

		// FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before
		// AlarmManager.cancel runs; the method returns false only if cancel throws.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = getAlarmManager();
		try {
			am.cancel(pi);
			result = true;
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Every key in the preferences is treated as an alarm id and the values are ignored; the
	 * method returns true whatever each cancelAlarm reports.
	 */
	public boolean cancelAll(SharedPreferences alarmSettings) {
		Map<String, ?> allAlarms = alarmSettings.getAll();
		Set<String> alarmIds = allAlarms.keySet();
		for (String alarmId : alarmIds) {
			Boolean ret = cancelAlarm(alarmId);
			Log.d("alarmhelper", "Canceling notification with id: " + alarmId + " result: " + ret.toString());
		}

		return true;
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	public void scheduleNotification(int notifyId, String alarmTitle, String alarmText, Calendar cal,
			long nRepeatingIval) {
		if (ctx == null) {
			Log.i(TAG, "scheduleNotification end, context is null.");
			return;
		}
		long triggerTime = cal.getTimeInMillis();
		Intent intent = new Intent(ctx, receiver);
		// Hour and minute are sent separately so the receiver can compare them with the time the
		// alarm is delivered.
		int hour_of_day = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		intent.setAction(AlarmReceiver.ALARM_ACTION);
		intent.putExtra(AlarmReceiver.TITLE, alarmTitle);
		intent.putExtra(AlarmReceiver.TICKER_TEXT, alarmText);
		intent.putExtra(AlarmReceiver.NOTIFICATION_ID, String.valueOf(notifyId));
		intent.putExtra(AlarmReceiver.HOUR_OF_DAY, hour_of_day);
		intent.putExtra(AlarmReceiver.MINUTE, minute);
		// Lollipop and later use the separate notification icon as the small icon, and older
		// versions reuse the app icon; both ids are 0 unless AppConfig was set.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			intent.putExtra(AlarmReceiver.SMALL_ICON_ID, AppConfig.notifyIconRes);
		} else {
			intent.putExtra(AlarmReceiver.SMALL_ICON_ID, AppConfig.appIconRes);
		}
		intent.putExtra(AlarmReceiver.LARGE_ICON_ID, AppConfig.appIconRes);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

		// FLAG_UPDATE_CURRENT with a fixed request code per id means scheduling the same id again
		// replaces the earlier alarm and its extras instead of adding a second one.
		PendingIntent alarmSender = PendingIntent.getBroadcast(ctx, notifyId + REQUEST_CODE_BASE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// An interval of 0 means one-shot. Marshmallow and later use setExactAndAllowWhileIdle so
		// the alarm fires in Doze, KitKat and later use setExact, and older versions use set,
		// which was exact there. Any other value repeats inexactly every nRepeatingIval
		// milliseconds from triggerTime.
		if (nRepeatingIval == 0L) {
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmSender);
			} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmSender);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmSender);
			}
		} else {
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, nRepeatingIval, alarmSender);
		}
		Log.i(TAG, "scheduleNotification end. " + triggerTime);
	}

	public void unScheduleNotification() {
		Log.i(TAG, "unScheduleNotification start");
		NotificationManager mNotificationMgr = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app is showing, not only the ones posted from alarms.
		mNotificationMgr.cancelAll();

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, receiver);
		intent.setAction(AlarmReceiver.ALARM_ACTION);
		// Rebuilds the intent for each id from 0 to 99 with the same receiver and action as
		// scheduleNotification. Extras play no part in intent matching, so each cancel removes the
		// alarm registered under that request code.
		for (int i = 0; i < MAX_NOTIFICATION_NUMBER; i++) {
			PendingIntent mAlarmSender = PendingIntent.getBroadcast(ctx, i + REQUEST_CODE_BASE, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			if (mAlarmSender != null)
				am.cancel(mAlarmSender);
		}
		Log.i(TAG, "unScheduleNotification end.");
	}
}
