package com.lanberen.siga.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Whether one of the app's services is running.
 */
public class ServiceUtil {

    /**
     * serviceClassName is the fully qualified name of the service class.
     */
    public static boolean isServiceRunning(String serviceClassName, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
