package com.lanberen.siga.task;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.util.Log;

import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.Battery;
import com.lanberen.siga.model.LocationEvent;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.dao.LocationEventDao;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.util.AppUtil;
import com.lanberen.siga.util.EnumUtil;
import com.lanberen.siga.util.NetworkUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.web.client.HttpClientErrorException;

import rx.schedulers.Schedulers;

/**
 * Tarea para enviar las posiciones de ubicación al API
 */

public class LocationPollingTask {

    /**
     * Battery status is a sticky broadcast, so this filter is used below to read the latest status
     * without keeping a receiver registered.
     */
    private static IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    /**
     * Envía varias posiciones de GPS al API
     * @param context Contexto de la aplicación
     * @throws HttpClientErrorException Cuando ocurre un error de red
     */
    public static void sendLocations(final Context context) throws HttpClientErrorException {

        Log.d("LOC POLLING SERVICE", "Send location");

        // While offline nothing is taken from the buffer, so stored events wait for a later call
        // made with connectivity.
        if (!NetworkUtil.connectionType(context).equals(NetworkUtil.OFFLINE)) {

            // A null or empty result skips the send entirely.
            List<LocationEvent> locationEvents = LocationEventDao.clearUnsentLocationBuffer(context);

            Log.d("LOC POLLING SERVICE", "Sending location");

            if (locationEvents != null && !locationEvents.isEmpty()) {

                // Runs on the io scheduler and returns at once; a failed send puts the events back
                // in the buffer for a later call.
                SigaRestApi.sendLocations(locationEvents, context)
                        .doOnCompleted(() -> Log.i("LOC POLLING SERVICE", "location sent"))
                        .subscribeOn(Schedulers.io())
                        .subscribe(responseEntity -> Log.i("LOC POLLING SERVICE", "location sent"), throwable -> {
                            LocationEventDao.saveLocations(context, locationEvents);
                            Log.i("LOC POLLING SERVICE", "positions added to db, send error " + throwable.toString());
                        }, () -> Log.i("LOC POLLING SERVICE", "send location completed"));
            }
        }
    }

    /**
     * Guarda la locación en la base de datos
     * @param context contexto de la aplicación
     * @param location Locacion GPS
     * @param eventType tipo de evento
     * @param rule regla de la que se génera una alerta
     * @param ruleLimit límite de la regla
     * @param ruleValue valor máximo presentado de la regla
     * @throws HttpClientErrorException error de red
     */
    public static void saveLocation(final Context context, Location location, EnumUtil.EventType eventType, EnumUtil.Rule rule, long ruleLimit, long ruleValue) throws HttpClientErrorException {
        // The event is stored first so the flush below sends it together with any earlier unsent
        // events.
        LocationEventDao.saveLocation(context, setLocationEvent(context, location, eventType, rule, ruleLimit, ruleValue));
        sendLocations(context);
    }

    /**
     * Crea un evento de GPS desde la locación al GPS proporcionada
     * @param context contexto de la aplicación
     * @param loc Locación GPS
     * @param event tipo de evento
     * @param rule regla de la que se genera una alerta
     * @param ruleLimit límite de la regla
     * @param ruleValue valor máximo presentado de la regla
     * @return evento de GPS
     */
    public static LocationEvent setLocationEvent(Context context, Location loc, EnumUtil.EventType event, EnumUtil.Rule rule, long ruleLimit, long ruleValue) {

        Motorist motorist = UserService.getMotorist(context);

        Battery battery = new Battery();
        // A null receiver just returns the current sticky battery intent; nothing stays
        // registered.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);

// Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery still counts as charging, so a plugged, full device keeps reporting a
        // charge mode.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

// How are we charging?
        if (isCharging) {
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            // Charge mode stays unset when not charging or for other plug types.
            if(usbCharge){
                battery.setChargeMode("usb");

            }

            if(acCharge) {
                battery.setChargeMode("ac");
            }
        }

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fraction, not percent: level 45 over scale 100 gives 0.45. If both extras are missing,
        // -1 / -1 gives 1.0.
        float batteryPct = level / (float)scale;

        battery.setCharge(batteryPct);

        LocationEvent locationEvent = new LocationEvent();
        locationEvent.setId(UUID.randomUUID());
        locationEvent.setUserId(motorist.getId());
        locationEvent.setDocumentId(motorist.getDocumentId());
        locationEvent.setCountry(motorist.getCountry());
        locationEvent.setLatitude(loc.getLatitude());
        locationEvent.setLongitude(loc.getLongitude());
        locationEvent.setAccuracy(loc.getAccuracy());
        // Metres per second to whole km/h, truncated: 12.5 m/s * 3600 / 1000 = 45.
        locationEvent.setSpeed( ((int) ((loc.getSpeed() * 60 * 60) / 1000)) );
        locationEvent.setAltitude(loc.getAltitude());
        locationEvent.setBearing(loc.getBearing());
        locationEvent.setTime(loc.getTime());
        locationEvent.setMode(NetworkUtil.connectionType(context));
        //Check if exists an account in motorist and set first
        if(motorist.getSubscribers() != null && motorist.getSubscribers().size() > 0) {
            // The first subscriber becomes the event's account; the full list is also attached.
            locationEvent.setAccountId(motorist.getSubscribers().get(0).getId());
            locationEvent.setAccountName(motorist.getSubscribers().get(0).getName());
            locationEvent.setSubscribers(motorist.getSubscribers());
        }
        locationEvent.setDriverStatusId(SharedPreferencesDS.getDriverStatus(context).getStatus());
        locationEvent.setDriverStatus(SharedPreferencesDS.getDriverStatus(context).getStatusText(context));
        locationEvent.setTripStatus(SharedPreferencesDS.getTripStatus(context).getStatusText(context));
        // Rule is read only for violations, so it must be non-null whenever the type is VIOLATION.
        if (event == EnumUtil.EventType.VIOLATION){
           locationEvent.setRuleCode(String.valueOf(rule.getValor()));
           locationEvent.setRuleValue(String.valueOf(ruleValue));
        }
        String tripId = SharedPreferencesDS.getTripId(context);
        // A missing or empty trip id leaves the event without a trip; a value that is not a UUID
        // makes fromString throw IllegalArgumentException.
        if(tripId!= null && !tripId.equals("")){
            locationEvent.setTripId(UUID.fromString(tripId));
        }
        // Creation time comes from the device clock when the event is built.
        locationEvent.setGenerated(new Date().getTime());
        locationEvent.setType(event.getValor());
        locationEvent.setBattery(battery);
        locationEvent.setModel(AppUtil.getAppVersionName(context));
        locationEvent.setTerminalId(motorist.getDocumentId());
        return locationEvent;
    }
}
