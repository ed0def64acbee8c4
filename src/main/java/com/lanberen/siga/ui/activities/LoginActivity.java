/*
 * Runs the sign-in screen, where a motorist logs in with a username and password or, once a
 * password login has succeeded, with a fingerprint that replays the saved credentials. Both paths
 * end in login, which fetches a messaging token, builds a Motorist carrying device and app data,
 * posts it to the server and reacts to the status code. A successful login then goes through a
 * terms check: outdated or missing terms open the terms dialog, and acceptance is sent to the
 * server before the main screen opens. The loading dialog, the snackbars and the fingerprint
 * dialog are fields shared by all of these steps.
 */
package com.lanberen.siga.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.fcm.MessagingService;
import com.lanberen.siga.model.Account;
import com.lanberen.siga.model.App;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.model.Subscriber;
import com.lanberen.siga.model.Terms;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.dialog.UserTermsDialog;
import com.lanberen.siga.util.FileManager;
import com.lanberen.siga.util.FingerprintHelper;
import com.lanberen.siga.util.FingerprintUtil;
import com.lanberen.siga.util.FontManager;
import com.lanberen.siga.util.NetworkUtil;
import com.lanberen.siga.util.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity for login into the application.
 */
public class LoginActivity extends Activity implements FingerprintHelper.FingerprintHelperListener {

    private EditText userId, password;
    private RelativeLayout passwordLayout;
    private Button loginButton, editEmailFingerprint;
    private TextView passwordText, register;
    private Snackbar errorSnack;
    private Snackbar messageSnack;
    /**
     * Kept as a field so that lambdas and Rx callbacks can reach the activity without qualifying
     * this.
     */
    private Context context = this;
    //This dialog shows a progress bar when the user logs in action
    private Dialog dialog;
    private AlertDialog dialogFingerprint;
    private FragmentManager fragmentManager;

    private FingerprintHelper fingerprintHelper;
    private FingerprintManager fingerprintManager;
    /**
     * Counts failed fingerprint reads; authenticationFailed falls back to the password form when
     * this reaches 3.
     */
    private int countErrorFingerprintLogIn = 0;

    /**
     * Request codes for showUserTermsDialog that choose what happens after the terms are accepted.
     */
    private static int OPEN_REGISTER_ACTIVITY = 0;
    private static int OPEN_MAIN_ACTIVITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initUI();
        setListeners();

        userId.setHintTextColor(0x66FFFFFF);
        password.setHintTextColor(0x66FFFFFF);

