/*
 * Base for the Robolectric tests. Before each test it builds and fully sets up a
 * UnityPlayerActivity, hands Utils the UnityPlayer.currentActivity and sets both icon resources in
 * AppConfig, so each subclass test starts with the plug-in as the scripts leave it. Subclasses
 * read what was sent to Unity through unityMessages, which collects the log lines under the
 * "Unity" tag. They collect listener callbacks with Recorder, whose queue lets a test wait for a
 * callback made on another thread.
 */
package com.tortanix;

import static org.junit.Assert.assertNotNull;

import com.lorvetor.wordconnect2.R;
import com.tortanix.core.AppConfig;
import com.tortanix.core.Utils;
import com.tortanix.core.UtilsListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game as Android and Unity do: Robolectric launches the launcher activity (and with it
 * the manifest's application), then the scripts hand Utils the activity and set the icons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
    /**
     * The activity built in startGame; subclasses use it as a context and to inspect the intents
     * it started and the permissions it requested.
     */
    protected UnityPlayerActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Passes UnityPlayer.currentActivity, as the scripts do, rather than the field above; it
        // is read only after the launch on the previous line.
        Utils.setActivity(UnityPlayer.currentActivity);
        // The icons are plain static fields set after the launch, so code that runs during the
        // launch itself sees whatever they held before.
        AppConfig.appIconRes = R.drawable.app_icon;
        AppConfig.notifyIconRes = R.drawable.notify_icon;
    }

    /** What the plug-in sent to Unity, as "object.method(message)". */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps every log item for the run; each item's message is taken unchanged, in
        // the order it was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Records each callback as "name:argument"; callbacks may come from other threads. */
    public static class Recorder implements UtilsListener {
        /**
         * An unbounded queue, so callbacks from any thread are added without blocking; next and
         * poll remove them in arrival order.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        public String next() throws InterruptedException {
            // Waits up to five seconds and fails the test if nothing came, so a missing callback
            // shows as an assertion failure, not a null.
            String call = calls.poll(5, TimeUnit.SECONDS);
            assertNotNull("no callback came", call);
            return call;
        }

        public String poll() throws InterruptedException {
            // A short wait that returns null instead of failing; tests use it to show that no
            // further callback came.
            return calls.poll(200, TimeUnit.MILLISECONDS);
        }

        @Override public void onShareResult(String msg) { calls.add("share:" + msg); }
        @Override public void onSucceedInSavingToGallery(boolean isImage) { calls.add("saved:" + isImage); }
        @Override public void onFailedToSaveToGallery(boolean isImage) { calls.add("notSaved:" + isImage); }
        @Override public void onSucceedInGrantingPermissionToGallery() { calls.add("granted"); }
        @Override public void onFailedToGrantPermissionToGallery() { calls.add("denied"); }
        @Override public void onSucceedInSharingFbm() { calls.add("fbm:shared"); }
        @Override public void onCancelShareFbm() { calls.add("fbm:cancelled"); }
        @Override public void onFailedToShareFbm(String error) { calls.add("fbm:failed:" + error); }
        @Override public void onGdprAgree() { calls.add("gdpr:agree"); }
        @Override public void onOpenGdprUrl() { calls.add("gdpr:link"); }
        @Override public void onGdprCancel() { calls.add("gdpr:cancel"); }
    }
}
