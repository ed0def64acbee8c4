/*
 * Static entry points for the signed-in user's state, which is stored through SharedPreferencesDS:
 * token, login status and the stored motorist. logout ends a session in order. It stops
 * LocationService if that service is running, then marks the user logged out and clears the stored
 * motorist and the in-memory fields. Last, it deletes the profile image and empties the records,
 * messages and positions stores.
 */
package com.lanberen.siga.service;

import android.content.Context;
import android.content.Intent;

import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.datasource.MessagesDataSource;
import com.lanberen.siga.persistance.datasource.PositionDataSource;
import com.lanberen.siga.persistance.datasource.RecordDataSource;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.util.ImageUtil;
import com.lanberen.siga.util.ServiceUtil;

import java.util.concurrent.atomic.AtomicReference;

public class UserService {

    private static AtomicReference<String> token = new AtomicReference<>(null);
    private static Motorist motorist;

    public static String getToken(Context context){ return SharedPreferencesDS.getToken(context); }

    public static void setToken( String refreshedToken, String subscriptionToken, Context context) {
        SharedPreferencesDS.setToken(context, subscriptionToken);
    }

    public static void setLoggedIn(Context context) {
        SharedPreferencesDS.setLoginStatus(context, SharedPreferencesDS.LOG_IN);
    }

    public static void setLoggedOut(Context context) {
        SharedPreferencesDS.setLoginStatus(context, SharedPreferencesDS.LOG_OUT);
    }

    public static void getLoginStatus(Context context) {
        SharedPreferencesDS.getLoginStatus(context);
    }

    /**
     * Reads the login status from SharedPreferencesDS on each call, so it follows setLoggedIn and
     * setLoggedOut.
     */
    public static boolean isLoggedIn(Context context) {
        return SharedPreferencesDS.isLoggedIn(context);
    }

    public static Motorist getMotorist(Context context) { return SharedPreferencesDS.getMotorist(context); }

    public static void setMotorist(Motorist motorist, Context context) { SharedPreferencesDS.setMotorist(motorist, context); }


    public static void resetMotorist(Context context) {
        SharedPreferencesDS.clearMotorist(context);
    }

    public static void logout(Context context){
        // ServiceUtil checks by class name, so this string must match LocationService's full class
        // name. When the service is not reported as running, no stop is sent.
        if(ServiceUtil.isServiceRunning("com.lanberen.siga.service.LocationService", context)) context.stopService(new Intent(context, LocationService.class));
        setLoggedOut(context);
        resetMotorist(context);
        token.set(null);
        motorist = null;

        // Removes profile.png from the images folder in internal storage.
        ImageUtil.deleteImageFromInternalStorage(context, "images", "profile.png");

        RecordDataSource recordDataSource = new RecordDataSource(context);
        recordDataSource.deleteAll();

        MessagesDataSource messagesDataSource = new MessagesDataSource(context);
        messagesDataSource.deleteAll();

        PositionDataSource positionDataSource = new PositionDataSource(context);
        positionDataSource.deleteAll();
    }

}
