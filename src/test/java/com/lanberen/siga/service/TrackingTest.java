/*
 * Drives the app under Robolectric through status changes, tracking and upload, driving-rule
 * alerts, the emergency button, automatic positioning schedules and remote commands, then checks
 * what the backend server from Backend received. setUp logs a motorist in, grants location, call
 * and notification permissions, enables the network provider and posts an 80% battery level. Most
 * tests start the LocationService the app queued through startedService and feed it locations with
 * fix; the rule tests call rules directly through fire. Uploads are read back through events,
 * awaitMessage and violations, which poll because uploads run on io threads.
 */
package com.lanberen.siga.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanberen.siga.Backend;
import com.lanberen.siga.Drawer;
import com.lanberen.siga.R;
import com.lanberen.siga.api.LocationApiService;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.api.SigaRestApiV2;
import com.lanberen.siga.api.UtilsApi;
import com.lanberen.siga.model.LocationEvent;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.model.Violation;
import com.lanberen.siga.persistance.dao.LocationEventDao;
import com.lanberen.siga.persistance.dao.ViolationDao;
import com.lanberen.siga.persistance.datasource.LocationEventDataSource;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.rules.PositionRule;
import com.lanberen.siga.rules.SpeedRule;
import com.lanberen.siga.rules.TripRule;
import com.lanberen.siga.task.LocationPollingTask;
import com.lanberen.siga.task.ViolationTask;
import com.lanberen.siga.ui.activities.AutomaticPositioningActivity;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.ui.activities.SettingsActivity;
import com.lanberen.siga.util.EnumUtil;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Status, tracking and upload, rule alerts, emergency, automatic positioning and remote commands
 * (J12-J15, J27, J28), with fixes given through LocationManager and uploads to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private Application app;
    private Motorist motorist;
    private LocationManager locationManager;
    /**
     * Null until startedService first builds a service; later starts reuse this controller through
     * withIntent, so tests set it back to null after destroy to get a fresh instance.
     */
    private ServiceController<LocationService> service;
    /**
     * Raised by 0.001 degrees in location() before each reading, so successive locations lie about
     * 110 m apart; the emergency test reads it back as the last location's latitude.
     */
    private double latitude = -23.55;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with a token, a stored motorist and the logged-in flag, as after a
        // real login.
        motorist = Backend.loggedInMotorist(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS);
        locationManager = app.getSystemService(LocationManager.class);
        // Only the network provider is enabled here; startedService later waits for the service's
        // GPS_PROVIDER request.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Sticky, so any later registration for ACTION_BATTERY_CHANGED gets this intent at once:
        // level 80 of scale 100 reads as 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void mainActivityStartsTrackingAndEachFixIsUploaded() {
        // Background location refused: the screen stays usable and foreground tracking runs.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The last request must name background location alone; denying it next acts as a user
        // refusing that dialog.
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), List.of(asked.requestedPermissions));
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutDefault).getVisibility());
        LocationService tracking = startedService();
        // Foreground notification id 1 shows the service was promoted to the foreground even
        // without background location.
        assertEquals(1, shadowOf(tracking).getLastForegroundNotificationId());

        fix(0, System.currentTimeMillis());
        fix(0, System.currentTimeMillis());
        Backend.await(() -> events("position").size() == 2);
        // terminalId of an uploaded event carries the motorist's CPF (documentId).
        assertEquals(motorist.getDocumentId(), events("position").get(0).get("terminalId").getAsString());

        // Destroyed while the status asks for tracking: the restart receiver starts it again.
        service.destroy();
        shadowOf(getMainLooper()).idle();
        // getNextStartedService pops the queue; startedService already took the first start, so
        // this one must come from the restart after destroy.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After a boot while occupied it stays off.
        SharedPreferencesDS.setDriverStatus(app, new Status(Status.OCCUPIED, false));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        // With OCCUPIED stored, the boot broadcast must queue no start, so the queue is empty and
        // returns null.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void statusBadgeStoresAndSendsTheStatusAndTripSteps() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startedService();
        fix(0, System.currentTimeMillis());
        TextView badge = main.findViewById(R.id.toolbar_status_text);

        // Not known as running: the choice starts the service, which sends it once up.
        chooseStatus(main, 1);
        startedService();
        awaitMessage(Status.OCCUPIED);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Occupied", badge.getText().toString());
        // The controller is dropped so the start queued by row 0 (available) builds a new service
        // instance.
        service.destroy();
        service = null;
        chooseStatus(main, 0);
        startedService();

        // Running: sent at once; the start for available sent no stale occupied.
        setRunning(true);
        chooseStatus(main, 2);
        awaitMessage(Status.IN_SERVICE);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("In service", badge.getText().toString());

        // Opening the badge while in service offers trip steps; goingOrigin sends GOING_TO_ORIGIN
        // and stores it as the trip status, separately from the driver status.
        main.findViewById(R.id.toolbar_status_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.goingOrigin).performClick();
        awaitMessage(Status.GOING_TO_ORIGIN);
        assertEquals(Status.GOING_TO_ORIGIN, SharedPreferencesDS.getTripStatus(app).getStatus());
    }

    @Test
    public void drivingRulesAlertAndUploadViolations() {
        Robolectric.buildActivity(MainActivity.class).setup();
        startedService();
        long now = System.currentTimeMillis();

        // 90 km/h over the default 80, on a fix 31 minutes old.
        fix(25, now - 31 * 60_000);
        // Violations are matched by ruleCode; each expected code also has a notification posted
        // under the same id.
        Backend.await(() -> violations().containsAll(List.of("3", "5")));
        assertNotNull(notification(3));
        assertNotNull(notification(5));

        // Still over the limit, and moving since the first fix.
        fix(25, now);
        // violations() is sorted, so equals requires exactly codes 3 to 6; the second position
        // event comes from this location 31 minutes after the first.
        Backend.await(() -> violations().equals(List.of("3", "4", "5", "6")) && events("position").size() == 2);
        assertNotNull(notification(4));
        assertNotNull(notification(6));
        // The trip rule's title is the last text spoken, so its alert speaks after the others on
        // this location.
        assertEquals(app.getString(R.string.title_notification_trip_exceed_hours_service_rule),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void speedRuleAlertsAboveTheMaximumAndAgainAfter30Seconds() throws Exception {
        SharedPreferencesDS.setMaxSpeedAllowed(app, 60);
        Rules rules = new Rules(new SpeedRule(app));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        long start = System.currentTimeMillis();

        // 16.7 m/s is about 60.1 km/h and must raise no alert under a 60 km/h maximum; 17 m/s is
        // 61.2 km/h and must.
        fire(rules, 16.7f, start);
        assertNull(notification(3));
        fire(rules, 17f, start);
        assertNotNull(notification(3));
        assertEquals(app.getString(R.string.title_notification_speed_rule), shadowOf(speech).getLastSpokenText());

        // Still over the limit: nothing new within 30 s of the alert, the second alert after.
        fire(rules, 17f, start + 10_000);
        assertNull(notification(4));
        fire(rules, 17f, start + 31_000);
        assertNotNull(notification(4));
        // Both the first alert and the repeat are uploaded, as codes 3 and 4.
        Backend.await(() -> violations().equals(List.of("3", "4")));

        // Back to 10 m/s (36 km/h): both speed notifications are cancelled.
        fire(rules, 10f, start + 40_000);
        assertNull(notification(3));
        assertNull(notification(4));
    }

    @Test
    public void positionAndTripRulesStayQuietWithinTheirLimits() throws Exception {
        Rules rules = new Rules(new PositionRule(app), new TripRule(app));
        long now = System.currentTimeMillis();

        // A stopped fix 29 minutes old, then 100 s of moving at 36 km/h.
        fire(rules, 0, now - 29 * 60_000);
        fire(rules, 10f, now - 100_000);
        fire(rules, 10f, now);
        assertNull(notification(5));
        assertNull(notification(6));
    }

    @Test
    public void tripRuleKeepsCountingThroughAShortStop() throws Exception {
        TripRule trip = new TripRule(app);
        // Reflection sets the private standby_interval of this instance to 2000.0; set passes a
        // Double, so the field's type must accept it or this throws.
        Field standby = TripRule.class.getDeclaredField("standby_interval");
        standby.setAccessible(true);
        standby.set(trip, 2000.0);
        Rules rules = new Rules(trip);
        long now = System.currentTimeMillis();

        // Moving for 118 s, slow for a moment, then slow again 3 s later (past the 2 s allowed):
        // the count goes on and passes 2 minutes.
        fire(rules, 10f, now - 118_000);
        fire(rules, 0, now);
        fire(rules, 10f, now);
        // Real time passes alongside the 3 s the location times advance, for any part of the rule
        // that reads the clock.
        Thread.sleep(3000);
        fire(rules, 0, now + 3000);
        fire(rules, 10f, now + 3000);
        // 118 s before now plus the 3 s after makes 121 s of counted movement, past 2 minutes, so
        // the trip alert is posted.
        assertNotNull(notification(6));
    }

    @Test
    public void emergencyButtonSendsStatus22AndAsksForTheCall() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startedService();
        fix(0, System.currentTimeMillis());

        // Entry 1, after the header at 0, opens the screen holding emergency_button.
        Drawer.choose(main, 1);
        main.findViewById(R.id.emergency_button).performClick();

        JsonObject event = awaitMessage(Status.IN_EMERGENCY);
        // The event carries the latest location's latitude, which the field holds after location()
        // raised it.
        assertEquals(latitude, event.get("latitude").getAsDouble(), 1e-9);
        // ACTION_CALL needs CALL_PHONE, granted in setUp.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("In emergency", ((TextView) main.findViewById(R.id.toolbar_status_text)).getText().toString());
    }

    @Test
    public void automaticPositioningScheduleStartsAndStopsTracking() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.automatic_positioning).performClick();
        // The settings button started an activity; its intent builds the schedule screen.
        AutomaticPositioningActivity schedule = Robolectric.buildActivity(AutomaticPositioningActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((android.widget.Switch) schedule.findViewById(R.id.by_period)).setChecked(true);
        setTime(schedule, R.id.period_start, 8);
        setTime(schedule, R.id.period_stop, 17);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Day buttons carry their Calendar.DAY_OF_WEEK number as tag, so today's is found by
        // String.valueOf(today).
        schedule.findViewById(R.id.parent_view).findViewWithTag(String.valueOf(today)).performClick();
        schedule.findViewById(R.id.status_in_service).performClick();
        schedule.findViewById(R.id.save_button).performClick();

        assertEquals(List.of(today), SharedPreferencesDS.getDaysRepeatPeriodAutomaticPositioning(app));
        assertEquals(Status.IN_SERVICE, SharedPreferencesDS.getStatusAutomaticPositioning(app).getStatus());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Two alarms: index 0 starts tracking at the stored start time and repeats daily; index 1
        // stops it.
        assertEquals(2, alarms.size());
        assertEquals(SharedPreferencesDS.getStartPeriodAutomaticPositioning(app), alarms.get(0).getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());

        // Firing the start alarm's PendingIntent must queue a LocationService start, which then
        // sends IN_SERVICE.
        send(alarms.get(0));
        startedService();
        fix(0, System.currentTimeMillis());
        awaitMessage(Status.IN_SERVICE);

        // The service is reported running, so the stop alarm stops it and OCCUPIED is sent.
        setRunning(true);
        send(alarms.get(1));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        awaitMessage(Status.OCCUPIED);
    }

    @Test
    public void automaticPositioningSavesOnlyAStopAfterTheStart() {
        AutomaticPositioningActivity schedule = Robolectric.buildActivity(AutomaticPositioningActivity.class).setup().get();
        ((android.widget.Switch) schedule.findViewById(R.id.by_period)).setChecked(true);
        schedule.findViewById(R.id.button_monday).performClick();
        schedule.findViewById(R.id.status_available).performClick();
        View save = schedule.findViewById(R.id.save_button);
        // Save enables only when the stop is set after the start and lies later: stop 17 then
        // start 8 leaves it off until the stop is set again, and start 18 past stop 17 turns it
        // off.
        setTime(schedule, R.id.period_stop, 17);
        setTime(schedule, R.id.period_start, 8);
        assertFalse(save.isEnabled());
        setTime(schedule, R.id.period_stop, 17);
        assertTrue(save.isEnabled());
        setTime(schedule, R.id.period_start, 18);
        assertFalse(save.isEnabled());
    }

    @Test
    public void remoteCommandsAreAppliedAndAcknowledged() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        startedService();
        fix(0, System.currentTimeMillis());
        // Commands live under the motorist's CPF; each is a Firestore document the app listens to.
        CollectionReference commands = FirebaseFirestore.getInstance().collection("motorists/" + motorist.getDocumentId() + "/commands");

        // locationsStatusServiceCommand with value "3" must store IN_SERVICE and queue a service
        // start.
        commands.document("c1").set(Map.of("commandId", "c1", "command", "locationsStatusServiceCommand", "value", "3", "createdAt", 1L));
        shadowOf(getMainLooper()).idle();
        startedService();
        awaitMessage(Status.IN_SERVICE);
        assertEquals(Status.IN_SERVICE, SharedPreferencesDS.getDriverStatus(app).getStatus());
        // The app acknowledges a command by writing receiveAt into its document.
        assertTrue(((Number) commands.document("c1").get().getResult().getData().get("receiveAt")).longValue() > 0);

        // Clears SigaRestApiV2's static retrofit so the next getClient builds for the base URL it
        // is given; it is cleared again in finally so later tests do not keep the unreachable URL.
        Field retrofit = SigaRestApiV2.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, null);
        // The subscription request gives the server a company for this motorist; after c2 the
        // stored motorist lists it.
        UtilsApi.getAssociateAccountApiService(app).requestCompanySubscription("11222333000181", SharedPreferencesDS.getToken(app)).blockingFirst();
        commands.document("c2").set(Map.of("commandId", "c2", "command", "companySubscriptionUpdateCommand", "createdAt", 2L));
        Backend.await(() -> commands.document("c2").get().getResult().getData().containsKey("receiveAt"));
        assertEquals("Aurora Freight", SharedPreferencesDS.getMotorist(app).getSubscribers().get(0).getName());

        // The server unreachable: no unhandled error, and the command runs again on the next attach.
        List<Throwable> errors = new ArrayList<>();
        // Rx errors are collected instead of thrown, and io work runs on the calling thread, so
        // the failing call completes inside the idle below.
        RxJavaPlugins.setErrorHandler(errors::add);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        retrofit.set(null, null);
        // Loopback port 1, where no connection is expected to succeed.
        SigaRestApiV2.getClient(app, "http://127.0.0.1:1");
        try {
            commands.document("c3").set(Map.of("commandId", "c3", "command", "companySubscriptionUpdateCommand", "createdAt", 3L));
            shadowOf(getMainLooper()).idle();
        } finally {
            // Reset in finally so the handlers do not leak into other tests when an assertion
            // fails.
            RxJavaPlugins.reset();
            retrofit.set(null, null);
        }
        assertEquals(List.of(), errors);
        assertFalse(commands.document("c3").get().getResult().getData().containsKey("receiveAt"));
        // A new MainActivity attaches the command listener again, and c3 is then handled and
        // acknowledged.
        Robolectric.buildActivity(MainActivity.class).setup();
        Backend.await(() -> commands.document("c3").get().getResult().getData().containsKey("receiveAt"));
    }

    @Test
    public void eventsStayStoredWhileOfflineOrWhenTheServerIsUnreachable() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        startedService();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept to restore connectivity after the offline step.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network: the location is stored locally rather than uploaded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fix(0, System.currentTimeMillis());
        assertEquals(1, storedEvents());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        Field url = SigaRestApi.class.getDeclaredField("url");
        url.setAccessible(true);
        String serverUrl = (String) url.get(null);
        // SigaRestApi's static url points at an unreachable port; restored in finally.
        url.set(null, "http://127.0.0.1:1");
        try {
            fix(0, System.currentTimeMillis());
            Backend.await(() -> storedEvents() == 2);
        } finally {
            url.set(null, serverUrl);
        }
        fix(0, System.currentTimeMillis());
        // With the url restored, the next upload also sends the two stored events: 3 positions on
        // the server and none left stored.
        Backend.await(() -> events("position").size() == 3);
        assertEquals(0, storedEvents());

        // An upload answered 401 still fails after the session refresh, so its event stays too.
        SharedPreferencesDS.setToken(app, "stale");
        fix(0, System.currentTimeMillis());
        // The 401 upload keeps its event; the next location sends it and its own, bringing
        // positions from 3 to 5.
        Backend.await(() -> storedEvents() == 1);
        fix(0, System.currentTimeMillis());
        Backend.await(() -> events("position").size() == 5);
    }

    @Test
    public void keptEventsAndViolationsKeepTheirTripAndValue() {
        // An event of a trip, kept in the buffer, goes out through the generated location service.
        LocationEvent event = LocationPollingTask.setLocationEvent(app, location(0, System.currentTimeMillis()), EnumUtil.EventType.POSITION, null, 0, 0);
        event.setTripId(UUID.randomUUID());
        LocationEventDao.saveLocation(app, event);
        // clearUnsentLocationBuffer hands the buffered events to the generated LocationApiService;
        // blockingAwait waits for the upload to finish.
        SigaRestApiV2.getClient(app, UtilsApi.getBaseUrl()).create(LocationApiService.class)
                .sendLocations(SharedPreferencesDS.getToken(app), LocationEventDao.clearUnsentLocationBuffer(app)).blockingAwait();
        assertEquals(event.getTripId().toString(), events("position").get(0).get("tripId").getAsString());

        // A violation kept while offline reads back with its own value, not its rule's.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Gson's fromJson reads leniently, so the single-quoted JSON parses; value 95 and
        // ruleValue 80 differ so a mix-up shows.
        Violation violation = new Gson().fromJson("{'userId':'" + motorist.getId() + "','value':95,'ruleValue':80,'latitude':0,'longitude':0,'altitude':0,"
                + "'accuracy':0,'bearing':0,'speed':0,'time':0,'timeElapsed':0,'driverStatusId':0,'tripStatusId':0}", Violation.class);
        ViolationTask.sendViolation(app, violation);
        assertEquals(Long.valueOf(95), ViolationDao.clearUnsentViolationBuffer(app).get(0).getValue());
    }

    /** Creates (or starts again) the LocationService the app started; waits for its GPS request. */
    private LocationService startedService() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        // First call builds and creates the service; later calls deliver the new start intent to
        // the same controller.
        service = service == null ? Robolectric.buildService(LocationService.class, start).create() : service.withIntent(start);
        // Flags 0 and start id 1 for each start.
        service.startCommand(0, 1);
        // Returns once the service has registered a GPS request, so locations sent afterwards
        // reach it.
        Backend.await(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        return service.get();
    }

    /** A GPS fix at speed (m/s) taken at time, 61 s and 110 m after the last (the request's minimum). */
    private void fix(float speed, long time) {
        // The looper clock moves 61 s, also running any delayed tasks that fall due in that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(locationManager).simulateLocation(location(speed, time));
        // Runs the callbacks the delivered location posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /** Fires the rules on a fix in the engine's order, as LocationService does; a throwing action fails the test. */
    private void fire(Rules rules, float speed, long time) throws Exception {
        Facts facts = new Facts();
        facts.put("location", location(speed, time));
        // Rules iterates in the engine's order, and each execute runs right after its own
        // evaluate.
        for (org.jeasy.rules.api.Rule rule : rules) {
            if (rule.evaluate(facts)) rule.execute(facts);
        }
    }

    private Location location(float speed, long time) {
        latitude += 0.001;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-46.63);
        location.setSpeed(speed);
        location.setTime(time);
        // Elapsed realtime is always now, while time carries the test's value, so old locations
        // differ only in getTime.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void setRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, LocationService.class);
        // Feeds ActivityManager.getRunningServices, an empty list when not running.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running ? List.of(info) : List.of());
    }

    private void chooseStatus(MainActivity main, int row) {
        main.findViewById(R.id.toolbar_status_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        shadowOf(getMainLooper()).idle();
    }

    private void setTime(AutomaticPositioningActivity schedule, int button, int hour) {
        schedule.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets hour:00; the positive button confirms it and the idle lets the screen react.
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void send(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Fires the alarm's PendingIntent as the alarm manager would, then runs what it posted.
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
    }

    private List<JsonObject> events(String type) {
        // All events the server holds for this motorist, of one type, in server order.
        return Backend.server().locations(motorist.getId().toString()).stream()
                .filter(e -> e.get("type").getAsString().equals(type)).collect(Collectors.toList());
    }

    /** The uploaded MESSAGE event with this driver status, once it has arrived. */
    private JsonObject awaitMessage(int driverStatus) {
        Backend.await(() -> events("message").stream().anyMatch(e -> e.get("driverStatusId").getAsInt() == driverStatus));
        // After the await, findFirst always finds a match, so get cannot fail.
        return events("message").stream().filter(e -> e.get("driverStatusId").getAsInt() == driverStatus).findFirst().get();
    }

    private List<String> violations() {
        // Sorted codes make comparisons independent of upload order.
        return events("violation").stream().map(e -> e.get("ruleCode").getAsString()).sorted().collect(Collectors.toList());
    }

    private android.app.Notification notification(int id) {
        // Null when nothing is posted under this id, or it was cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private int storedEvents() {
        LocationEventDataSource dataSource = new LocationEventDataSource(app);
        dataSource.open();
        // Counts events held in the local store; an upload that succeeds leaves this at 0.
        int count = dataSource.getAllLocations().size();
        dataSource.close();
        return count;
    }
}