        //Set the Fragment Manager and other things
        fragmentManager = getFragmentManager();
        // Two snackbars are built once and their text is replaced before each show, so every error
        // and message reuses the same view.
        errorSnack = UiUtil.makeSnack(getResources().getString(R.string.dialog_unknown_error_message), findViewById(R.id.parent_view),
                Color.WHITE, Color.RED);
        messageSnack = UiUtil.makeSnack(getResources().getString(R.string.dialog_unknown_error_message), findViewById(R.id.parent_view));
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.view_loading);
        dialog.setCanceledOnTouchOutside(false);

        // A launching intent may carry notification_type and notification extras; "error" shows
        // the text in the red snackbar, "message" in the plain one, and any other type is ignored.
        if(getIntent() != null && getIntent().getExtras() != null) {
            String notificationType = getIntent().getExtras().getString("notification_type");
            String notification = getIntent().getExtras().getString("notification");

            if (notificationType != null && notificationType.equals("error") && notification != null) {
                errorSnack.setText(notification);
                errorSnack.show();
            }

            if (notificationType != null && notificationType.equals("message") && notification != null) {
                messageSnack.setText(notification);
                messageSnack.show();
            }
        }

        // Shows the privacy page in a WebView inside a dialog whose only button closes it.
        findViewById(R.id.privacy).setOnClickListener(v -> {
            WebView wv = new WebView(context);
            wv.loadUrl("https://isiga.s3.amazonaws.com/privacy.html");
            new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setView(wv)
                    .setNeutralButton("OK", (dialog, which) -> {})
                    .show();
        });
    }

    private void initUI() {
        Typeface font = FontManager.getTypeface(context, "fonts/OpenSans-Regular.ttf");
        userId = findViewById(R.id.login_user_editText);
        userId.setTypeface(font);
        password = findViewById(R.id.login_password_editText);
        password.setTypeface(font);
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        passwordText = findViewById(R.id.password_text);
        register = findViewById(R.id.register_textView);
        loginButton = findViewById(R.id.login_button);
        passwordLayout = findViewById(R.id.layout_password);
        editEmailFingerprint = findViewById(R.id.edit_email_fingerprint);
        loginButton.setTypeface(font);

        // Runs after all views are found, because it changes the user field, the password layout
        // and the button text.
        validateEnableLogInFingerprint();
    }

    private void validateEnableLogInFingerprint() {
        // When fingerprint login is enabled, the saved email is filled in and locked and the
        // password form is hidden, so the login button takes the fingerprint path in
        // loginWithCorrectMethod.
        if (SharedPreferencesDS.getStatusFingerprintLogIn(context)) {
            userId.setText(SharedPreferencesDS.getEmailFingerPrintLogIn(context));
            setEnableInputPassword(false);
        } else {
            setEnableInputPassword(true);
        }
    }

    private void setListeners() {
        loginButton.setOnClickListener(v -> {
            // The login call only runs after the permission disclosure has been accepted once;
            // accepting saves that choice and continues the login, while denying does nothing.
            if (SharedPreferencesDS.isPermissionDisclosureAccepted(context)) {
                loginWithCorrectMethod();
            } else {
                new AlertDialog.Builder(context)
                        .setMessage(getString(R.string.permission_disclosure_message))
                        .setPositiveButton(getString(R.string.accept), (dialog1, which) -> {
                            SharedPreferencesDS.setPermissionDisclosureAccepted(context);
                            loginWithCorrectMethod();
                        })
                        .setNegativeButton(getString(R.string.deny), (dialog1, which) -> {
                        })
                        .show();
            }
        });

        editEmailFingerprint.setOnClickListener(v -> {
            changeAccount();
        });

        register.setOnClickListener(v -> showUserTermsDialog(OPEN_REGISTER_ACTIVITY, null));

        passwordText.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, PasswordActivity.class)));
    }

    /**
     * Switches the form between two modes: true gives an editable user field, a visible password
     * and the normal login label; false locks the field, hides the password and shows the
     * change-account button and the fingerprint label.
     */
    private void setEnableInputPassword(boolean enabled) {
        if (enabled){
            userId.setEnabled(true);
            passwordLayout.setVisibility(View.VISIBLE);
            editEmailFingerprint.setVisibility(View.GONE);
            loginButton.setText(R.string.login);
        } else {
            userId.setEnabled(false);
            passwordLayout.setVisibility(View.GONE);
            editEmailFingerprint.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.login_fingerprint);
        }
    }

    /**
     * Clears the saved fingerprint data as well as the field, so this and later launches show the
     * password form until another password login succeeds.
     */
    private void changeAccount(){
        userId.getText().clear();
        SharedPreferencesDS.clearFingerprintLogIn(context);
        setEnableInputPassword(true);
    }

    private void showFingerprintDialog() {
        // When the fingerprint settings check fails, nothing is shown and the button does nothing
        // visible.
        if(FingerprintUtil.checkFingerPrintSettings(LoginActivity.this)) {
            fingerprintHelper = new FingerprintHelper(LoginActivity.this);
            fingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);
            // Authentication starts listening before the dialog appears; its results come back
            // through authenticationFailed and authenticationSuccess.
            fingerprintHelper.startAuth(fingerprintManager, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

            // The dialog is built once with the custom layout and shown again on later attempts.
            if (dialogFingerprint == null){
                dialogFingerprint = builder.create();
                View customView = getLayoutInflater().inflate(R.layout.dialog_request_fingerprint, null);
                dialogFingerprint.setView(customView);
            }

            dialogFingerprint.show();
        } else {
            Log.d("FP-Check", "Finger print disabled due to No Login credentials or no Fingerprint");
        }
    }

    /**
     * Opens the terms dialog. On agreement it either starts registration, passing the accepted
     * terms date and version as extras, or, for an existing motorist, records those terms and
     * sends them to the server; declining does nothing.
     */
    private void showUserTermsDialog(final int openActivity, final Motorist motorist) {
        UserTermsDialog userTermsDialog = new UserTermsDialog();
        Bundle bundle = new Bundle();

        bundle.putBoolean("readOnly", false);
        userTermsDialog.setArguments(bundle);
        userTermsDialog.show(fragmentManager, "DIALOG_FRAGMENT");

        // Sets the callback when the agree button is pressed in the dialog
        userTermsDialog.setAgreeUseTermsResult((agree, version, date) -> {
            if (agree) {
                if (openActivity == OPEN_REGISTER_ACTIVITY) {
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    intent.putExtra("date_user_terms", date);
                    intent.putExtra("version_user_terms", version);
                    startActivity(intent);
                } else if (openActivity == OPEN_MAIN_ACTIVITY) {
                    // The motorist's App is replaced by a new one that holds only the accepted
                    // terms, and that object is what updateUserTermsMotorist sends.
                    Terms terms = new Terms();
                    terms.setDate(date);
                    terms.setVersion(version);
                    App app = new App();
                    app.addTerms(terms);
                    motorist.setApp(app);
                    updateUserTermsMotorist(motorist);
                }
            }
        });
    }

    private void loginWithCorrectMethod() {
        // Fingerprint login is used only when it is enabled and the password form is hidden; after
        // three failed reads the form is visible again, so the next press uses the typed password.
        if (SharedPreferencesDS.getStatusFingerprintLogIn(LoginActivity.this) && passwordLayout.getVisibility() != View.VISIBLE) {
            showFingerprintDialog();
        } else {
            if (formIsValid()) {
                // The messaging token is obtained before logging into the server.
                login(false);
            }
        }
    }

    /**
     * The isLoginFingerprint flag chooses where the password comes from: the saved fingerprint
     * password when true, the password field when false.
     */
    private void login(boolean isLoginFingerprint){
        // The connection check runs before the loading dialog opens, so an offline attempt only
        // shows the connectivity message.
        if (NetworkUtil.connectionType(context).equals("OFFLINE")) {
            errorSnack.setText(getResources().getString(R.string.dialog_connectivity_message)).show();
            return;
        }
        dialog.show();
        // The Firebase token for this username becomes the device id in the login request.
        MessagingService.getFirebaseToken(userId.getText().toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext(throwable -> {
                dialog.hide();
                errorSnack.setText(getResources().getString(R.string.dialog_gcm_message)).show();
                return Observable.empty();
            })
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .flatMap(s -> {
                Motorist motorist = new Motorist();
                App app = new App();
                app.setUsername(userId.getText().toString());

                if (isLoginFingerprint){
                    app.setPassword(SharedPreferencesDS.getPasswordFingerPrintLogIn(context));
                } else {
                    app.setPassword(password.getText().toString());
                }

                app.setVersion(appVersion());
                app.setOs("android");
                app.setOsVersion(Integer.toString(Build.VERSION.SDK_INT));
                app.setManufacturer(Build.MANUFACTURER);
                app.setDeviceId(s);
                app.setEnabled(true);
                motorist.setApp(app);

                return SigaRestApi.login(motorist, context);
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(r -> {
                dialog.hide();
                switch (r.getStatusCode()) {
                    case OK: {
                        // Only credentials the server accepted are kept for fingerprint login.
                        if (!isLoginFingerprint) {
                            SharedPreferencesDS.setEmailFingerPrintLogIn(context, userId.getText().toString());
                            SharedPreferencesDS.setPasswordFingerPrintLogIn(context, password.getText().toString());
                        }
                        Motorist motorist = r.getBody();
                        UserService.setMotorist(motorist, context);
                        if(motorist.getSubscribers() != null && motorist.getSubscribers().size() > 0) {
                            initLogin(motorist);
                        } else {
                            initLogin(motorist);
                        }
                        break;
                    }
                    // UNAUTHORIZED has two meanings: a body equal to "obsolete app version" means
                    // the installed version was rejected, and any other body means bad
                    // credentials.
                    case UNAUTHORIZED:
                        if("obsolete app version".equals(r.getBody())){
                            errorSnack.setText(getResources().getString(R.string.dialog_invalid_app_version_message)).show();
                        } else
                            errorSnack.setText(getResources().getString(R.string.dialog_invalid_credentials_message)).show();
                        break;
                    default:
                        errorSnack.setText(getResources().getString(R.string.dialog_unknown_error_message)).show();
                        break;
                }
            }, error -> {
                dialog.hide();
                error.printStackTrace();
                errorSnack.setText(getResources().getString(R.string.dialog_unknown_error_message)).show();
            }, () -> dialog.hide());
    }

    /**
     * Opens the terms dialog when userTermsIsOld reports outdated terms; otherwise it goes
     * straight to the main screen.
     */
    private void initLogin(final Motorist motorist) {
        if (userTermsIsOld(motorist)) {
            showUserTermsDialog(OPEN_MAIN_ACTIVITY, motorist);
        } else {
            loadMotoristAndOpenMainActivity(motorist);
        }
    }

    private Motorist setAssociatedAccounts(Account[] associatedAccounts, Motorist motorist) {
        if(associatedAccounts.length > 0) {
            for (Subscriber subscriber : motorist.getSubscribers()) {
                for(Account associatedAccount : associatedAccounts) {
                    if(subscriber.getId().equals(associatedAccount.getId())) {
                        subscriber.setMotoristAssociate(associatedAccount.getSettings().isMotoristAssociate());
                    }
                }
            }
        }
        return motorist;
    }

    /**
     * Marks the session as logged in, stores the motorist, resets the trip status to available and
     * opens the main screen with the profile image; finish removes this screen from the back
     * stack.
     */
    private void loadMotoristAndOpenMainActivity(Motorist motorist) {
        //Set as logged in.
        UserService.setLoggedIn(context);
        UserService.setMotorist(motorist, context);
        //Set availability to available
        Status status = new Status(SharedPreferencesDS.TRIP_AVAILABLE, false);
        SharedPreferencesDS.setTripStatus(LoginActivity.this, status);
        //Open the main activity
        Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
        mainActivity.putExtra("profile_image", motorist.getProfileImage());
        startActivity(mainActivity);
        finish();
    }

    /**
     * update user terms to motorist after they were accepted
     *
     * @param motorist that already has the most up-to-date user terms added
     */
    private void updateUserTermsMotorist(final Motorist motorist) {
        // Uses the same offline check and loading dialog as login, and on success opens the main
        // screen with the motorist returned by the server.
        if (NetworkUtil.connectionType(context).equals("OFFLINE")) {
            errorSnack.setText(getResources().getString(R.string.dialog_connectivity_message)).show();
            return;
        }
        dialog.show();
        SigaRestApi.updateUserTermsMotorist(context, motorist)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    dialog.hide();
                    switch (r.getStatusCode()) {
                        case OK:
                            // The server's motorist keeps the login data a session refresh sends.
                            loadMotoristAndOpenMainActivity(r.getBody());
                            break;
                        default:
                            errorSnack.setText(getResources().getString(R.string.dialog_unknown_error_message)).show();
                            break;
                    }
                }, error -> {
                    dialog.hide();
                    error.printStackTrace();
                    errorSnack.setText(getResources().getString(R.string.dialog_unknown_error_message)).show();
                }, () -> dialog.hide());
    }

    /**
     * User terms are old if none were accepted or if the last accepted version is lower than
     * the version of the terms file in the assets.
     */
    public boolean userTermsIsOld(Motorist motorist) {
        // Only the last entry of the terms list is compared. If it exists but no terms file is
        // found in the assets, the method falls through and returns false.
        List<Terms> terms = motorist.getApp().getTerms();
        if (terms != null && terms.size() > 0) {
            Terms term = terms.get(terms.size() - 1);
            String listFiles[] = FileManager.getFilesFromAssets(getApplicationContext());

            if (listFiles != null && listFiles.length > 0) {
                // The version is the number after the first underscore of the first asset file
                // name, without ".txt". For a name such as terms_3.txt, "terms_3" splits into
                // ["terms", "3"], so version is 3, and an accepted version of 2 counts as old.
                String fileVersion = listFiles[0].replace(".txt", "");
                String[] aux = fileVersion.split("_");
                int version = Integer.parseInt(aux[1]);
                return term.getVersion() < version;
            }
        } else {
            return true; // No terms have been accepted yet.
        }

        return false;
    }

    // <editor-fold desc="Form Validation">
    private boolean formIsValid() {
        // Both fields are checked before returning, so empty fields get their errors at the same
        // time; text that is only whitespace counts as empty.
        boolean isValid = true;

        if (userId.getText().toString().trim().length() == 0) {
            userId.setError(getResources().getString(R.string.valid_error_username));
            isValid = false;
        }

        if (password.getText().toString().trim().length() == 0) {
            password.setError(getResources().getString(R.string.valid_error_password));
            isValid = false;
        }

        return isValid;
    }
    // </editor-fold>

    private int  appVersion(){
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionCode;
    }

    // <editor-fold desc="LifeCycle">
    @Override
    protected void onPause() {
        super.onPause();

        // Stops the fingerprint listener when the screen leaves the foreground; the helper is null
        // until the fingerprint dialog has been opened.
        if(fingerprintHelper != null)
            fingerprintHelper.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the loading dialog here keeps its window from outliving the activity.
        dialog.dismiss();
    }
    // </editor-fold>

    // <editor-fold desc="FINGERPRINT Methods">

    @Override
    public void authenticationFailed(String errorCode) {
        // The counter is checked for exactly 3, so the fallback happens on the third failed read:
        // listening stops, the dialog closes and the password form opens with focus on the
        // password.
        countErrorFingerprintLogIn++;

        if(countErrorFingerprintLogIn == 3) {
            fingerprintHelper.cancel();
            dialogFingerprint.dismiss();
            setEnableInputPassword(true);
            password.requestFocus();
        }
    }

    @Override
    public void authenticationSuccess(FingerprintManager.AuthenticationResult authenticationResult) {
        // A successful read logs in with the saved fingerprint password instead of the password
        // field.
        dialogFingerprint.dismiss();
        login(true);
    }

    // </editor-fold>
}
