/*
 * Tests local notifications from scheduling to posting. Utils schedules a batch between begin and
 * end calls, one alarm per notification, whose pending intent targets the named receiver, or
 * AlarmReceiver when that class is unknown; unScheduleNotification cancels them. The receivers
 * post a notification on their channel with a tap intent to UnityPlayerActivity that carries the
 * ID. They drop alarms with a non-numeric or null ID, or set an hour and a half off.
 * MyAlarmReceiver also builds a custom layout chosen by screen size, with an icon that depends on
 * the notification ID.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetor.wordconnect2.R;
import com.tortanix.GameHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

public class NotificationTest extends GameHost {
    /**
     * The alarms as Robolectric's alarm manager holds them, so what was scheduled can be inspected
     * without anything firing.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent intentOf(ScheduledAlarm alarm) {
        // The pending intent's saved intent, which is what the receiver is given when the alarm
        // fires.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void batchSchedulesOneAlarmEachAndUnschedules() {
        // Notifications added between begin and end are scheduled together; end names the receiver
        // class.
        Utils.beginScheduleNotification();
        Utils.addNotification(3, 60, "Daily", "New puzzle");
        // The repeat interval is given in seconds: 3600 becomes an alarm interval of 3600000 ms.
        Utils.addRepeatNotification(5, 120, "Again", "Come back", 3600);
        Utils.endScheduleNotification(MyAlarmReceiver.class.getName());

        List<ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            Intent intent = intentOf(alarm);
            assertEquals(MyAlarmReceiver.class.getName(), intent.getComponent().getClassName());
            assertEquals(AlarmReceiver.ALARM_ACTION, intent.getAction());
            // Request codes are 1000 plus the notification ID, so 3 gives 1003 and 5 gives 1005,
            // which tells the two alarms apart.
            if (shadowOf(alarm.operation).getRequestCode() == 1003) {
                assertEquals(0, alarm.interval);
                // The one-shot alarm is allowed to fire while the device idles; the repeating one
                // is only checked for its interval.
                assertTrue(alarm.allowWhileIdle);
            } else {
                assertEquals(1005, shadowOf(alarm.operation).getRequestCode());
                assertEquals(3600000, alarm.interval);
            }
        }

        // Cancelling by the same receiver name removes every alarm of the batch.
        Utils.unScheduleNotification(MyAlarmReceiver.class.getName());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void alarmForAnUnknownReceiverPostsThroughAlarmReceiver() {
        Utils.beginScheduleNotification();
        Utils.addNotification(7, 0, "Daily", "New puzzle");
        // A class name that does not exist makes the alarm target AlarmReceiver instead.
        Utils.endScheduleNotification("com.example.NoSuchReceiver");

        Intent intent = intentOf(alarms().get(0));
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        // Calls the receiver directly with the saved intent, as the firing alarm would.
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);

        Notification posted = notifications().getNotification(7);
        assertEquals(AlarmReceiver.CHANNEL_ID, posted.getChannelId());
        assertEquals("Daily", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New puzzle", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("com.unity3d.player.UnityPlayerActivity", tap.getComponent().getClassName());
        // The tap intent carries the ID as a string, "7" for notification 7.
        assertEquals("7", tap.getStringExtra("extra_tid"));
    }

    /**
     * Builds an alarm intent as the receivers get it; the ID is a string so that malformed values
     * can be tried.
     */
    private static Intent alarm(String id, int hour, int minute) {
        return new Intent(AlarmReceiver.ALARM_ACTION)
                .putExtra(AlarmReceiver.TITLE, "Daily")
                .putExtra(AlarmReceiver.TICKER_TEXT, "New puzzle")
                .putExtra(AlarmReceiver.NOTIFICATION_ID, id)
                .putExtra(AlarmReceiver.HOUR_OF_DAY, hour)
                .putExtra(AlarmReceiver.MINUTE, minute)
                .putExtra(AlarmReceiver.SMALL_ICON_ID, R.drawable.notify_icon);
    }

    @Test
    public void receiversDropMalformedIdsAndAlarmsAwayFromTheirTime() {
        Context app = RuntimeEnvironment.getApplication();
        Calendar now = Calendar.getInstance();
        // The current hour and minute, so that the alarms below can be set on the present time or
        // away from it.
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        BroadcastReceiver[] receivers = {new AlarmReceiver(), new MyAlarmReceiver()};
        for (BroadcastReceiver receiver : receivers) {
            String name = receiver.getClass().getSimpleName();
            // A malformed ID, a missing ID and a time an hour and thirty minutes away all post
            // nothing.
            receiver.onReceive(app, alarm("x1", hour, minute));
            receiver.onReceive(app, alarm(null, hour, minute));
            receiver.onReceive(app, alarm("11", (hour + 1) % 24, (minute + 30) % 60));
            assertEquals(name, 0, notifications().size());

            // The same hour with the minutes thirty apart still posts; the modulo keeps the value
            // in range, so minute 45 gives 15.
            receiver.onReceive(app, alarm("12", hour, (minute + 30) % 60));
            assertNotNull(name, notifications().getNotification(12));
            // Cleared so that the second receiver starts with no notifications.
            app.getSystemService(NotificationManager.class).cancelAll();
        }
    }

    private View contentOf(Notification notification) {
        // Inflates the RemoteViews into a real view so that its texts and icon can be read.
        return notification.contentView.apply(activity, new FrameLayout(activity));
    }

    @Test
    public void customNotificationUsesThePhoneOrPadLayoutAndTheIconOfItsId() {
        MyAlarmReceiver.NotificationLocalMessage(activity, 2, "Daily", "New puzzle", false);
        Notification phone = notifications().getNotification(2);
        assertEquals(MyAlarmReceiver.CHANNEL_ID, phone.getChannelId());
        assertEquals(R.layout.custom_notification_layout, phone.contentView.getLayoutId());
        View view = contentOf(phone);
        assertEquals("Daily", ((TextView) view.findViewById(R.id.custom_notification_title)).getText().toString());
        assertEquals(R.drawable.cn_left1, iconOf(view));

        // Adds the large qualifier so that the receiver sees a pad-sized screen and picks the pad
        // layout.
        RuntimeEnvironment.setQualifiers("+large");
        MyAlarmReceiver.NotificationLocalMessage(activity, 3, "Again", "Come back", false);
        Notification pad = notifications().getNotification(3);
        assertEquals(R.layout.custom_notification_layout_pad, pad.contentView.getLayoutId());
        view = contentOf(pad);
        assertEquals("Come back", ((TextView) view.findViewById(R.id.custom_notification_text_pad)).getText().toString());
        assertEquals(R.drawable.cn_left2, iconOf(view));
        // Posting the second notification must not cancel the first one's pending intent, which
        // still carries ID 2.
        assertFalse(shadowOf(phone.contentIntent).isCanceled());
        assertEquals("2", shadowOf(phone.contentIntent).getSavedIntent().getStringExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_ID));
    }

    private static int iconOf(View view) {
        ImageView icon = view.findViewById(R.id.custom_notification_lefticon);
        // The resource ID the left icon's drawable was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
