/*
 * Handles an alarm broadcast by posting a local notification and, when the feature is switched on,
 * passing the same data to NotificationToppingService. onReceive reads the title, ticker text, a
 * string notification id and an hour and minute from the extras. It drops the alarm unless the
 * hour or the minute matches the current clock, then makes sure the notification channel exists
 * and posts a custom-layout notification whose tap relaunches the app's launcher activity. Binding
 * to the service is asynchronous, so a message built before the connection is ready is parked in
 * msg2NT and sent from onServiceConnected.
 */
package com.tortanix.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorvetor.wordconnect2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyAlarmReceiver extends AlarmReceiver {

    /**
     * Extras keys written onto the relaunch intent, all as strings;
     * MyUtils.collectIntentNotificationInfo reads the id, title and context keys back when the
     * activity starts.
     */
    public static final String EXTRA_NOTIFICATION_ID = "extra_tid";
    public static final String EXTRA_NOTIFICATION_LAUNCH_TIME = "extra_launchTime";
    public static final String EXTRA_NOTIFICATION_TIME = "extra_notificationTime";
    public static final String EXTRA_NOTIFICATION_TITLE = "extra_title";
    public static final String EXTRA_NOTIFICATION_CONTEXT = "extra_context";

    static final public String TAG = "AlarmReceiver";

    /**
     * Extras keys expected on the alarm intent: HOUR_OF_DAY and MINUTES as ints, read with getInt,
     * which gives 0 when the key is missing.
     */
    static final public String HOUR_OF_DAY = "HOUR_OF_DAY";

    static final public String MINUTE = "MINUTES";

    public static final String ALARM_ACTION = "AlarmAction";

    /**
     * NOTIFICATION_ID is read as a string from the alarm extras, but MaintainTopping puts it into
     * the service bundle as an int.
     */
    public static final String TICKER_TEXT = "ALARM_TICKER";
    public static final String TITLE = "ALARM_TITLE";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * The same id is used to create the channel and to build each notification, so both must keep
     * this value.
     */
    public static final String CHANNEL_ID = "WordConnect2_LocalNotification";

    /**
     * True only between onServiceConnected and onServiceDisconnected; this state lives on the
     * receiver instance, not in a static field.
     */
    boolean mBound;

    Messenger mService = null;

    /**
     * Message built by MaintainTopping and waiting for the service connection; null once it has
     * been sent.
     */
    Message msg2NT = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mBound = true;
            Log.d(TAG, "onServiceConnected: " + (mService == null) + "  " + (msg2NT == null));
            // Delivers a message that MaintainTopping built before the binding finished. Clearing
            // mService after the send makes a later MaintainTopping call on this instance bind
            // again instead of reusing this Messenger.
            if (msg2NT != null) {
                try {
                    mService.send(msg2NT);
                    msg2NT = null;
                    mService = null;
                } catch (RemoteException ex) {
                    Log.e(TAG, "mService.send(msg): ", ex);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing both fields lets the next MaintainTopping call bind again.
            mService = null;
            mBound = false;
            Log.d(TAG, "onServiceDisconnected: ");
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "AlarmReceiver invoked!");
        // The extras bundle is dereferenced at once, so the alarm intent must carry extras.
        Bundle bundle = intent.getExtras();
        String notificationTitle = bundle.getString(TITLE);
        String tickerText = bundle.getString(TICKER_TEXT);

        int notificationId;
        String strNotificationId = bundle.getString(NOTIFICATION_ID);
        try {
            // Integer.valueOf also throws NumberFormatException for a null string, so a missing id
            // ends the alarm here just like a malformed one; for example "3" gives 3, while "abc"
            // returns without posting.
            notificationId = Integer.valueOf(strNotificationId);
        } catch (NumberFormatException e) {
            Log.d(TAG, "the notification id (\"" + (strNotificationId == null ? "null" : strNotificationId) + "\") is in wrong format.");
            return;
        }

        Calendar currentCal = Calendar.getInstance();
        int alarmHour = bundle.getInt(HOUR_OF_DAY);
        int alarmMin = bundle.getInt(MINUTE);
        int currentHour = currentCal.get(Calendar.HOUR_OF_DAY);
        int currentMin = currentCal.get(Calendar.MINUTE);

        // The alarm goes ahead when either the hour or the minute matches. For an alarm set at
        // 20:30, it posts at 20:05 (same hour) and at 09:30 (same minute), but is ignored at
        // 21:15.
        if (!(currentHour == alarmHour || currentMin == alarmMin)) {
            Log.d(TAG, "ignoring alarm since it is due：" + String.format(" %d  %d %d  %d", currentHour, alarmHour, currentMin, alarmMin));
            return;
        }


        // The channel is created before posting, because on Android O and later a notification
        // posted to a channel that does not exist is not shown.
        createNotificationChannel(context,intent);
        NotificationLocalMessage(context, notificationId, notificationTitle, tickerText, false);
        MaintainTopping(context, notificationTitle, tickerText, notificationId);

    }

    /**
     * Sends the notification data to NotificationToppingService, binding to it first when this
     * instance has no Messenger yet.
     */
    private void MaintainTopping(Context context, String notificationTitle, String tickerText, int notificationId) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; any other value of
        // the resource turns the feature off.
        boolean ntOpen = Boolean.parseBoolean(context.getString(R.string.nt_open));
        if (!ntOpen) {
            return;
        }
        try {
            Log.d(TAG, "onReceive: " + (mService == null) + "   " + mBound);
            // bindService returns before onServiceConnected runs, so right after binding mBound is
            // normally still false and the message below stays parked in msg2NT.
            if (mService == null) {
                Intent startNTIntent = new Intent(context, NotificationToppingService.class);
                startNTIntent.setAction(NotificationToppingService.NotificationToppingService_ACTION);
                context.getApplicationContext().bindService(startNTIntent, mConnection, Context.BIND_AUTO_CREATE);
            }

            Log.d(TAG, "onReceive: mBound:" + mBound);

            // The message is built in every case; when the service is not bound yet,
            // onServiceConnected sends it later.
            msg2NT = Message.obtain(null, ENTMsg.NOTIFICATION.GetValue());

            Bundle ntBundle = new Bundle();
            ntBundle.putInt(NOTIFICATION_ID, notificationId);
            ntBundle.putString(TITLE, notificationTitle);
            ntBundle.putString(TICKER_TEXT, tickerText);

            msg2NT.setData(ntBundle);

            // Sends at once only on an already-bound connection, then clears msg2NT so
            // onServiceConnected does not send it a second time.
            if (mBound) {
                mService.send(msg2NT);
                msg2NT = null;
            }
        } catch (Exception ex) {
            // Any failure while binding or sending is only logged; the notification itself has
            // already been posted by then.
            Log.e(TAG, "onReceive ex: ", ex);
        }
    }

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }

	/**
	 * Finds the class of the activity that the package's launch intent points to. Returns null and
	 * logs an error when the class name is null or the class can't be loaded.
	 */
	public static Class<?> GetCls(Context context) {
		final String mainActivityClassName = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
		Class<?> cls = null;
		if (mainActivityClassName == null) {
			Log.e(TAG, "main activity class name is null.");
		} else {
			try {
				cls = Class.forName(mainActivityClassName);
			} catch (Exception e) {
				Log.e(TAG, "can not find the main activity class.");
			}
			if (cls == null) {
				Log.e(TAG, "main activity class is null.");
			}
		}
		
		return cls;
	}

    /**
     * Builds and posts a notification whose tap relaunches the launcher activity with the
     * notification's id, time, title and text as string extras. When isTopping is true the same id
     * is posted again without sound or a repeated alert.
     */
    public static void NotificationLocalMessage(Context context, int notificationId, String notificationTitle, String tickerText, boolean isTopping) {
        // createIntent
        Class<?> cls = GetCls(context);
        Intent game = new Intent(context, cls);
        game.setAction(Intent.ACTION_MAIN);
        game.addCategory(Intent.CATEGORY_LAUNCHER);
        // With CLEAR_TOP and SINGLE_TOP, an instance of the activity already at the top of the
        // task receives the intent through onNewIntent instead of a new instance being created.
        game.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both time extras get the same formatted moment of posting, for example 2000-01-01
        // 08:00:00 in the "yyyy-MM-dd HH:mm:ss" pattern.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = sDateFormat.format(new Date());
        if (nowTime == null) {
            nowTime = "";
        }
        game.putExtra(EXTRA_NOTIFICATION_ID, String.valueOf(notificationId));
        game.putExtra(EXTRA_NOTIFICATION_TIME, nowTime);
        game.putExtra(EXTRA_NOTIFICATION_LAUNCH_TIME, nowTime);
        // Stored as the string "true", not as a boolean extra.
        game.putExtra("extra_isLaunchFromThis", "true");
        game.putExtra(EXTRA_NOTIFICATION_TITLE, notificationTitle);
        game.putExtra(EXTRA_NOTIFICATION_CONTEXT, tickerText);
        // The notification id is the request code, so a new post replaces only the PendingIntent
        // of the notification it replaces, and taps on other notifications keep their own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, game, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,CHANNEL_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.notify_icon);
        } else {
            builder.setSmallIcon(R.drawable.app_icon);
        }
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setLargeIcon(bm);
        // A when value of 0 puts the epoch instead of the posting time on the notification.
        builder.setWhen(0);
        builder.setChannelId(CHANNEL_ID);
        // The priority only affects devices before Android O; on O and later the channel's high
        // importance governs.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);


        int layoutID;
        // The layout and both text view ids must come from the same variant, because the pad ids
        // exist only in the pad layout; the three checks below all depend on the same isPad
        // result.
        if (isPad(context)) {
            layoutID = R.layout.custom_notification_layout_pad;
        } else {
            layoutID = R.layout.custom_notification_layout;
        }

        int titleID;
        if (isPad(context)) {
            titleID = R.id.custom_notification_title_pad;
        } else {
            titleID = R.id.custom_notification_title;
        }

        int textID;
        if (isPad(context)) {
            textID = R.id.custom_notification_text_pad;
        } else {
            textID = R.id.custom_notification_text;
        }

        final RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutID);
        contentView.setTextViewText(titleID, notificationTitle);
        contentView.setTextViewText(textID, tickerText);
        builder.setCustomContentView(contentView);
        int leftIconID = R.drawable.cn_left2;
        // Ids 1, 2 and 4 get the cn_left1 icon and every other id gets cn_left2; for example id 3
        // shows cn_left2.
        switch (notificationId) {
            case 4:
            case 2:
            case 1:
                leftIconID = R.drawable.cn_left1;
                break;

            default:
                leftIconID = R.drawable.cn_left2;
                break;
        }
        contentView.setImageViewResource(R.id.custom_notification_lefticon, leftIconID);

        Log.d(TAG, "onReceive 6.2: ");

        if (isTopping) {
            // Clears the DEFAULT_SOUND set above, and onlyAlertOnce keeps a repost from alerting
            // again while the notification is still shown.
            builder.setDefaults(0);
            builder.setOnlyAlertOnce(true);
        }
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already on screen replaces that notification instead of adding a
        // second one.
        manager.notify(notificationId, notification);
    }

    /**
     * Counts large and xlarge screens as pads: a normal screen (size value 2) fails the check,
     * while a large one (3) or an xlarge one (4) passes.
     */
    public static boolean isPad(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Creates the channel only on Android O and later, and only when no channel with this id
     * exists, so the settings of an existing channel stay as they are.
     */
    static void createNotificationChannel(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            String name = context.getString(R.string.channel_name);
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);

            // Create the NotificationChannel
            if (channel == null) {
                String description = context.getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(description);

                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.

                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }


}
