/*
 * Reports how the device is connected, using ConnectivityManager's active network. A missing or
 * unconnected network gives OFFLINE, Wi-Fi and mobile give their constants, and any other type
 * returns the platform's own type name, such as "ETHERNET".
 */
package com.lanberen.siga.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection type: "WIFI", "MOBILE", another network's type name, or OFFLINE.
 */
public class NetworkUtil {

    public static final String OFFLINE = "OFFLINE";
    public static final String WIFI = "WIFI";
    public static final String MOBILE = "MOBILE";

    public static String connectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so this check must
        // come before getType is read.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return OFFLINE;
        }
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            default:
                return activeNetwork.getTypeName();
        }
    }
}
