/*
 * Covers the settings screen reached from the main drawer and the company association screen it
 * opens. Each test starts from a motorist logged in through Backend and stored locally with
 * SharedPreferencesDS. The checks compare the screens with both that local copy and the server
 * record from Backend.serverMotorist. setUp clears SigaRestApiV2's static retrofit by reflection
 * before every test, so the API client is rebuilt for the current application. The failure test
 * swaps the thread's uncaught-exception handler to show that refused calls end as a toast and not
 * as an uncaught error.
 */
package com.lanberen.siga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanberen.siga.Backend;
import com.lanberen.siga.Drawer;
import com.lanberen.siga.BuildConfig;
import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApiV2;
import com.lanberen.siga.api.UtilsApi;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Subscriber;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.activities.AssociateAccountActivity;
import com.lanberen.siga.ui.activities.AutomaticPositioningActivity;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.ui.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * J25 (drawer 8 opens the settings) and J26 (associate with a company from the settings).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The Robolectric application of the current test, used as the context for preferences and API
     * calls.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // SigaRestApiV2 keeps the Retrofit (and an older test's context) for the whole JVM.
        Field retrofit = SigaRestApiV2.class.getDeclaredField("retrofit");
        // setAccessible lets reflection write the field whatever its declared access; with a
        // static field, the null instance argument is ignored.
        retrofit.setAccessible(true);
        retrofit.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void drawerOpensSettingsWithTheMotoristsCompanies() {
        // The motorist is stored with one subscriber before MainActivity is built, so the settings
        // list has a row to show.
        subscribedMotorist();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops any activity MainActivity started during setup, so the next one read is the one
        // the drawer starts.
        shadowOf(main).clearNextStartedActivities();
        // Drawer entry 8 must start SettingsActivity.
        Drawer.choose(main, 8);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // The version comes from BuildConfig; the other texts follow from the data Backend serves
        // for this motorist.
        assertEquals(BuildConfig.VERSION_NAME, text(settings, R.id.version_number));
        assertTrue(text(settings, R.id.terms_version).startsWith("v22 - "));
        assertEquals("80 km/h", text(settings, R.id.max_speed_textView));
        assertEquals("0800 000 0000", text(settings, R.id.emergency_phone));
        assertEquals(app.getString(R.string.settings_positioning_automatic_status_disabled),
                text(settings, R.id.automatic_positioning_status));
        // Row 0 shows the company requested in subscribedMotorist.
        assertEquals("Aurora Freight", rowText(settings.findViewById(R.id.rv_subscriber), 0));

        // Tapping automatic positioning must start AutomaticPositioningActivity.
        settings.findViewById(R.id.automatic_positioning).performClick();
        assertEquals(AutomaticPositioningActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        SharedPreferencesDS.setEmergencyPhone(app, "+15551234567");
        // A new instance built from the same intent reads preferences again at setup; the stored
        // +15551234567 is shown split into +1, 555, 123 and 4567 with hyphens.
        settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertEquals("+1-555-123-4567", text(settings, R.id.emergency_phone));
    }

    @Test
    public void settingsOpenWithNoMotoristStored() {
        // With nothing stored, the screen still opens: the terms version is GONE and the company
        // list is empty.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.terms_version).getVisibility());
        assertEquals(0, ((RecyclerView) settings.findViewById(R.id.rv_subscriber)).getAdapter().getItemCount());
    }

    @Test
    public void associatingReplacesTheCompanyAndSettingsShowsIt() {
        Motorist motorist = subscribedMotorist();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView companies = settings.findViewById(R.id.rv_subscriber);
        // The row click starts AssociateAccountActivity for result; the IntentForResult is kept so
        // its result can be delivered by hand below.
        companies.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AssociateAccountActivity.class.getName(), started.intent.getComponent().getClassName());

        // search types the text without submitting and returns once rows are listed.
        AssociateAccountActivity associate = search(started.intent, "cargo");
        RecyclerView accounts = associate.findViewById(R.id.rvAccounts);
        assertEquals("Delta Cargo Express", rowText(accounts, 0));
        accounts.getChildAt(0).performClick();
        View save = associate.findViewById(R.id.btSave);
        // The save button is expected to be visible once a row has been picked.
        assertTrue(save.isShown());
        save.performClick();
        // The save talks to the server off the main thread; the screen finishing marks its end.
        Backend.await(associate::isFinishing);

        // The screen returns 200, not RESULT_OK, and settings receives that same code below.
        assertEquals(200, shadowOf(associate).getResultCode());
        List<Subscriber> subscribers = SharedPreferencesDS.getMotorist(app).getSubscribers();
        // The association replaces the old company rather than adding one: exactly one subscriber,
        // locally and on the server.
        assertEquals(1, subscribers.size());
        assertEquals("Delta Cargo Express", subscribers.get(0).getName());
        JsonObject stored = Backend.serverMotorist(motorist);
        assertEquals(1, stored.getAsJsonArray("subscribers").size());
        assertEquals("Delta Cargo Express", stored.getAsJsonArray("subscribers").get(0).getAsJsonObject().get("name").getAsString());

        // Robolectric does not carry a result between separately built activities, so it is passed
        // in by hand, and idle lets the list refresh run.
        shadowOf(settings).receiveResult(started.intent, 200, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, companies.getAdapter().getItemCount());
        assertEquals("Delta Cargo Express", rowText(companies, 0));
    }

    @Test
    public void failuresShowTheErrorAndStoreNothing() {
        // A fresh motorist whose server record has no subscribers, as asserted later.
        Motorist motorist = Backend.loggedInMotorist(app);
        // A company the server does not know: its unsubscription is refused (404).
        Subscriber gone = new Subscriber();
        gone.setId(UUID.randomUUID());
        gone.setName("Closed Company");
        Motorist local = SharedPreferencesDS.getMotorist(app);
        // The local copy now holds only the unknown company, so local and server disagree on
        // purpose.
        local.setSubscribers(Collections.singletonList(gone));
        SharedPreferencesDS.setMotorist(local, app);
        // What reaches the main thread's handler would end the app on a device.
        List<Throwable> crashes = new ArrayList<>();
        // The previous handler is restored in finally, so later code on this thread keeps its
        // usual handling.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // Errors that escape to the thread are collected and must be none at the end.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            AssociateAccountActivity associate = search(new Intent(app, AssociateAccountActivity.class), "aurora");
            ((RecyclerView) associate.findViewById(R.id.rvAccounts)).getChildAt(0).performClick();
            associate.findViewById(R.id.btSave).performClick();
            // The unknown company's removal fails, and the save must end in this toast.
            String error = app.getString(R.string.dialog_unknown_error_message);
            Backend.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));

            // After the failure the screen stays open, no dialog is left showing, the local copy
            // is unchanged and the server still has no subscribers.
            assertFalse(associate.isFinishing());
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog.isShowing());
            }
            assertEquals("Closed Company", SharedPreferencesDS.getMotorist(app).getSubscribers().get(0).getName());
            assertEquals(0, Backend.serverMotorist(motorist).getAsJsonArray("subscribers").size());

            // A search the server refuses (session gone) closes the screen with the message.
            ShadowToast.reset();
            // With this token the server refuses the search, and the screen must close with the
            // same message.
            SharedPreferencesDS.setToken(app, "expired");
            ((SearchView) associate.findViewById(R.id.svAccounts)).setQuery("blue", false);
            Backend.await(associate::isFinishing);
            assertEquals(error, ShadowToast.getTextOfLatestToast());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
    }

    /**
     * A logged-in motorist subscribed to Aurora Freight on the server, stored as the app stores it
     * after a save.
     */
    private Motorist subscribedMotorist() {
        // Logs a motorist in, asks the server to subscribe it to the company with this number,
        // then copies the returned subscribers into the local motorist; blockingFirst waits on the
        // test thread for the first response.
        Motorist motorist = Backend.loggedInMotorist(app);
        Motorist local = SharedPreferencesDS.getMotorist(app);
        local.setSubscribers(UtilsApi.getAssociateAccountApiService(app)
                .requestCompanySubscription("11222333000181", UserService.getToken(app)).blockingFirst().getSubscribers());
        SharedPreferencesDS.setMotorist(local, app);
        return motorist;
    }

    /**
     * The association screen with the text typed into its search box, once the results are listed.
     */
    private AssociateAccountActivity search(Intent intent, String text) {
        AssociateAccountActivity associate = Robolectric.buildActivity(AssociateAccountActivity.class, intent).setup().get();
        ((SearchView) associate.findViewById(R.id.svAccounts)).setQuery(text, false);
        RecyclerView accounts = associate.findViewById(R.id.rvAccounts);
        // Results arrive asynchronously; returns once the list has laid out at least one row.
        Backend.await(() -> accounts.getChildCount() > 0);
        return associate;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(RecyclerView list, int position) {
        // getChildAt counts laid-out child views, not adapter positions; the tests only ask for
        // position 0.
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.tvCompanyName)).getText().toString();
    }
}
