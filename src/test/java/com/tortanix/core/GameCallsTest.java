/*
 * Tests the one-shot calls the game makes into Utils and MyUtils: the mail and store intents, the
 * notification-launch message to Unity, the window and system UI flags set on create, copying from
 * the APK's assets, and the Play services report. Each test checks the visible effect through
 * Robolectric, such as the next started activity, the window attributes, the copied bytes or the
 * messages logged under the Unity tag.
 */
package com.tortanix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.tortanix.GameHost;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

public class GameCallsTest extends GameHost {
    @Test
    public void sendEmailOpensTheMailComposer() {
        Utils.sendEmail("Feedback", "I like it", "support@example.com");
        // The intent is started through the activity handed to Utils, so it is read from that
        // activity's shadow.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I like it", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAppOpensTheStoreOrElseTheWebPage() {
        Utils.rateApp("com.lorvetor.wordconnect2");
        // By default Robolectric starts an intent without resolving it, so the market URI is used.
        assertEquals("market://details?id=com.lorvetor.wordconnect2", shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.lorvetor.wordconnect2";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL gets a handler; with checkActivities on, the unresolved market intent
        // fails to start and rateApp falls back to the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        Utils.rateApp("com.lorvetor.wordconnect2");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void launchFromANotificationTellsUnityItsId() {
        // The ID comes as a string extra and is sent to Unity unchanged inside the parentheses.
        MyUtils.collectIntentNotificationInfo(new Intent().putExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_ID, "4"));
        // An intent without the extra and a null intent must send nothing and not throw, so only
        // the first call produces a message.
        MyUtils.collectIntentNotificationInfo(new Intent(Intent.ACTION_MAIN));
        MyUtils.collectIntentNotificationInfo(null);
        assertEquals(Collections.singletonList("GameRuntime.TortaNix_ReceiveNotificationLaunch(4)"), unityMessages());
    }

    @Test
    public void onCreateSetsTheWindowFlagsAndHidesTheNavigationBar() {
        MyUtils.onCreate(activity);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Each flag is masked on its own, since other UI visibility bits may be set as well.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, ui & View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Test
    public void copyStreamingFileCopiesOnlyAssetsPaths() throws Exception {
        File copy = new File(activity.getFilesDir(), "share.png");
        // A jar: URL whose path holds !/assets/ is read from the APK's assets using the part after
        // that marker, here share.png.
        assertTrue(MyUtils.copyStreamingFile("jar:file:///data/app/base.apk!/assets/share.png", copy.getPath()));
        try (InputStream asset = activity.getAssets().open("share.png")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }

        File other = new File(activity.getFilesDir(), "other.png");
        // A plain file path is not copied and a missing asset returns false; neither leaves a file
        // at the target.
        assertFalse(MyUtils.copyStreamingFile("/sdcard/share.png", other.getPath()));
        assertFalse(MyUtils.copyStreamingFile("jar:file:///base.apk!/assets/missing.png", other.getPath()));
        assertFalse(other.exists());
    }

    @Test
    public void playServicesCheckSendsUnityTheCode() {
        MyUtils.gmsAPIAvailability();
        // Asks the same API for the expected code, so the check holds whatever status Robolectric
        // gives.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        assertEquals(Collections.singletonList("GameRuntime.TortaNix_gmsAPIAvailability(" + code + ")"), unityMessages());
    }
}
