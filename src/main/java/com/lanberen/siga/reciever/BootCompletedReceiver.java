/*
 * When it receives a broadcast, restarts LocationService as a foreground service only if the
 * stored driver status is neither OCCUPIED nor NONE. A driver left in any other status therefore
 * gets positioning back.
 */
package com.lanberen.siga.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.lanberen.siga.model.Status;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.LocationService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Status status = SharedPreferencesDS.getDriverStatus(context);

        if (status.getStatus() != Status.OCCUPIED && status.getStatus() != Status.NONE) {
            Intent startIntent = new Intent(context, LocationService.class);
            ContextCompat.startForegroundService(context, startIntent);
        }
    }
}
