/*
 * Keeps at most one floating overlay window in static fields and adds or removes it through a
 * cached WindowManager. createSmallWindow first removes any existing window, then builds a
 * FloatingWindowSmallView and adds it with layout params that are created once and reused on later
 * calls. removeSmallWindow clears the static reference even when removal fails, and
 * isWindowShowing reports whether that reference is set.
 */
package com.tortanix.core;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentertain.unity.tortanix.R;

public class FloatingWindowManager {
    /**
     * The WindowManager comes from the first context passed in and is reused for every later call.
     */
    private static WindowManager mWindowManager;
    private static ActivityManager mActivityManager;
    private static FloatingWindowSmallView smallWindow;
    private static WindowManager.LayoutParams smallWindowParams;
    private static AnimationDrawable anim;

    public static void createSmallWindow(Context context, String titleText, String ContentText, String strJson, String timeString) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // Removing first leaves smallWindow null, so the check below passes and each call replaces
        // the old window.
        removeSmallWindow(context);

        if (smallWindow == null) {
            smallWindow = new FloatingWindowSmallView(context, titleText, ContentText, strJson, timeString);
            // Params are built only on the first call and then kept, so later windows reuse that
            // size and position, including any x and y a drag changed.
            if (smallWindowParams == null) {
                smallWindowParams = new WindowManager.LayoutParams();
                // TYPE_SYSTEM_ALERT draws over other apps; NOT_FOCUSABLE with NOT_TOUCH_MODAL lets
                // key input and touches outside the window reach what lies beneath it.
                smallWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                smallWindowParams.format = PixelFormat.RGBA_8888;
                smallWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = screenWidth;
                // viewHeight is the static value the view's constructor takes from its inflated
                // layout, so it must be read after the view is built, as it is here.
                smallWindowParams.height = FloatingWindowSmallView.viewHeight;
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight * 0;
            }

            // The view keeps this same params object and changes its x and y while it is dragged.
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);
        }
    }


    public static void removeSmallWindow(Context context) {
        try {
            if (smallWindow != null) {
                WindowManager windowManager = getWindowManager(context);
                windowManager.removeView(smallWindow);
                smallWindow = null;
            }
        } catch (Exception e) {

        } finally {
            // finally clears the reference even when removeView throws, for example if the view is
            // already detached, so a new window can still be created.
            smallWindow = null;
        }
    }

    public static void updateTextView(Context context) {
        if (smallWindow != null) {
            TextView txt = (TextView) smallWindow.findViewById(R.id.content_text);
            txt.setText("This is a window");
        }
    }


    public static boolean isWindowShowing() {
        return smallWindow != null;
    }


    private static WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }


    private static ActivityManager getActivityManager(Context context) {
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return mActivityManager;
    }
}
