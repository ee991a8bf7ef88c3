/*
 * Robolectric tests for alarm notifications and the service that keeps them on top. A fired alarm
 * must post its notification at once with alerts on. The bound NotificationToppingService then
 * re-posts it silently, even after it is cancelled, until MyUtils.stopNotificationTopping is
 * called. A boot broadcast must start that service only when the ActivityManager does not list it
 * as running, and ENTMsg.Cast must map unknown values to ERROR.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tortanix.GameHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

public class NotificationToppingTest extends GameHost {
    @Test
    public void firedAlarmIsPostedAndToppedUntilTheGameWakes() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Robolectric hands this service's binder to a bindService call only for an intent
        // matching this one, so the action has to be set for the code under test to reach the
        // created instance.
        Intent bind = new Intent(app, NotificationToppingService.class).setAction(NotificationToppingService.NotificationToppingService_ACTION);
        NotificationToppingService service = Robolectric.buildService(NotificationToppingService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, NotificationToppingService.class), service.onBind(bind));

        // The alarm's hour and minute come from the present clock, so the test does not depend on
        // a fixed time of day.
        Calendar now = Calendar.getInstance();
        new MyAlarmReceiver().onReceive(app, new Intent(AlarmReceiver.ALARM_ACTION)
                .putExtra(AlarmReceiver.TITLE, "Daily")
                .putExtra(AlarmReceiver.TICKER_TEXT, "New puzzle")
                .putExtra(AlarmReceiver.NOTIFICATION_ID, "4")
                .putExtra(AlarmReceiver.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY))
                .putExtra(AlarmReceiver.MINUTE, now.get(Calendar.MINUTE)));
        // The id extra is the string "4", yet the notification is looked up under the int 4.
        Notification posted = shadowOf(manager).getNotification(4);
        assertEquals(MyAlarmReceiver.CHANNEL_ID, posted.getChannelId());
        // The first post must still alert, so FLAG_ONLY_ALERT_ONCE is clear.
        assertEquals(0, posted.flags & Notification.FLAG_ONLY_ALERT_ONCE);

        // Running the main looper's queued work replaces notification 4 with a new object that has
        // FLAG_ONLY_ALERT_ONCE set, so later re-posts stay silent.
        shadowOf(Looper.getMainLooper()).idle();
        Notification topped = shadowOf(manager).getNotification(4);
        assertTrue(topped != posted && (topped.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        // Cancelling everything and then letting 20 seconds of looper time pass must bring one
        // notification back.
        manager.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, shadowOf(manager).size());

        // Once topping is stopped, the same cancel and wait must leave none.
        MyUtils.stopNotificationTopping();
        shadowOf(Looper.getMainLooper()).idle();
        manager.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenItIsNotRunning() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationToppingService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // With the service listed as running, the boot broadcast must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationToppingService.class.getName(), started.getComponent().getClassName());
        assertEquals(NotificationToppingService.NotificationToppingService_ACTION, started.getAction());
        // startCommand delivers the started intent with flags 0 and start id 1, and the service
        // must then go to the foreground under FOREGROUND_NOTIFICATION_ID.
        NotificationToppingService service = Robolectric.buildService(NotificationToppingService.class, started).create().startCommand(0, 1).get();
        assertEquals(NotificationToppingService.FOREGROUND_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void unknownMessageValuesCastToError() {
        // Values 1 and 2 map to their constants, while 7 has none and falls to ERROR.
        assertEquals(ENTMsg.NOTIFICATION, ENTMsg.Cast(1));
        assertEquals(ENTMsg.APPLICATION_WAKEUP, ENTMsg.Cast(2));
        assertEquals(ENTMsg.ERROR, ENTMsg.Cast(7));
    }
}
