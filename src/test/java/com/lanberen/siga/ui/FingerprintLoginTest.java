/*
 * Checks fingerprint login from the offer MainActivity makes after a password login to
 * LoginActivity's fingerprint dialog on the next start, with ShadowFingerprintManager as the
 * sensor. setUp grants USE_FINGERPRINT, reports sensor hardware, accepts the permission disclosure
 * and enables the network provider. Each test sets enrollment with setDefaultFingerprints, or
 * stores the fingerprint settings directly, then drives the sensor's successes and failures. It
 * then checks the email, password and enabled flag kept in SharedPreferencesDS.
 */
package com.lanberen.siga.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanberen.siga.Backend;
import com.lanberen.siga.R;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.activities.LoginActivity;
import com.lanberen.siga.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * J3: fingerprint login, offered by MainActivity after a password login and used by LoginActivity
 * on the next start, with Robolectric's fingerprint manager as the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {

    private Application app;
    /**
     * Robolectric's shadow of the fingerprint manager; its calls decide enrollment and each
     * authentication result.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // With the disclosure already accepted, clicking login goes straight to the server, with
        // no disclosure dialog first.
        SharedPreferencesDS.setPermissionDisclosureAccepted(app);
        // Location on, so MainActivity asks for nothing over the offer.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void passwordLoginThenAcceptedOfferThenFingerLogsIn() {
        // One enrolled finger; without it no offer or fingerprint dialog appears (see
        // notEnrolledGetsNoOfferAndNoDialog).
        sensor.setDefaultFingerprints(1);
        Motorist motorist = Backend.registeredMotorist(app);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_editText)).setText(motorist.getEmail());
        ((EditText) login.findViewById(R.id.login_password_editText)).setText(Backend.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        Intent main = awaitMainActivity(login);

        // MainActivity, started with the login's intent, shows the offer dialog once it is set up.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Dialog offer = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPreferencesDS.getStatusFingerprintLogIn(app));

        // After logout a new login screen shows the stored email and hides the password layout.
        UserService.logout(app);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(motorist.getEmail(), ((EditText) login.findViewById(R.id.login_user_editText)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.layout_password).getVisibility());
        login.findViewById(R.id.login_button).performClick();
        // With fingerprint login on, the login button opens the fingerprint dialog instead of
        // sending a password.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A successful scan logs in with the stored credentials and starts MainActivity.
        sensor.authenticationSucceeds();
        awaitMainActivity(login);
        assertEquals(motorist.getEmail(), UserService.getMotorist(app).getEmail());
    }

    @Test
    public void notEnrolledGetsNoOfferAndNoDialog() {
        // No fingerprints were enrolled in this test, so MainActivity makes no offer.
        Backend.loggedInMotorist(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(SharedPreferencesDS.getStatusFingerprintLogIn(app));

        // Even with fingerprint settings stored, the login button opens no dialog when no finger
        // is enrolled.
        storeFingerprintLogin();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void threeFailuresBringThePasswordBackAndAnotherAccountClearsIt() {
        sensor.setDefaultFingerprints(1);
        storeFingerprintLogin();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        Dialog fingerprint = ShadowDialog.getLatestDialog();
        sensor.authenticationFails();
        sensor.authenticationFails();
        // Two failures leave the password hidden. The third shows it and dismisses the fingerprint
        // dialog.
        assertEquals(View.GONE, login.findViewById(R.id.layout_password).getVisibility());
        sensor.authenticationFails();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_password).getVisibility());
        assertFalse(fingerprint.isShowing());
        // A password the server refuses replaces none of the stored fingerprint credentials.
        ((EditText) login.findViewById(R.id.login_password_editText)).setText("wrong-password");
        login.findViewById(R.id.login_button).performClick();
        View decor = login.getWindow().getDecorView();
        String refused = app.getString(R.string.dialog_invalid_credentials_message);
        Backend.await(() -> decor.findViewById(com.google.android.material.R.id.snackbar_text) != null
                && refused.equals(((TextView) decor.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString()));
        // The stored fingerprint password is still the one from storeFingerprintLogin.
        assertEquals(Backend.PASSWORD, SharedPreferencesDS.getPasswordFingerPrintLogIn(app));

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // edit_email_fingerprint empties the email field, shows the password, turns fingerprint
        // login off and clears the stored password.
        login.findViewById(R.id.edit_email_fingerprint).performClick();
        assertEquals("", ((EditText) login.findViewById(R.id.login_user_editText)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_password).getVisibility());
        assertFalse(SharedPreferencesDS.getStatusFingerprintLogIn(app));
        assertNull(SharedPreferencesDS.getPasswordFingerPrintLogIn(app));
    }

    /**
     * The settings a password login and the accepted offer leave.
     */
    private void storeFingerprintLogin() {
        SharedPreferencesDS.setEmailFingerPrintLogIn(app, "ana@example.com");
        SharedPreferencesDS.setPasswordFingerPrintLogIn(app, Backend.PASSWORD);
        // With the flag set, the next login screen uses the stored email and password.
        SharedPreferencesDS.setFingerprintLogIn(app, true);
    }

    /**
     * Waits for the activity to start MainActivity, passing over other started intents (such as
     * MainActivity's permission request).
     */
    private static Intent awaitMainActivity(Activity activity) {
        // A one-element array lets the polled lambda hand the found intent back out.
        Intent[] main = new Intent[1];
        Backend.await(() -> {
            // Started intents are consumed in order until MainActivity's is found, and any others
            // are dropped. Polling repeats while the login answer is still on its way.
            for (Intent next; main[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // Intents without a component are skipped without calling getClassName.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    main[0] = next;
                }
            }
            return main[0] != null;
        });
        return main[0];
    }
}
