/*
 * A started, sticky foreground service that tracks the device through the fused location provider
 * and records each fix. Each start checks location settings on a background handler thread. On
 * success it requests updates and fires the one-shot static ServiceStartedListener; on a
 * resolvable failure it posts notification 2, which asks the user to enable location. Every fix is
 * kept in lastLocation, run through the speed, position and trip rules and saved as a POSITION
 * event. The two sendMessage methods save a MESSAGE event at the current location and stop the
 * service when the status is OCCUPIED.
 */
package com.lanberen.siga.service;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.rules.PositionRule;
import com.lanberen.siga.rules.SpeedRule;
import com.lanberen.siga.rules.TripRule;
import com.lanberen.siga.task.LocationPollingTask;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.util.EnumUtil;
import com.lanberen.siga.util.NotificationUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ScheduledExecutorService;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.DefaultRulesEngine;

public class LocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;
    /**
     * Id used both for startForeground and when cancelling the positioning notification.
     */
    private final static int NOTIFICATION_ID = 1;
    /**
     * 120000 ms, the desired update interval and also the longest time fixes may be held back and
     * batched before delivery.
     */
    private static final long MIN_TIME_INTERVAL = 1000*60*2; // 2 minutes
    /**
     * Updates are delivered only after the device has moved at least this far, so a device
     * standing still gets none.
     */
    private static final float MIN_DISTANCE_INTERVAL = 10; // 10 meters
    private static final String CLASS = "LOCATION SERVICE";
    /**
     * Set to the running instance in onCreate; null until the service is first created.
     */
    private static LocationService locationService;
    private Context context;
    /**
     * volatile because the location callback writes it and the polling thread in
     * sendMessage(Status) reads it.
     */
    private volatile Location lastLocation;
    /**
     * Static so it can be set before the service exists; the first successful settings check
     * consumes and clears it.
     */
    private static ServiceStartedListener serviceStartedListener;
    private Rules rules;
    private RulesEngine rulesEngine;
    private ScheduledExecutorService scheduledExecutorService;
    private Handler locationServiceHandler;
    private Handler messageServiceHandler;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private final LocationRequest locationRequest = getLocationRequest();
    private LocationCallback locationCallback;
    private LocationManager locationManager;
    /**
     * 60000 ms: fixes are not delivered more often than once a minute, half the 2-minute interval.
     */
    private static final int FASTEST_INTERVAL = 60000;

    public static LocationService getInstance() {
        return locationService;
    }

    public static void setServiceStartedListener(ServiceStartedListener serviceStartedListener) {
        LocationService.serviceStartedListener = serviceStartedListener;
    }

    public void onCreate() {
        super.onCreate();
        // Two background loopers keep the settings check and the message sending off the main
        // thread and apart from each other, so a slow last-location lookup does not delay a
        // settings check.
        HandlerThread handlerThread = new HandlerThread("LocationServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        locationServiceHandler = new Handler(handlerThread.getLooper());

        HandlerThread messageHandlerThread = new HandlerThread("LocationServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        messageHandlerThread.start();
        messageServiceHandler = new Handler(messageHandlerThread.getLooper());

        locationService = this;
        context = this;
        startRuleEngine();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        // Batched delivery (max wait equals the interval) can hand over several fixes at once.
        // They are handled oldest first, so lastLocation ends on the newest. Notification 5 (no GPS
        // signal) is cleared before the rules run on each fix, so only a stale fix brings it back.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if(locationResult != null){
                    for (Location location: locationResult.getLocations()) {
                        Log.d("Location", "Latitude: " + location.getLatitude() + ", Longitude: " + location.getLongitude());
                        lastLocation = location;
                        NotificationUtil.cancelNotification(context, 5);
                        validateRules(location);
                        LocationPollingTask.saveLocation(context, location, EnumUtil.EventType.POSITION, null, 0, 0);
                    }
                }
            }
        };

    }

    /**
     * Each rule gets the application context, and all three fire together on every fix through
     * validateRules.
     */
    private void startRuleEngine(){
        rulesEngine = new DefaultRulesEngine();
        rules = new Rules();
        rules.register(new SpeedRule(getApplicationContext()));
        rules.register(new PositionRule(getApplicationContext()));
        rules.register(new TripRule(getApplicationContext()));
    }

    /**
     * Registers only when fine location is granted; otherwise the call does nothing. The same
     * callback is reused on every start, so a repeat start replaces the earlier request instead of
     * adding a second one. A null looper means callbacks are delivered on the calling thread's
     * looper.
     */
    private void requestLocationUpdates(LocationRequest request) {
        try {
            if ((ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationProviderClient.requestLocationUpdates(request, locationCallback, null);
            }
        }
        catch (SecurityException e)  {
            Log.e("LocationService", "Failed to request location updates: " + e.getMessage());
        }
    }

    /**
     * Returns null: the service can only be started, not bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(CLASS, "service starting");
        // A fresh request, used for both the settings check and the update request of this start.
        LocationRequest locationRequest = getLocationRequest();

        OnSuccessListener<LocationSettingsResponse> locationSettingsResponseOnSucessListener = locationSettingsResponse -> {
            requestLocationUpdates(locationRequest);

            // A local copy, so a concurrent setServiceStartedListener(null) cannot clear the field
            // between the null check and the call. It serves this start only, so a later start
            // (restart, boot, available) does not send that status again.
            ServiceStartedListener startedListener = serviceStartedListener;
            if (startedListener != null) {
                serviceStartedListener = null;
                startedListener.onStarted();
            }
        };

        // Only a resolvable failure, where changing device settings would satisfy the request,
        // posts notification 2. Other failures are ignored, and no updates are requested.
        OnFailureListener locationSettingsResponseOnFailureListener = e -> {
            if (e instanceof ResolvableApiException) setLocationServicesNotification(context);
        };

        locationServiceHandler.post(() -> {
            checkLocationSettings(locationRequest, locationSettingsResponseOnSucessListener, locationSettingsResponseOnFailureListener);
        });

        // startForeground runs on every start before the settings check has finished, using the
        // notification built from the stored driver status. START_STICKY asks the system to
        // recreate the service after it is killed.
        startForeground(NOTIFICATION_ID, setPositioningNotification(context));
        return START_STICKY;
    }

    private void checkLocationSettings(LocationRequest locationRequest, OnSuccessListener<LocationSettingsResponse> locationSettingsResponseOnSucessListener, OnFailureListener locationSettingsResponseOnFailureListener) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(locationSettingsResponseOnSucessListener);
        task.addOnFailureListener(locationSettingsResponseOnFailureListener);

    }

    /**
     * High accuracy, about every 2 minutes but not faster than once a minute, only after 10 m of
     * movement, with fixes batched for up to 2 minutes.
     */
    private LocationRequest getLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(MIN_TIME_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setSmallestDisplacement(MIN_DISTANCE_INTERVAL);
        locationRequest.setMaxWaitTime(MIN_TIME_INTERVAL);

        return locationRequest;
    }

    /**
     * A new Facts for each fix holds just that fix under the name location, so nothing carries
     * over between fixes.
     */
    private void validateRules(Location location) {
        Facts facts = new Facts();
        facts.put("location", location);
        this.rulesEngine.fire(rules, facts);
    }

    public void onLocationChanged(Location location) {

    }


    public void onDestroy() {
        // The restart broadcast is sent before teardown. Notifications 2 (location disabled) and 1
        // (positioning) are cleared, then updates stop and both background loopers quit.
        sendBroadcast(new Intent("com.lanberen.siga.RestartLocationService"));
        System.out.println("SERVICE SHUTDOWN");
        NotificationUtil.cancelNotification(getApplicationContext(), 2);
        NotificationUtil.cancelNotification(getApplicationContext(), NOTIFICATION_ID);
        // Stops further fixes from reaching the rules or storage.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        locationServiceHandler.getLooper().quitSafely();
        messageServiceHandler.getLooper().quitSafely();
    }


    public void onConnectionSuspended(int cause) {

    }

    /**
     * Posts the enable-location notification when neither fine nor coarse location is granted.
     */
    public void onConnected(@Nullable Bundle bundle) {
        if(ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            setLocationServicesNotification(context);
        }
    }

    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, a PendingIntent for this service is scheduled to start
        // it again about one second later. ELAPSED_REALTIME does not wake the device, so while it
        // sleeps the restart waits until it wakes.
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT means this PendingIntent can be sent only once;
        // FLAG_IMMUTABLE stops the sender from altering the intent.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);
    }

    /**
     * Runs on the message handler thread. With at least one location permission it reads the
     * provider's cached last location, which can be null when no fix is known, and saves it as a
     * MESSAGE event without calling sendLocations. OCCUPIED cancels the positioning notification
     * and stops the service; any other code rebuilds that notification from the stored driver
     * status.
     */
    public void sendMessage(int code) {
        Log.i("LOCATION SERVICE", "Send Message");
        messageServiceHandler.post(() -> {
            Log.i("LOCATION SERVICE", "Send Message: sending");
            if(ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                setLocationServicesNotification(context);
            }else{
                fusedLocationProviderClient.getLastLocation().addOnCompleteListener(locationTask -> {
                    LocationPollingTask.saveLocation(context, locationTask.getResult(), EnumUtil.EventType.MESSAGE, null, 0, 0);
                    if(code == Status.OCCUPIED){
                        // cancel Position notification
                        NotificationUtil.cancelNotification(context, NOTIFICATION_ID);
                        stopSelf();

                    }else{
                        setPositioningNotification(context);
                    }

                });
            }
        });
    }

    /**
     * Starts a new thread on each call. It needs both the GPS and the network provider on;
     * otherwise it posts notification 2 and returns without saving.
     */
    public void sendMessage(final Status status){

        Log.i("LOCATION SERVICE", "Send Message");
        Thread getCurrentLocationInfo = new Thread(){
            private Location location;

            public void run() {
                if (!locationServicesEnabled()) {
                    setLocationServicesNotification(context);
                    return;
                }

                // Polls lastLocation once a second until a fix exists, rechecking the providers
                // each time, so turning either one off ends the wait. There is no other limit, and
                // an interrupt is caught while the loop goes on. Copying the field into location
                // means the saved fix is the same one that ended the wait.
                while ((location = lastLocation) == null) {
                    Log.i("LOCATION SERVICE", "Send Message: Waiting for location");
                    if (!locationServicesEnabled()) {
                        setLocationServicesNotification(context);
                        return;
                    }
                    try {
                        Log.i("LOCATION SERVICE", "Send Message: Waiting for location");
                        Log.i("LOCATION SERVICE", Thread.currentThread().getName());
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.i("LOCATION SERVICE", "Send Message: sending");

                // Saves the fix as a MESSAGE event and then sends the stored locations. Unlike
                // sendMessage(int), this path calls sendLocations.
                LocationPollingTask.saveLocation(context, location, EnumUtil.EventType.MESSAGE, null, 0, 0);
                LocationPollingTask.sendLocations(context);
                if(status.getStatus() == Status.OCCUPIED){
                    // cancel Position notification
                    NotificationUtil.cancelNotification(context, NOTIFICATION_ID);
                    stopSelf();
                }else{
                    setPositioningNotification(context);
                }

            }
        };
        getCurrentLocationInfo.start();

    }

    public void cancelNotificationLocationDisable(){
        NotificationUtil.cancelNotification(context, 2);
    }

    /**
     * Builds the notification under NOTIFICATION_ID, with its text from the stored driver status.
     * startForeground uses the returned value; every other caller ignores it.
     */
    private Notification setPositioningNotification(Context context) {
        Status status = SharedPreferencesDS.getDriverStatus(context);
        String title = context.getResources().getString(R.string.app_name);
        String message = status.getStatusText(context);

        return NotificationUtil.setNotification(context, MainActivity.class, NOTIFICATION_ID, title, message,
                R.drawable.ic_notification_positioning, true, NotificationCompat.COLOR_DEFAULT, false);
    }

    /**
     * Uses id 2, which onDestroy and cancelNotificationLocationDisable cancel. Every caller
     * ignores the returned value.
     */
    private Notification setLocationServicesNotification(Context context) {
        String title = context.getResources().getString(R.string.app_name);
        String message = context.getResources().getString(R.string.dialog_activate_location_services_body);

        return NotificationUtil.setNotification(context, MainActivity.class, 2, title, message,
                R.drawable.ic_notification_siga, true, NotificationCompat.COLOR_DEFAULT, false);
    }

    // check if both the GPS and the network location providers are enabled
    private boolean locationServicesEnabled(){
        // Both providers must be on. For example, GPS on with network location off counts as
        // disabled, and sendMessage(Status) then gives up.
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

}
