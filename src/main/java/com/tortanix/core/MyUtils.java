/*
 * Static helpers that connect the Unity player's current activity with native Android features and
 * report results back to Unity through UnitySendMessage to the GameRuntime object. They convert dp
 * sizes, copy files out of the APK assets, set window and system UI flags, and show a consent
 * dialog whose buttons each send a message to Unity. They also detect system bars, wake the
 * notification-topping service, forward a notification id from a launch intent, and report the
 * Google Play services status. Most helpers read UnityPlayer.currentActivity, so they need a live
 * activity; the consent dialog held in gdprDialog is the only shared state.
 */
package com.tortanix.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvetor.wordconnect2.R;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MyUtils extends Utils {
    final static String TAG = "MyUtils";
    private static MaterialDialog gdprDialog;

    public static final String NATIVE_CALL_HANDLER = "GameRuntime";

    /**
     * Converts dp to pixels with the current activity's display metrics; the cast truncates, so 50
     * dp at a density of 2.0 gives 100 px and 25 dp at 1.5 gives 37.
     */
    public static int ConvertAdSize(int adSize) {
        Resources r = UnityPlayer.currentActivity.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize, r.getDisplayMetrics());
    }

    public static void sendMessageToUnity(String handler, String method, String content) {
        UnityPlayer.UnitySendMessage(handler, method, content);
    }

    /**
     * Handles only paths containing "assets/" and opens the part after the first "assets/" from
     * the APK assets; for example ".../base.apk!/assets/data/a.bin" opens "data/a.bin". Any other
     * path returns false without copying.
     */
    public static boolean copyStreamingFile(String srcFile, String dstFile) {
        boolean isStreamingFile = srcFile.contains("assets/");
        boolean bSuccess = false;
        try {
            if (isStreamingFile) {
                String file =  srcFile.substring(srcFile.indexOf("assets/") + "assets/".length());
                try (InputStream lic_stream = UnityPlayer.currentActivity.getAssets().open(file);
                     OutputStream lic_out = new FileOutputStream(dstFile)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at the end of the stream, which ends the loop; the try block
                    // closes both streams even when an error occurs.
                    while ((read = lic_stream.read(buffer)) > 0) {
                        lic_out.write(buffer, 0, read);
                    }
                }
                // Reached only when the whole copy finished; an exception while opening, reading
                // or writing leaves the result false, and a partly written destination file may
                // remain.
                bSuccess = true;
            }
        } catch (Exception e) {

        }
        return bSuccess;
    }

    /**
     * Sets window and system UI flags; HIDE_NAVIGATION hides the navigation bar until the user
     * touches the screen, and LOW_PROFILE dims the status bar icons.
     */
    public static void onCreate(Activity activity) {
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        );

        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
        );
    }

    /**
     * Returns without showing anything when a required text is null or the dialog is already
     * visible. The dialog is kept only while it is open: agree and cancel drop it, so a later call
     * builds it anew on the current activity with its own texts.
     */
    public static void showSystemGDPR(final String title, final String content, final String linkCaption, final String linkUrl, String agree, String cancel) {
        // The cancel text is not required: a null or blank cancel only leaves out the negative
        // button.
        if (null == title ||
                null == content ||
                null == linkCaption ||
                null == linkUrl ||
                null == agree ||
                (null != gdprDialog && gdprDialog.isShowing())) {
            return;
        }

        // A dialog that still exists but is hidden is shown again with the texts it was first
        // built with, and this call's texts are ignored.
        if (null == gdprDialog) {
            MaterialDialog.Builder builder =
                    new MaterialDialog.Builder(UnityPlayer.currentActivity)
                            .backgroundColorRes(R.color.white)
                            .autoDismiss(false)
                            .titleGravity(GravityEnum.CENTER)
                            .title(title)
                            .titleColorRes(R.color.common_gray_83)
                            .content(content)
                            .contentColorRes(R.color.common_gray_83)
                            .neutralText(agree)
                            .neutralColorRes(R.color.common_green)
                            .onNeutral(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    MyUtils.sendMessageToUnity(NATIVE_CALL_HANDLER, "TortaNix_GDPRAgree", "");
                                    gdprDialog.dismiss();
                                    gdprDialog = null;
                                }
                            })
                            .positiveColorRes(R.color.common_gray_83)
                            .positiveText(linkCaption)
                            .onPositive(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    MyUtils.sendMessageToUnity(NATIVE_CALL_HANDLER, "TortaNix_GDPROpenUrl", "");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                                    UnityPlayer.currentActivity.startActivity(browserIntent);
                                }
                            })
                            .cancelable(false);

            if (null != cancel && !"".equals(cancel.trim())) {
                builder.negativeText(cancel)
                        .negativeColorRes(R.color.common_gray_83)
                        .onNegative(new SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                MyUtils.sendMessageToUnity(NATIVE_CALL_HANDLER, "TortaNix_GDPRCancel", "");
                                gdprDialog.dismiss();
                                gdprDialog = null;
                            }
                        });
            }

            gdprDialog = builder.build();
        }

        gdprDialog.show();
    }

    /**
     * Compares the full display size with the area the app can use; a gap in either dimension
     * returns true, for example a real size of 1080x2340 against 1080x2208.
     */
    public static boolean hasNavBar() {
        WindowManager w = UnityPlayer.currentActivity.getWindowManager();
        Display d = w.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    public static void exit() {
        // Ends the whole process with status 0, not just the current activity.
        System.exit(0);
    }

    /**
     * Binds to NotificationToppingService and, once it is connected, sends it a single
     * APPLICATION_WAKEUP message. The bind call returns at once, so the message goes out later on
     * the connection callback.
     */
    public static void stopNotificationTopping() {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                final Messenger msgr = new Messenger(service);
                Log.d(TAG, "stopNotificationTopping.onServiceConnected: ");
                try {

                    final Message msg2NT = Message.obtain(null, ENTMsg.APPLICATION_WAKEUP.GetValue());

                    msgr.send(msg2NT);
                } catch (RemoteException ex) {
                    Log.e(TAG, "msgr.send(msg): ", ex);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.d(TAG, "stopNotificationTopping.onServiceDisconnected: ");
            }
        };

        Intent startNTIntent = new Intent(UnityPlayer.currentActivity, NotificationToppingService.class);
        startNTIntent.setAction(NotificationToppingService.NotificationToppingService_ACTION);
        UnityPlayer.currentActivity.getApplicationContext().bindService(startNTIntent, connection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "stopNotificationTopping: ");
    }

    /**
     * Reads the extras that MyAlarmReceiver.NotificationLocalMessage puts on the relaunch intent.
     * Only the id, a string, is forwarded to Unity; the title and text are only logged. An intent
     * with no id, such as a normal launch, sends nothing.
     */
    public static void collectIntentNotificationInfo(Intent intent) {
        if (intent != null) {
            final String id = intent.getStringExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_ID);
            final String title = intent.getStringExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_TITLE);
            final String content = intent.getStringExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_CONTEXT);
            Log.d(TAG, String.format("collectIntentNotificationInfo: %s %s %s", id, title, content));
            if (id != null) {
                MyUtils.sendMessageToUnity(NATIVE_CALL_HANDLER, "TortaNix_ReceiveNotificationLaunch", id);
            }
        }
    }

    /**
     * Sends the numeric result code to Unity as a string; 0 is ConnectionResult.SUCCESS, and any
     * other value names the reason that Google Play services can't be used.
     */
    public static void gmsAPIAvailability() {
        Activity activity = UnityPlayer.currentActivity;
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(activity);
        Log.d(TAG, "gmsAPIAvailability: " + code);
        MyUtils.sendMessageToUnity(NATIVE_CALL_HANDLER, "TortaNix_gmsAPIAvailability", String.valueOf(code));
    }

}
