/*
 * Lets a user request a password reset by entering an e-mail address or a document id and choosing
 * to receive it by e-mail or by SMS. Both buttons share one click listener builder that differs
 * only in the RecoveryMethod sent. The listener validates the input, checks connectivity, then
 * calls SigaRestApi.requestPasswordReset off the main thread while a full-screen loading dialog is
 * shown. On success it may clear a stored fingerprint login, then opens LoginActivity with a
 * success notice and closes itself. On failure it maps the HTTP status to a message in a single
 * reusable snackbar.
 */
package com.lanberen.siga.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.util.FontManager;
import com.lanberen.siga.util.NetworkUtil;
import com.lanberen.siga.util.StringUtil;
import com.lanberen.siga.util.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PasswordActivity extends Activity {

    private TextView backButton;
    private Button recoveryByEmailSubmitButton, recoveryBySMSSubmitButton;
    private EditText emailDocIdEditText;
    private Snackbar errorSnack;
    /**
     * One loading dialog reused for every request: hidden on failure so it can be shown again,
     * dismissed on success and in onDestroy.
     */
    private Dialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        Typeface typefaceOpenSans = FontManager.getTypeface(this, "fonts/OpenSans-Regular.ttf");
        Typeface fontAwesomefont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");

        TextView titleLabel = findViewById(R.id.title);
        titleLabel.setTypeface(typefaceOpenSans);

        TextView resetHintLabel = findViewById(R.id.reset_hint);
        resetHintLabel.setTypeface(typefaceOpenSans);

        FontManager.markAsIconContainer(findViewById(R.id.toolbar_back_button), fontAwesomefont);

        // The translucent full-screen theme covers the whole form, and touching outside cannot
        // close it while a request runs.
        dialog = new Dialog(PasswordActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.view_loading);
        dialog.setCanceledOnTouchOutside(false);

        // A single red snackbar whose text is replaced before each show, so every error message
        // shares it.
        errorSnack = UiUtil.makeSnack(getResources().getString(R.string.dialog_unknown_error_message), findViewById(R.id.parent_view), Snackbar.LENGTH_SHORT, Color.RED);

        emailDocIdEditText = findViewById(R.id.email_documentId_editText);
        emailDocIdEditText.setTypeface(typefaceOpenSans);

        backButton = findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(v -> finish());

        final Button recoveryEmailButton = findViewById(R.id.recovery_password_email_button);
        // Both buttons run the same validation and request; only the RecoveryMethod passed to the
        // server differs.
        recoveryEmailButton.setOnClickListener(getSubmitOnClickListener(RecoveryMethod.EMAIL));
        final Button recoverySMSButton = findViewById(R.id.recovery_password_sms_button);
        recoverySMSButton.setOnClickListener(getSubmitOnClickListener(RecoveryMethod.SMS));
    }

    /**
     * Builds the click handler for one recovery method: input checks come first, then
     * connectivity, then the network call.
     */
    private View.OnClickListener getSubmitOnClickListener(RecoveryMethod recoveryMethod) {
        return v -> {

            // Clears the previous error so a corrected input no longer shows it.
            emailDocIdEditText.setError(null);

            // Validate the e-mail address or document id
            if (emailDocIdEditText.getText().toString().trim().length() == 0) {
                // Input made only of whitespace counts as empty, because it is trimmed before the
                // length check.
                emailDocIdEditText.setError(getResources().getString(R.string.valid_invalid_required));
                emailDocIdEditText.requestFocus();
            } else if ( !Patterns.EMAIL_ADDRESS.matcher(emailDocIdEditText.getText()).matches() && !StringUtil.CPFIsValid(emailDocIdEditText.getText().toString())) {
                // Reached when the text is neither a match for Android's e-mail pattern nor
                // accepted by StringUtil.CPFIsValid; the error joins both messages with " / ".
                emailDocIdEditText.setError(getResources().getString(R.string.valid_invalid_email_address) + " / " + getResources().getString(R.string.error_documentId_message));
                emailDocIdEditText.requestFocus();
            } else {
                // Check connectivity
                if (NetworkUtil.connectionType(PasswordActivity.this).equals("OFFLINE")) {
                    // Offline is detected by comparing the NetworkUtil.connectionType result with
                    // the string "OFFLINE"; no request is made in that case.
                    errorSnack.setText(getResources().getString(R.string.dialog_connectivity_message)).show();
                } else {
                    // Show loading wheel and continue with request
                    dialog.show();

                    // The request runs on the io scheduler and its callbacks come back on the main
                    // thread, because they update the dialog, snackbar and activities.
                    SigaRestApi
                            .requestPasswordReset(emailDocIdEditText.getText().toString(), recoveryMethod)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                System.out.println("------------------------------------------------------------------");
                                System.out.println(result.getBody() + result.getStatusCode());
                                // Only status 200 counts as success; any other status delivered as
                                // a normal result shows the generic reset error.
                                if (result.getStatusCode() == HttpStatus.OK) {
                                    dialog.dismiss();
                                    // Runs before finish while the field still holds the entered
                                    // text, which it compares against the stored fingerprint
                                    // e-mail.
                                    validateClearFingerprintLogIn();
                                    Intent intent = new Intent(PasswordActivity.this, LoginActivity.class);
                                    // LoginActivity reads these two extras to show the success
                                    // text as a message notification.
                                    intent.putExtra("notification_type", "message");
                                    intent.putExtra("notification", getResources().getString(R.string.reset_password_success));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    dialog.hide();
                                    System.out.println(result.getBody() + result.getStatusCode());
                                    errorSnack.setText(getResources().getString(R.string.reset_password_error)).show();
                                }
                            }, throwable -> {
                                dialog.hide();
                                // Client errors are mapped to specific messages: 429 means too
                                // many requests and 422 means the user was not accepted; any other
                                // failure falls through to the generic reset error.
                                if (throwable instanceof HttpClientErrorException) {
                                    HttpClientErrorException exception = (HttpClientErrorException) throwable;

                                    if (exception.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS) {
                                        errorSnack.setText(getResources().getString(R.string.reset_password_error_requests)).show();
                                        return;
                                    } else if (exception.getStatusCode() == HttpStatus.UNPROCESSABLE_ENTITY) {
                                        errorSnack.setText(getResources().getString(R.string.reset_password_error_user)).show();
                                        return;
                                    }
                                }
                                throwable.printStackTrace();
                                errorSnack.setText(getResources().getString(R.string.reset_password_error)).show();
                            });
                }

            }
        };
    }

    /**
     * Drops the saved fingerprint login only when fingerprint login is enabled and the entered
     * text equals the stored e-mail exactly; entering a document id or a different address leaves
     * it in place.
     */
    private void validateClearFingerprintLogIn(){
        if(SharedPreferencesDS.getStatusFingerprintLogIn(this)){
            if (emailDocIdEditText.getText().toString().equals(SharedPreferencesDS.getEmailFingerPrintLogIn(this))) {
                SharedPreferencesDS.clearFingerprintLogIn(this);
            }
        }
    }

    /**
     * Passed through to requestPasswordReset to choose how the reset is delivered.
     */
    public enum RecoveryMethod {
        EMAIL, SMS
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog still on screen from outliving its activity window.
        dialog.dismiss();
    }
}
