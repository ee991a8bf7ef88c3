/*
 * On any broadcast, checks whether NotificationToppingService is among the running services and
 * starts it only if it is not. From Android O onward it uses startForegroundService, which obliges
 * the service to call startForeground promptly, as its onStartCommand does. A failure to start is
 * logged and not retried.
 */
package com.tortanix.core;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class NotificationToppingReceiver extends BroadcastReceiver {
    final String TAG = "NT_Receiver";

    public NotificationToppingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "NotificationToppingReceiver onReceive: "+NotificationToppingService.NotificationToppingService_ACTION);
        if(isWorked(context, NotificationToppingService.class.getName())) {
            Log.d(TAG, "NotificationToppingReceiver onReceive: service is worked");
        }else{
            Log.d(TAG, "NotificationToppingReceiver onReceive: try startService");
            Intent startintent = new Intent(context, NotificationToppingService.class);
            startintent.setAction(NotificationToppingService.NotificationToppingService_ACTION);
            try{
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(startintent);
                }
                else {
                    context.startForegroundService(startintent);
                }
            }catch (Exception ex){
                Log.e(TAG, "NotificationToppingReceiver onReceive: startService", ex);
            }
        }
    }

    /**
     * Asks ActivityManager for up to 100 running services and compares each one's full class name
     * with the given name. A service beyond those 100 is not seen, and the method returns false.
     */
    private boolean isWorked(Context context, String serviceClassName) {

        ActivityManager myManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(100);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName()
                    .equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }
}
