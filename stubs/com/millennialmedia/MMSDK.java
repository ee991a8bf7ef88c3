// Stand-in for the Millennial Media ad SDK's entry point: records that the SDK was started and the app's info.
package com.millennialmedia;

import android.app.Application;

public class MMSDK {
    static boolean initialized;
    static AppInfo appInfo;

    public static void initialize(Application application) {
        initialized = application != null;
    }

    public static void setAppInfo(AppInfo info) {
        appInfo = info;
    }
}
