/*
 * Keeps a countdown that reposts a local notification while the app is away. A bound client sends
 * Messenger messages: NOTIFICATION carries an id, title and text and restarts the countdown, while
 * APPLICATION_WAKEUP stops it. Countdown length and tick interval are read from string resources
 * in onCreate, and each tick posts the stored notification through MyAlarmReceiver. When started,
 * the service returns START_STICKY, and on Android O and later it moves to the foreground with a
 * bare notification.
 */
package com.tortanix.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorvetor.wordconnect2.R;

public final class NotificationToppingService extends Service {
    final String TAG = "NT_Service";
    Context mContext;
    NTTimer mTimer;

    public static final String NotificationToppingService_ACTION = "com.tortanix.core.NotificationToppingService";
    // Outside the game's notification ids, 0 to 99.
    static final int FOREGROUND_NOTIFICATION_ID = 1000;

    /**
     * Handler() binds to the looper of the thread that builds the service. Message values other
     * than the two cases fall through the switch and are ignored, and any exception is logged, so
     * a bad message does not end the service.
     */
    private final Messenger _msgr = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msgFromClient) {
            try {
                switch (ENTMsg.Cast(msgFromClient.what)) {
                    case NOTIFICATION:
                        Bundle msgData = msgFromClient.getData();
                        int notificationId = msgData.getInt(MyAlarmReceiver.NOTIFICATION_ID);
                        String notificationTitle = msgData.getString(MyAlarmReceiver.TITLE);
                        String notificationContent = msgData.getString(MyAlarmReceiver.TICKER_TEXT);

                        Log.d(TAG, "handleMessage: NotificationToppingService receive msg" + notificationId + " " + notificationTitle + " " + notificationContent);
                        mTimer.StartNotification(notificationId, notificationTitle, notificationContent);
                        break;
                    case APPLICATION_WAKEUP:
                        mTimer.StopNotification();
                        Log.d(TAG, "handleMessage: APPLICATION_WAKEUP");
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "handleMessage: ", e);
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;
        // Both resources must parse as integers in milliseconds, or parseInt throws and onCreate
        // fails. E.g. 3600000 and 600000 give a one-hour countdown ticking about every ten
        // minutes.
        int infuture = Integer.parseInt(mContext.getString(R.string.nt_infuture));
        int interval = Integer.parseInt(mContext.getString(R.string.nt_interval));
        mTimer = new NTTimer(infuture, interval);
        mTimer.StopNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _msgr.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "NotificationToppingService.onStartCommand: start");
        super.onStartCommand(intent, flags, startId);
        // From Android O the receiver starts this service with startForegroundService, so it must
        // go to the foreground at once or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before startForeground, because the foreground notification
            // is built on MyAlarmReceiver.CHANNEL_ID.
            MyAlarmReceiver.createNotificationChannel(this, intent);
            startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this, MyAlarmReceiver.CHANNEL_ID)
                    .setSmallIcon(R.drawable.notify_icon).build());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "NotificationToppingService.onDestroy: ");
        mTimer.StopNotification();
        super.onDestroy();
    }

    /**
     * Holds the details of the last NOTIFICATION message. _running is true only between a
     * successful start and a cancel or finish, so StopNotification cancels only a started
     * countdown.
     */
    class NTTimer extends CountDownTimer {
        boolean _running = false;
        int _notificationID;
        String _notificationTitle;
        String _notificationContent;

        public NTTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void StartNotification(int id, String title, String content) {
            _notificationID = id;
            _notificationTitle = title;
            _notificationContent = content;
            // Cancels any running countdown first, so a new message replaces the pending
            // notification and restarts the full countdown instead of running two at once.
            StopNotification();
            try{
                start();
                _running = true;
                Log.d(TAG, "StartNotification: ");
            }catch (Exception ex){
                Log.e(TAG, "Timer.Start: ", ex);
            }
        }

        public void StopNotification() {
            if (_running)
                cancel();
            _running = false;
            Log.d(TAG, "StopNotification: ");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d(TAG, "NTTimer.onTick: " + millisUntilFinished);
            // Every tick reposts the same id, title and text until the countdown finishes or is
            // stopped.
            MyAlarmReceiver.NotificationLocalMessage(mContext, _notificationID, _notificationTitle, _notificationContent, true);
        }

        @Override
        public void onFinish() {
            // Marks the countdown idle so a later StopNotification skips cancel.
            _running = false;
            Log.d(TAG, "NTTimer.onFinish: ");
        }
    }
}
