/*
 * Checks login, terms, privacy page, password recovery, logout and session refresh by driving
 * LoginActivity, PasswordActivity, SettingsActivity and MainActivity against Backend.server(). The
 * type helper fills the login form and clicks. awaitStarted and awaitSnack poll through
 * Backend.await until a started intent or a given snackbar text appears. sessionStatus asks the
 * server directly whether a token's session still lasts. Assertions then read SharedPreferencesDS
 * and the local data sources. Tests that change the server's minimum app version reset it to 0 in
 * a finally block, so the setting does not reach later tests.
 */
package com.lanberen.siga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.lanberen.siga.Backend;
import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.App;
import com.lanberen.siga.model.Battery;
import com.lanberen.siga.model.Credentials;
import com.lanberen.siga.model.Message;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Position;
import com.lanberen.siga.model.Record;
import com.lanberen.siga.model.Terms;
import com.lanberen.siga.persistance.datasource.MessagesDataSource;
import com.lanberen.siga.persistance.datasource.PositionDataSource;
import com.lanberen.siga.persistance.datasource.RecordDataSource;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.LocationService;
import com.lanberen.siga.service.RecordService;
import com.lanberen.siga.task.LocationPollingTask;
import com.lanberen.siga.ui.activities.LoginActivity;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.ui.activities.PasswordActivity;
import com.lanberen.siga.ui.activities.SettingsActivity;
import com.lanberen.siga.util.EnumUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * Log in (J2), terms (J4), privacy page (J5), password recovery (J7), log out (J8) and session
 * refresh (J9), from the login screen against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void loginStoresTheSessionAndOpensTheProfile() {
        Motorist motorist = Backend.registeredMotorist(context);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The disclosure is not accepted beforehand here, so clicking login shows it first.
        type(login, motorist.getEmail(), Backend.PASSWORD);
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.permission_disclosure_message), shadowOf(disclosure).getMessage().toString());
        disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The intent LoginActivity started after login is consumed and used to build MainActivity
        // below.
        Intent main = awaitStarted(login);
        assertTrue(SharedPreferencesDS.isLoggedIn(context));
        assertFalse(SharedPreferencesDS.getToken(context).isEmpty());
        assertEquals(motorist.getId(), SharedPreferencesDS.getMotorist(context).getId());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The profile text shows the name the registered motorist has on the server.
        assertEquals("Ana Silva", ((TextView) activity.findViewById(R.id.profile_text)).getText().toString());
    }

    @Test
    public void loginFailuresEachGiveTheirMessage() {
        Motorist motorist = Backend.registeredMotorist(context);
        SharedPreferencesDS.setPermissionDisclosureAccepted(context);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty user and a blank password each put their own error on their field.
        type(login, "", " ");
        assertEquals(login.getString(R.string.valid_error_username), ((EditText) login.findViewById(R.id.login_user_editText)).getError());
        assertEquals(login.getString(R.string.valid_error_password), ((EditText) login.findViewById(R.id.login_password_editText)).getError());

        type(login, motorist.getEmail(), "wrong-password");
        awaitSnack(login, R.string.dialog_invalid_credentials_message);
        // A minimum version of 56 makes the server refuse this app's version, which brings up the
        // version message.
        Backend.server().setMinAppVersion(56);
        try {
            type(login, motorist.getEmail(), Backend.PASSWORD);
            awaitSnack(login, R.string.dialog_invalid_app_version_message);
        } finally {
            Backend.server().setMinAppVersion(0);
        }
        // With no active network, the login answers with the connectivity message.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        type(login, motorist.getEmail(), Backend.PASSWORD);
        awaitSnack(login, R.string.dialog_connectivity_message);
        assertFalse(SharedPreferencesDS.isLoggedIn(context));
    }

    @Test
    public void outdatedTermsAreSentAndShownInSettings() {
        Motorist motorist = registerWithOldTerms();
        SharedPreferencesDS.setPermissionDisclosureAccepted(context);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, motorist.getEmail(), Backend.PASSWORD);
        // Waits until the latest dialog is the terms dialog, found by its next_button.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.next_button) != null);
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.checkbox_accept_use_terms)).setChecked(true);
        terms.findViewById(R.id.next_button).performClick();

        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        // The motorist's JSON on the server is found by id. The last entry of its app.terms array
        // must be version 22.
        JsonArray sent = Backend.server().motorists().stream().filter(m -> m.get("id").getAsString().equals(motorist.getId().toString()))
                .findFirst().get().getAsJsonObject("app").getAsJsonArray("terms");
        assertEquals(22, sent.get(sent.size() - 1).getAsJsonObject().get("version").getAsInt());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings line reads "v22 - " followed by a time and date, as in "v22 - 14:05
        // 03/07/2024" would match.
        assertTrue(((TextView) settings.findViewById(R.id.terms_version)).getText().toString()
                .matches("v22 - \\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}"));

        // A session refresh logs in with the app data stored after the terms step.
        SharedPreferencesDS.setToken(context, "stale");
        // The upload with the stale token is answered 401, which makes the app log in again and
        // store a new token.
        uploadLocation();
        Backend.await(() -> !SharedPreferencesDS.getToken(context).equals("stale"));
        // The refreshed token is accepted by the server.
        assertEquals(200, sessionStatus(SharedPreferencesDS.getToken(context)));
    }

    @Test
    public void termsOpenWhenTheScreenIsRecreatedCloseWithIt() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // register_textView opens the terms dialog fragment. After recreation, no fragment tagged
        // DIALOG_FRAGMENT may remain.
        controller.get().findViewById(R.id.register_textView).performClick();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("DIALOG_FRAGMENT"));
    }

    @Test
    public void termsAreOldWhenNoneOrAnOlderVersionWasAccepted() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Motorist motorist = new Motorist();
        motorist.setApp(new App());
        // No accepted terms count as old.
        assertTrue(login.userTermsIsOld(motorist));
        Terms terms = new Terms();
        terms.setVersion(21);
        // The same Terms object is changed after it is added: version 21 is old and version 22 is
        // current.
        motorist.getApp().addTerms(terms);
        assertTrue(login.userTermsIsOld(motorist));
        terms.setVersion(22);
        assertFalse(login.userTermsIsOld(motorist));
    }

    @Test
    public void privacyLinksLoadThePage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.privacy).performClick();
        // The privacy link opens a dialog whose WebView loads a URL ending in /privacy.html.
        assertTrue(loadedUrl().endsWith("/privacy.html"));

        Motorist motorist = new Motorist();
        motorist.setApp(new App());
        // SettingsActivity is given a stored motorist with an App before it is built.
        SharedPreferencesDS.setMotorist(motorist, context);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.privacy).performClick();
        assertTrue(loadedUrl().endsWith("/privacy.html"));
    }

    @Test
    public void passwordRecoveryAnswersEachCase() {
        Motorist motorist = Backend.registeredMotorist(context);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.password_text).performClick();
        // The recovery screen's intent is kept so it can be built twice.
        Intent recovery = shadowOf(login).getNextStartedActivity();
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, recovery).setup().get();
        EditText identity = password.findViewById(R.id.email_documentId_editText);
        identity.setText("nobody@example.com");
        password.findViewById(R.id.recovery_password_email_button).performClick();
        // An identity the server does not know gets the user error.
        awaitSnack(password, R.string.reset_password_error_user);

        identity.setText(motorist.getEmail());
        password.findViewById(R.id.recovery_password_email_button).performClick();
        // A successful email request starts LoginActivity, which shows the success snackbar.
        LoginActivity back = Robolectric.buildActivity(LoginActivity.class, awaitStarted(password)).setup().get();
        awaitSnack(back, R.string.reset_password_success);
        // The server recorded the request with reply channel EMAIL.
        assertEquals("EMAIL", Backend.server().recoveryRequests().stream().filter(r -> r.get("userIdentity").getAsString()
                .equals(motorist.getEmail())).findFirst().get().get("replyChannel").getAsString());

        password = Robolectric.buildActivity(PasswordActivity.class, recovery).setup().get();
        ((EditText) password.findViewById(R.id.email_documentId_editText)).setText(motorist.getEmail());
        password.findViewById(R.id.recovery_password_sms_button).performClick();
        // A second request for the same identity, by SMS this time, is answered with the requests
        // error.
        awaitSnack(password, R.string.reset_password_error_requests);
    }

    @Test
    public void logoutEndsTheSessionAndClearsLocalData() {
        SharedPreferencesDS.setPermissionDisclosureAccepted(context);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, Backend.registeredMotorist(context).getEmail(), Backend.PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitStarted(login)).setup().get();
        String token = SharedPreferencesDS.getToken(context);
        RecordDataSource records = new RecordDataSource(context);
        MessagesDataSource messages = new MessagesDataSource(context);
        PositionDataSource positions = new PositionDataSource(context);
        Position position = new Position();
        position.setBattery(new Battery());
        records.open();
        messages.open();
        positions.open();
        // One row in each of the three local tables, so the check after logout shows logout
        // emptied them.
        records.createRecord(UUID.randomUUID(), new Record());
        messages.createMessage(new Message());
        positions.createPosition(position);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, LocationService.class);
        // LocationService is reported as running, so logout has a service to stop.
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(List.of(running));

        // Drawer item 9 logs out.
        shadowOf((ListView) main.findViewById(R.id.drawerView)).performItemClick(9);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertFalse(SharedPreferencesDS.isLoggedIn(context));
        // The stored motorist is cleared to one without an id, and the token to an empty string.
        assertNull(SharedPreferencesDS.getMotorist(context).getId());
        assertEquals("", SharedPreferencesDS.getToken(context));
        records.open();
        messages.open();
        positions.open();
        assertTrue(records.getRecords().isEmpty() && messages.getAllMessages().isEmpty() && positions.getAllPositions().isEmpty());
        records.close();
        messages.close();
        positions.close();
        // The server ends the old token's session, so it is eventually answered with 401.
        Backend.await(() -> sessionStatus(token) == 401);
    }

    @Test
    public void uploadAnswered401RefreshesOrLogsOut() {
        Motorist motorist = Backend.loggedInMotorist(context);
        SharedPreferencesDS.setToken(context, "stale");
        Record record = new Record();
        record.setId(UUID.randomUUID());
        // A record upload with the stale token gets 401 and triggers a session refresh.
        new RecordService(context, record).sendRecord();
        Backend.await(() -> !SharedPreferencesDS.getToken(context).equals("stale"));
        assertEquals(200, sessionStatus(SharedPreferencesDS.getToken(context)));
        // The refresh keeps the same motorist.
        assertEquals(motorist.getId(), SharedPreferencesDS.getMotorist(context).getId());

        SharedPreferencesDS.setToken(context, "stale");
        // With the minimum version raised, the refresh login is refused, so the app logs out and
        // starts LoginActivity.
        Backend.server().setMinAppVersion(56);
        try {
            uploadLocation();
            Backend.await(() -> shadowOf(context).peekNextStartedActivity() != null);
        } finally {
            Backend.server().setMinAppVersion(0);
        }
        assertEquals(LoginActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SharedPreferencesDS.isLoggedIn(context));
        assertNull(SharedPreferencesDS.getMotorist(context).getId());
    }

    /**
     * A motorist registered on the server with terms version 21, older than the app's asset.
     */
    private Motorist registerWithOldTerms() {
        Backend.server();
        Motorist motorist = new Motorist();
        motorist.setId(UUID.randomUUID());
        // The email is built from a random UUID, so each registration is unique.
        motorist.setEmail(motorist.getId() + "@example.com");
        motorist.setCredentials(new Credentials());
        motorist.getCredentials().setUsername(motorist.getEmail());
        motorist.getCredentials().setPassword(Backend.PASSWORD);
        Terms terms = new Terms();
        terms.setVersion(21);
        motorist.setApp(new App());
        motorist.getApp().addTerms(terms);
        motorist.setProfileImageFile(Backend.image(context, "profile"));
        motorist.setDocumentImageFile(Backend.image(context, "document"));
        // Registers over the REST API and blocks until the server answers.
        SigaRestApi.register(context, motorist).toBlocking().first();
        return motorist;
    }

    private void uploadLocation() {
        // A sticky ACTION_BATTERY_CHANGED is sent first, so any registration for that action gets
        // an intent back when the position is saved.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // Saves an empty "gps" location as a POSITION event, which uploads with the current token.
        LocationPollingTask.saveLocation(context, new Location("gps"), EnumUtil.EventType.POSITION, null, 0, 0);
    }

    /**
     * The server's answer to a call with this token: 200 while its session lasts, 401 after.
     */
    private static int sessionStatus(String token) {
        try {
            // Any authenticated endpoint would do; this one returns 200 or 401 depending on the
            // x-auth-token header.
            URL url = new URL(Backend.server().url() + "/api/motorists/subscribers");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("x-auth-token", token);
            return connection.getResponseCode();
        } catch (IOException e) {
            // An I/O failure fails the test instead of being returned as a status.
            throw new AssertionError(e);
        }
    }

    private static String loadedUrl() {
        // The dialog's custom container holds the WebView as its first child.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        return shadowOf((WebView) custom.getChildAt(0)).getLastLoadedUrl();
    }

    private static void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_user_editText)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_editText)).setText(password);
        // Both fields are filled before the click, and the looper is not idled, so callers wait
        // for the answer themselves.
        login.findViewById(R.id.login_button).performClick();
    }

    private static Intent awaitStarted(Activity activity) {
        // peek waits without consuming; get then takes the intent off the queue, so a second call
        // sees the next one.
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void awaitSnack(Activity activity, int message) {
        Backend.await(() -> {
            View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            // Matches both that a snackbar is shown and that its text is the given string
            // resource.
            return text != null && ((TextView) text).getText().toString().equals(activity.getString(message));
        });
    }
}
