/*
 * Easy Rules rule that applies a location-status command: the command value becomes a Status that
 * is stored as both trip and driver status and handed to LocationService, which is started first
 * when it is not running. when() passes only commands not yet received. then() stamps receiveAt,
 * applies the status and writes the command back through GPSConfigService on the calling thread.
 */
package com.lanberen.siga.rules;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.lanberen.siga.model.GPSCommand;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.GPSConfigService;
import com.lanberen.siga.service.LocationService;
import com.lanberen.siga.util.ServiceUtil;

import org.jeasy.rules.annotation.Action;
import org.jeasy.rules.annotation.Condition;
import org.jeasy.rules.annotation.Fact;
import org.jeasy.rules.annotation.Rule;
import org.jeasy.rules.api.Facts;

@Rule(name = "gps command rule", description = "gps command receive", priority = 1)
public class LocationStatusServiceRule {

    private Context context;
    private GPSConfigService service;

    public LocationStatusServiceRule(Context context, GPSConfigService service) {
        this.context = context;
        this.service = service;
    }

    @Condition
    public boolean when(@Fact("locationsStatusServiceCommand") GPSCommand command) {
        return command.getReceiveAt() == 0;
    }

    @Action(order = 1)
    public void then(Facts facts) throws Exception {
        GPSCommand command = facts.get("locationsStatusServiceCommand");
        command.setReceiveAt(System.currentTimeMillis());

        // Integer.parseInt throws NumberFormatException on a non-numeric value, which leaves the
        // command stamped in memory but the document not updated.
        Status status = new Status(Integer.parseInt(command.getValue()), true);

        GPSCommand response = setStatus(command, status);
        service.updateDocument(response);
    }

    private GPSCommand setStatus(GPSCommand command, Status status) {
        SharedPreferencesDS.setTripStatus(context, status);
        SharedPreferencesDS.setDriverStatus(context, status);

        // A service that has just been started has no instance yet, so the status is delivered
        // from the started listener; if getInstance() is still null at that point, the message is
        // dropped.
        if (!ServiceUtil.isServiceRunning("com.lanberen.siga.service.LocationService", context)) {
            Intent intent = new Intent(context, LocationService.class);
            ContextCompat.startForegroundService(context, intent);

            LocationService.setServiceStartedListener(() -> {
                if (LocationService.getInstance() != null) {
                    LocationService.getInstance().sendMessage(status);
                }
            });
        } else {
            if (LocationService.getInstance() != null) {
                LocationService.getInstance().sendMessage(status);
            }
        }

        command.setMessage("Comando recebido e setado");
        // Receivers of the profile-update action are told only after the new status has been
        // saved.
        sendBroadcastUpdate(context);

        return command;
    }

    private void sendBroadcastUpdate(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.update_profile.action");
        context.sendBroadcast(intent);
    }

}
