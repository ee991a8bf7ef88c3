/*
 * Tests the small floating window that FloatingWindowManager adds through the window manager: its
 * texts, the picture chosen from the JSON payload, and what tapping, play, close and removal do.
 * The manager keeps static state, so each test clears it first and then finds its windows among
 * the views Robolectric's window manager holds. Opening the game is checked through the next
 * started activity. That must be a UnityPlayerActivity intent flagged as launched from the window,
 * carrying the payload, with the window gone.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetor.wordconnect2.R;
import com.tortanix.GameHost;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class FloatingWindowTest extends GameHost {
    /**
     * The application context; windows are created on it and looked up through its window manager,
     * not the activity's.
     */
    private Context app;

    /** The manager keeps its window manager and window parameters per process; each test starts a new game. */
    @Before
    public void forgetWindowManager() {
        // Both fields are nulled so that the manager, the next time it needs them, builds them for
        // this test's application and not an earlier test's.
        ReflectionHelpers.setStaticField(FloatingWindowManager.class, "mWindowManager", null);
        ReflectionHelpers.setStaticField(FloatingWindowManager.class, "smallWindowParams", null);
        app = RuntimeEnvironment.getApplication();
    }

    /** The floating windows among the views shown, the game's own window left out. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The game activity's own window is among these views too, so only
            // FloatingWindowSmallView instances count.
            if (view instanceof FloatingWindowSmallView) windows.add(view);
        }
        return windows;
    }

    private View show(String json) {
        // The last argument is the time string that shows up as notificationTime in a JSON launch
        // payload.
        FloatingWindowManager.createSmallWindow(app, "Word Connect", "Your puzzle is waiting", json, "09:30");
        assertTrue(FloatingWindowManager.isWindowShowing());
        // Exactly one window must be present, which also proves that windows shown earlier in the
        // same test were removed.
        assertEquals(1, windows().size());
        return windows().get(0);
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private static int image(View window) {
        // Compares resource IDs rather than drawables, since the drawable's shadow records which
        // resource it was created from.
        return shadowOf(((ImageView) window.findViewById(R.id.content_anim_img)).getDrawable()).getCreatedFromResId();
    }

    private Intent gameStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The flag is the string "true", not a boolean extra.
        assertEquals("true", intent.getStringExtra("extra_isLaunchFromThis"));
        // Opening the game must also remove the window, checked both by the manager's flag and by
        // the window manager's views.
        assertFalse(FloatingWindowManager.isWindowShowing());
        assertTrue(windows().isEmpty());
        return intent;
    }

    @Test
    public void windowShowsItsTextsAndOpensTheGameWithThePayload() throws Exception {
        View window = show("{\"image\":\"cn_left1\",\"level\":12}");
        assertEquals("Word Connect", text(window, R.id.title_text));
        assertEquals("Your puzzle is waiting", text(window, R.id.content_text));
        assertEquals(R.drawable.cn_left1, image(window));
        assertEquals(FloatingWindowSmallView.viewHeight, window.getLayoutParams().height);
        // updateTextView replaces the content text with a fixed string, not the one passed when
        // the window was made.
        FloatingWindowManager.updateTextView(app);
        assertEquals("This is a window", text(window, R.id.content_text));

        window.findViewById(R.id.content_play_button).performClick();
        // The payload keeps its own fields and gains notificationTime, taken from
        // createSmallWindow's last argument.
        JSONObject payload = new JSONObject(gameStarted().getStringExtra("extra_strJson"));
        assertEquals(12, payload.getInt("level"));
        assertEquals("09:30", payload.getString("notificationTime"));

        window = show("{\"image\":\"cn_left1\"}");
        long now = SystemClock.uptimeMillis();
        // A down at (40, 40) and an up at (45, 42) move only a few pixels, which the window treats
        // as a tap that opens the game.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 45, 42, 0));
        gameStarted();

        // The close button removes the window without starting any activity.
        show("{\"image\":\"cn_left1\"}").findViewById(R.id.title_close_button).performClick();
        assertFalse(FloatingWindowManager.isWindowShowing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        show("{\"image\":\"cn_left1\"}");
        FloatingWindowManager.removeSmallWindow(app);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void unknownImageOrAPayloadThatIsNotJsonFallsBackToTheDefaults() {
        // An image name that has no drawable falls back to push_level.
        assertEquals(R.drawable.push_level, image(show("{\"image\":\"no_such_picture\"}")));
        // Text that is not JSON still shows a window with the default picture and is handed to the
        // game unchanged, with no notificationTime added.
        View window = show("level 12");
        assertEquals(R.drawable.push_level, image(window));
        window.findViewById(R.id.content_play_button).performClick();
        assertEquals("level 12", gameStarted().getStringExtra("extra_strJson"));
    }
}
