/*
 * A draggable overlay view that shows a title, text and image, built from a JSON string that may
 * name a drawable and a language. The constructor parses the JSON, may switch the locale, adds the
 * notification time back into the JSON, then inflates the layout and records its size in static
 * fields that FloatingWindowManager reads. Touches move the window through the shared layout
 * params. A tap or the play button opens the launcher activity with the JSON as an extra and
 * removes the window through FloatingWindowManager; the close button only removes it.
 */
package com.tortanix.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentertain.unity.tortanix.R;

import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindowSmallView extends LinearLayout {
    /**
     * Static fields that each constructor sets from the inflated layout's declared size, so the
     * most recently built view decides them.
     */
    public static int viewWidth;
    public static int viewHeight;

    /**
     * Cached status bar height, where 0 means not yet looked up; a failed lookup leaves it at 0,
     * so every later touch tries again.
     */
    private static int statusBarHeight;

    private WindowManager windowManager;

    private WindowManager.LayoutParams mParams;
    /**
     * Touch point inside the view at ACTION_DOWN. It is subtracted from the screen position so the
     * window keeps the same offset under the finger while dragged.
     */
    private float xInView;
    private float yInView;
    /**
     * Screen position at ACTION_DOWN, compared with the latest position on ACTION_UP to tell a tap
     * from a drag.
     */
    private float xDownInScreen;
    private float yDownInScreen;
    /**
     * Latest screen position, with the status bar height taken off y.
     */
    private float xInScreen;
    private float yInScreen;

    private ImageView mImageView;

    /**
     * Static, so a tap or play press on any view sends the JSON of the most recently built view.
     */
    public static String strJson = "";

    private final String TAG = "FloatingWindowSmallView";

    public FloatingWindowSmallView(final Context context, String titleText, String ContentText, String strJsonParam, String timeString) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        strJson = strJsonParam;
        String imageName = "";
        try {
            JSONObject obj = new JSONObject(strJson);
            // getString throws when "image" is missing, which also skips the language and time
            // steps; strJson then stays as passed in and imageName stays empty.
            imageName = obj.getString("image");

            if (obj.has("language")) {
                String lang = obj.getString("language");
                // Runs before inflation so the layout's strings resolve in the new language.
                changeLocale(context, lang);
            }
            // The JSON sent on a tap therefore also carries timeString under notificationTime.
            obj.put("notificationTime", timeString);
            strJson = obj.toString();
        } catch (JSONException e) {
            Log.e("Notification", "Float Window onCreate Exception: cant parse strJsonParam " + strJsonParam);
        }

        LayoutInflater.from(context).inflate(R.layout.small_window_port, this);
        View windowView = findViewById(R.id.float_window_port);
        // These are the sizes declared in the layout XML; match_parent or wrap_content would show
        // up here as -1 or -2.
        viewWidth = windowView.getLayoutParams().width;
        viewHeight = windowView.getLayoutParams().height;

        setTitleInfo(titleText);
        setContentInfo(ContentText, imageName);
        setButtonListener();
    }

    public static void changeLocale(Context context, String lang) {
        try {
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            // Updates the resources of the given context, so later string lookups through them use
            // the new language.
            Locale locale = new Locale(lang);
            conf.locale = locale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } catch (Exception e) {
            Log.e("Notification", "ChangeLocale Exception" + e.getMessage());
        }
    }

    public void setTitleInfo(String titleText) {
        ImageView iconImage = (ImageView) findViewById(R.id.title_icon);
        iconImage.setImageResource(R.drawable.icon);

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        titleTextView.setText(titleText);
    }

    public void setContentInfo(String ContentText, String imageName) {
        TextView contentText = (TextView) findViewById(R.id.content_text);
        contentText.setText(ContentText);

        mImageView = (ImageView) findViewById(R.id.content_anim_img);
        // An empty name, or a name with no matching drawable (getIdentifier returns 0), falls back
        // to the push_level drawable.
        if (imageName.length() > 0) {
            int resourceid = getResourceId(imageName);
            if (resourceid != 0)
                mImageView.setImageResource(resourceid);
            else
                mImageView.setImageResource(R.drawable.push_level);
        } else {
            mImageView.setImageResource(R.drawable.push_level);
        }
    }

    public int getResourceId(String imageName) {
        Context ctx = getContext();
        // Looks the drawable up by name at run time, so it is found only if the app package holds
        // a drawable with exactly this name.
        int resId = getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());
        return resId;
    }

    // Reads a static int field by name, e.g. from an R inner class
    public static int getResId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            // A static field ignores the object passed to getInt. Any failure, such as an unknown
            // field name, returns -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns a square whose side is min(w, h); a 200x100 bitmap gives the 100x100 square starting
     * at x 50, and a 100x200 one the square starting at y 100. A null bitmap gives null.
     */
    static public Bitmap ImageCrop(Bitmap bitmap) {
        Bitmap bmp = null;
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int wh = w > h ? h : w;

            int retX = w > h ? (w - h) / 2 : 0;

            int retY = w > h ? 0 : (h - w);

            bmp = Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);
        }
        return bmp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed by returning true, so the view also receives the MOVE and UP
        // events that follow DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // Raw coordinates are measured on the whole screen; subtracting the status bar
                // height lines y up with the window's y offset.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // 手指移动的时候更新小悬浮窗的位置
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // 如果手指离开屏幕时，按下位置与当前位置相差不超过15像素，则视为触发了单击事件。
                if (Math.abs(xDownInScreen - xInScreen) <= 15 && Math.abs(yDownInScreen - yInScreen) <= 15) {
                    Intent intent = new Intent(getContext(), getActivityClass());
                    // startActivity from a context that is not an activity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("extra_isLaunchFromThis", "true");
                    intent.putExtra("extra_strJson", strJson);
                    getContext().startActivity(intent);
                    // Removal also clears FloatingWindowManager's static window reference, so
                    // isWindowShowing returns false afterwards.
                    FloatingWindowManager.removeSmallWindow(getContext());
                }
                break;
            default:
                break;
        }
        return true;
    }


    public void setButtonListener() {
        // Both buttons act on FloatingWindowManager's static window, not on this view directly.
        Button closeButton = (Button) findViewById(R.id.title_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingWindowManager.removeSmallWindow(getContext());
            }
        });

        Button playButton = (Button) findViewById(R.id.content_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Performs the same launch as a tap in onTouchEvent.
                Intent intent = new Intent(getContext(), getActivityClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra_isLaunchFromThis", "true");
                intent.putExtra("extra_strJson", strJson);
                getContext().startActivity(intent);
                FloatingWindowManager.removeSmallWindow(getContext());
            }
        });
    }

    public Class<?> getActivityClass() {
        // Resolves the launcher activity by name, as AlarmReceiver does, and returns null if the
        // name is missing or the class cannot be loaded.
        String mainActivityClassName = getContext().getPackageManager()
                .getLaunchIntentForPackage(getContext().getPackageName())
                .getComponent()
                .getClassName();
        if (mainActivityClassName == null) {
            Log.e(TAG, "main activity class name is null.");
            return null;
        }
        Class<?> activityClass = null;
        try {
            activityClass = Class.forName(mainActivityClassName);
        } catch (Exception e) {
            Log.e(TAG, "can not find the main activity class.");
        }
        if (activityClass == null) {
            Log.e(TAG, "main activity class is null.");
            return null;
        }
        return activityClass;
    }

    /**
     * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
     *
     * @param params 小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        // Window position equals finger position minus the touch offset inside the view: a finger
        // at (300, 500) that touched the view at (40, 20) puts the window at (260, 480).
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }


    /**
     * 用于获取状态栏的高度。
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        // Reads the status_bar_height dimension id from the framework's internal R class by
        // reflection, then converts it to pixels with this view's resources.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }
}
