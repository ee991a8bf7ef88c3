/*
 * Checks the device values that Utils and MyUtils report to the game against what Robolectric is
 * set up to give: locale, model, OS release, the secure Android ID, uptime, total memory, dp
 * conversion and the navigation bar. Two more tests cover the UDID fallback when Utils has no
 * activity, and how Chinese locales map to language codes by region.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.tortanix.GameHost;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Locale;

public class DeviceInfoTest extends GameHost {
    @Test
    @Config(qualifiers = "xhdpi")
    public void reportsTheDeviceToTheGame() {
        // Seeds the secure Android ID so that getUDID has a known value to return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB in bytes; getTotalMemory must report it as 3072, that is, in mebibytes (3 × 1024).
        memory.totalMem = 3L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        assertEquals("en", Utils.getLanguage());
        assertEquals("US", Utils.getCountryCode());
        assertEquals(Build.MODEL, Utils.getDeviceName());
        assertEquals(Build.VERSION.RELEASE, Utils.getOSVersion());
        assertEquals("a1b2c3", Utils.getUDID("none"));
        assertEquals(SystemClock.elapsedRealtime(), Utils.getSystemUpTime());
        assertEquals(3072, Utils.getTotalMemory());
        // At xhdpi the density is 2, so 50 dp converts to 100 px.
        assertEquals(100, MyUtils.ConvertAdSize(50));
        assertFalse(MyUtils.hasNavBar());
    }

    @Test
    public void udidFallsBackWithoutAnActivity() {
        // With no activity, getUDID returns the default passed in instead of failing.
        Utils.setActivity(null);
        assertEquals("none", Utils.getUDID("none"));
    }

    @Test
    public void chineseIsSplitByRegion() {
        Locale before = Locale.getDefault();
        try {
            // Each pair is a region and its expected code: mainland China and Singapore give zhs,
            // while Taiwan, Hong Kong and Macau give zh.
            String[][] cases = {{"CN", "zhs"}, {"SG", "zhs"}, {"TW", "zh"}, {"HK", "zh"}, {"MO", "zh"}};
            for (String[] c : cases) {
                Locale.setDefault(new Locale("zh", c[0]));
                assertEquals(c[0], c[1], Utils.getLanguage());
            }
        } finally {
            // Restores the JVM default locale so that later tests in the same process keep en-US.
            Locale.setDefault(before);
        }
    }
}
