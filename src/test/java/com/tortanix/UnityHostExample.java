/*
 * Runs the plug-in end to end the way the game starts. Robolectric launches UnityPlayerActivity,
 * Utils gets UnityPlayer.currentActivity and AppConfig gets the icons. Then the device queries,
 * the Play services check and the GDPR dialog are called and their results printed. It asserts
 * nothing: the printed lines, including each message logged under the "Unity" tag, are the output.
 */
package com.tortanix;

import com.lorvetor.wordconnect2.R;
import com.tortanix.core.AppConfig;
import com.tortanix.core.MyUtils;
import com.tortanix.core.Utils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches the game's activity and application from the
 * manifest, then the plug-in is called as Unity's scripts call it. Run with
 * {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The same steps as GameHost.startGame; this class does not extend GameHost, so it repeats
        // them itself before any Utils call.
        Utils.setActivity(UnityPlayer.currentActivity);
        AppConfig.appIconRes = R.drawable.app_icon;
        AppConfig.notifyIconRes = R.drawable.notify_icon;

        System.out.println("language: " + Utils.getLanguage() + ", country: " + Utils.getCountryCode());
        System.out.println("device: " + Utils.getDeviceName() + ", Android " + Utils.getOSVersion());
        System.out.println("udid: " + Utils.getUDID("none") + ", up for " + Utils.getSystemUpTime() + " ms");
        System.out.println("navigation bar: " + MyUtils.hasNavBar() + ", 50 dp = " + MyUtils.ConvertAdSize(50) + " px");
        // Its result goes to Unity as a log message rather than a return value, so it appears in
        // the loop at the end.
        MyUtils.gmsAPIAvailability();
        MyUtils.showSystemGDPR("Your privacy", "We use data to show ads.", "Read more", "https://example.com/privacy", "Agree", "Cancel");
        // ShadowDialog keeps the latest dialog built, so a non-null value here means
        // showSystemGDPR built one.
        System.out.println("GDPR dialog shown: " + (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("to Unity: " + item.msg);
        }
    }
}
