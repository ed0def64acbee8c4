/*
 * Builds the settings screen from values stored through SharedPreferencesDS: the app version, the
 * current terms version, the maximum speed, the emergency phone, the motorist's subscriber list
 * and the automatic positioning schedule. Rows open dialogs or other activities. When
 * AssociateAccountActivity returns with code 200, the subscriber list is reloaded from the stored
 * motorist. A stored start period above zero marks automatic positioning as configured. onResume
 * reads it to show or hide the schedule, and the row's click uses it to choose between an
 * edit/disable dialog and AutomaticPositioningActivity. Disabling cancels both alarms, resets the
 * stored schedule and redraws the row.
 */
package com.lanberen.siga.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.model.Subscriber;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.reciever.AlarmStartPositionigReceiver;
import com.lanberen.siga.reciever.AlarmStopPositionigReceiver;
import com.lanberen.siga.ui.adapters.SubscriberAdapter;
import com.lanberen.siga.ui.dialog.UserTermsDialog;
import com.lanberen.siga.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Left at its default of 0, it is the request code that onActivityResult matches to know the
     * result came from AssociateAccountActivity.
     */
    private static int UPDATE_ACCOUNTS;
    /**
     * The activity itself, kept so that lambdas and dialogs can use it as their Context.
     */
    private Context context;

    private TextView versionTextView;
    private String companyText;
    private LinearLayout emergency;
    private TextView companyTextView;
    private AlertDialog companyDialog;
    private View privacyPolicy;
    private LinearLayout useTerms;
    private TextView useTermsVersionTextView;

    /**
     * Row for automatic positioning. Its status text and the data block below it are changed only
     * through setEnableAutomaticPositioning.
     */
    private LinearLayout postioningAutomatic;
    private LinearLayout postioningAutomaticData;
    private TextView postioningAutomaticStatus;

    /**
     * The start and stop labels are filled from the stored periods by
     * setTextPeriodAutomaticPositioning.
     */
    private TextView timeStart;
    private TextView timeStop;
    /**
     * Holds one label per repeat day and is rebuilt from scratch each time by
     * setDaysAutomaticPositioning.
     */
    private LinearLayout daysSelectedAutomaticPositioning;

    private LinearLayout speedRule;

    private TextView emergencyPhone;

    private LinearLayout llAccountsAssociated;
    private RecyclerView rvSubscribers;
    private SubscriberAdapter adapterSubscribers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        this.context = this;

        ImageView backButton = findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(view -> finish());
        // The toolbar title uses a font loaded from the app's assets each time the activity is
        // created.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/VarelaRound-Regular.ttf");
        TextView textView = findViewById(R.id.toolbar_title);
        textView.setTypeface(font);

        this.versionTextView = findViewById(R.id.version_number);
        try {
            // versionName comes from the installed package. If the lookup throws
            // NameNotFoundException, the line shows "-" instead.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.versionTextView.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            this.versionTextView.setText("-");
        }

        useTermsVersionTextView = findViewById(R.id.terms_version);
        // Read once here and reused for both the terms line and the subscriber adapter below.
        Motorist motorist = SharedPreferencesDS.getMotorist(context);

        // The last entry of the terms list is taken as the current version; with no motorist or no
        // terms, the line is hidden. With none stored, the motorist read has no app.
        if(motorist != null && motorist.getApp() != null && motorist.getApp().getTerms() != null && motorist.getApp().getTerms().size() > 0) {
            // The text is "v" followed by the version, then " - " and the terms date as
            // hour:minute day/month/year.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");
            useTermsVersionTextView.setText("v" + motorist.getApp().getTerms().get(motorist.getApp().getTerms().size() - 1).getVersion()
                    + " - " + sdf.format(motorist.getApp().getTerms().get(motorist.getApp().getTerms().size() - 1).getDate()));
        } else {
            useTermsVersionTextView.setVisibility(View.GONE);
        }

        useTerms = findViewById(R.id.user_terms);
        useTerms.setOnClickListener(view -> {
            UserTermsDialog alertDialog = new UserTermsDialog();
            Bundle bundle = new Bundle();
            // The dialog is told through its arguments to open in read-only mode.
            bundle.putBoolean("readOnly", true);
            alertDialog.setArguments(bundle);
            alertDialog.show(getFragmentManager(), "DIALOG_FRAGMENT");
        });

        findViewById(R.id.privacy).setOnClickListener(v -> {
          // A new WebView is created on each click and shown inside a dialog whose OK button only
          // dismisses it.
          WebView webView = new WebView(context);
          webView.loadUrl("https://app.example/privacy.html");
          new AlertDialog.Builder(context)
              .setView(webView)
              .setNeutralButton("OK", (dialog, which) -> {
              })
              .show();
        });

        postioningAutomatic = findViewById(R.id.automatic_positioning);
        postioningAutomaticStatus = findViewById(R.id.automatic_positioning_status);
        postioningAutomatic.setOnClickListener(v -> {
            // A stored start period above zero means a schedule exists, so the user is offered
            // edit or disable. Otherwise the setup activity opens directly.
            if(SharedPreferencesDS.getStartPeriodAutomaticPositioning(context) > 0)
                showDialogEditAutomaticPositioning();
            else
                openAutomaticPositioningAcitivty();
        });

        postioningAutomaticData = findViewById(R.id.automatic_postioning_data);
        daysSelectedAutomaticPositioning = findViewById(R.id.days_selected);
        timeStart = findViewById(R.id.time_start);
        timeStop = findViewById(R.id.time_stop);

        speedRule = findViewById(R.id.speed_rule);

        setTextMaxSpeedAllowed();

        emergency = findViewById(R.id.emergency);
        emergencyPhone = findViewById(R.id.emergency_phone);

        // An empty string means no number is stored, and the view keeps its layout text. A stored
        // number goes through PhoneNumberUtils.formatNumber before display.
        String emergency = SharedPreferencesDS.getEmergencyPhone(context);
        if (!emergency.isEmpty()) {
            emergency = PhoneNumberUtils.formatNumber(emergency);
            emergencyPhone.setText(emergency);
        }

        llAccountsAssociated = findViewById(R.id.associated_companies);

        rvSubscribers = findViewById(R.id.rv_subscriber);
        // Tapping any subscriber opens the same link-accounts screen as the section header, so
        // both paths end in onActivityResult.
        adapterSubscribers = new SubscriberAdapter(this, motorist.getSubscribers(), new SubscriberAdapter.Listener(){
            @Override
            public void onSubscribeSelected(Subscriber subscriber) {
                super.onSubscribeSelected(subscriber);
                openAssociateAccountActivity();
            }
        });
        rvSubscribers.setLayoutManager(new LinearLayoutManager(this));
        rvSubscribers.setAdapter(adapterSubscribers);

        llAccountsAssociated.setOnClickListener(view -> openAssociateAccountActivity());

    }

    /**
     * Abire activity para vincular contas (empresas).
     */
    private void openAssociateAccountActivity(){
        Intent i = new Intent(getApplicationContext(), AssociateAccountActivity.class);
        // Started for a result so that onActivityResult can reload the subscribers when that
        // screen returns.
        startActivityForResult(i, UPDATE_ACCOUNTS);
    }

    //set da máxima velocidade permitida
    private void setTextMaxSpeedAllowed(){
        TextView tvMaxSpeedAllowed = findViewById(R.id.max_speed_textView);
        // Values above zero are shown with their unit, so 80 becomes "80 km/h". Zero or below
        // shows "-".
        if(SharedPreferencesDS.getMaxSpeedAllowed(context) > 0){
            tvMaxSpeedAllowed.setText(SharedPreferencesDS.getMaxSpeedAllowed(context)+" km/h");
        } else {
            tvMaxSpeedAllowed.setText("-");
        }
    }

    /**
     * Rertono da abertura da lista de empresas vinculadas.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code combined with result code 200 triggers a reload. The list comes
        // from the motorist read again from SharedPreferencesDS, not from the returned Intent.
        if (requestCode == UPDATE_ACCOUNTS && resultCode == 200){
            // Atualiza as empresas vinculadas.
            adapterSubscribers.updateList(SharedPreferencesDS.getMotorist(context).getSubscribers());
        }
    }

    /**
     * Checks the emergency phone text against three rules: not blank, at least 14 characters, and
     * a leading "+". Each failed rule sets the same error message, and any failure makes it return
     * false. For example, "+1234567890123" (14 characters) passes, while "12345678901234" fails
     * only the "+" check.
     */
    private boolean formIsValid(EditText editText)  {

        boolean valid = true;

        // trim makes a field holding only spaces count as blank, which the untrimmed length checks
        // below would not.
        if (editText.getText().toString().trim().length() == 0) {
            valid = false;
            editText.setError(getResources().getString(R.string.valid_error_emergency_phone));
        }

        // Length is measured untrimmed, so leading or trailing spaces count toward the 14.
        if (editText.getText().toString().length() < 14) {
            valid = false;
            editText.setError(getResources().getString(R.string.valid_error_emergency_phone));
        }

        // The length guard keeps substring from throwing on an empty field.
        if (editText.getText().toString().length() > 0 && !editText.getText().toString().substring(0, 1).equals("+")) {
            valid = false;
            editText.setError(getResources().getString(R.string.valid_error_emergency_phone));
        }

        return valid;

    }

    private void openAutomaticPositioningAcitivty(){
        Intent intent = new Intent(getApplicationContext(), AutomaticPositioningActivity.class);
        startActivity(intent);
    }

    private void showDialogEditAutomaticPositioning(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.settings_message_dialog_automatic_positioning);
        builder.setPositiveButton(R.string.settings_dialog_button_edit_automatic_positioning, (dialog, which) ->{
            openAutomaticPositioningAcitivty();
        });
        builder.setNegativeButton(R.string.settings_dialog_button_disable_automatic_positioning, (dialog, which) -> {

            // Both alarms are cancelled before the stored schedule is cleared. Then each
            // preference is reset: zero start and stop, no days, an OCCUPIED status flagged false,
            // and enable set to false.
            AlarmStartPositionigReceiver alarmStartPositionigReceiver = new AlarmStartPositionigReceiver();
            alarmStartPositionigReceiver.cancelAlarm(getApplicationContext());
            AlarmStopPositionigReceiver alarmStopPositionigReceiver = new AlarmStopPositionigReceiver();
            alarmStopPositionigReceiver.cancelAlarm(getApplicationContext());

            // A zero start period is what onResume and the row's click later read as "not
            // configured".
            SharedPreferencesDS.setStartPeriodAutomaticPositioning(getApplicationContext(), 0L);
            SharedPreferencesDS.setStopPeriodAutomaticPositioning(getApplicationContext(), 0L);
            SharedPreferencesDS.setDaysRepeatAutomaticPositioning(getApplicationContext(), new ArrayList<>());
            SharedPreferencesDS.setStatusAutomaticPositioning(getApplicationContext(), new Status(Status.OCCUPIED, false));
            SharedPreferencesDS.setEnableAutomaticPositioning(getApplicationContext(), false);
            // Redraws the row right away, because closing the dialog does not pause the activity
            // and onResume does not run.
            setEnableAutomaticPositioning(false);
        });
        builder.show();
    }

    /**
     * Switches the row between its activated and disabled text. The stored times and days are
     * read, and the data block shown, only in the activated case.
     */
    private void setEnableAutomaticPositioning(boolean status){
        if(status){
            postioningAutomaticStatus.setText(R.string.settings_positioning_automatic_status_activated);
            postioningAutomaticData.setVisibility(View.VISIBLE);
            setTextPeriodAutomaticPositioning();
            setDaysAutomaticPositioning();
        } else {
            postioningAutomaticStatus.setText(R.string.settings_positioning_automatic_status_disabled);
            postioningAutomaticData.setVisibility(View.GONE);
        }
    }

    private void setTextPeriodAutomaticPositioning(){
        // One Calendar is reused: each stored millisecond value is set into it and handed to
        // DateUtil, and the returned text is prefixed with " - ".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(SharedPreferencesDS.getStartPeriodAutomaticPositioning(getApplicationContext()));
        timeStart.setText(" - "+DateUtil.getTextHourAndMinute(calendar));
        calendar.setTimeInMillis(SharedPreferencesDS.getStopPeriodAutomaticPositioning(getApplicationContext()));
        timeStop.setText(" - "+DateUtil.getTextHourAndMinute(calendar));
    }

    private void setDaysAutomaticPositioning(){
        final int MAX_DAY = 7;
        // Clearing first keeps repeated onResume calls from stacking duplicate labels.
        daysSelectedAutomaticPositioning.removeAllViews();
        List<Integer> listDaysRepeat = SharedPreferencesDS.getDaysRepeatPeriodAutomaticPositioning(getApplicationContext());

        // Days run 1 to 7 from Sunday to Saturday, the numbering Calendar uses. A stored list of
        // [2, 4] adds only the Monday and Wednesday labels, in that order.
        for(int day=1; day<(MAX_DAY+1); day++){
            TextView textView = new TextView(getApplicationContext());
            textView.setTextColor(Color.BLACK);
            if(day == 1)
                textView.setText(R.string.sunday);
            if(day == 2)
                textView.setText(R.string.monday);
            if(day == 3)
                textView.setText(R.string.tuesday);
            if(day == 4)
                textView.setText(R.string.wednesday);
            if(day == 5)
                textView.setText(R.string.thursday);
            if(day == 6)
                textView.setText(R.string.friday);
            if(day == 7)
                textView.setText(R.string.saturday);

            if(listDaysRepeat.contains(day)) {
                textView.setPadding(5, 0, 5, 0);
                daysSelectedAutomaticPositioning.addView(textView);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after AutomaticPositioningActivity, so the
        // row reflects whatever schedule is stored at that moment.
        setEnableAutomaticPositioning((SharedPreferencesDS.getStartPeriodAutomaticPositioning(getApplicationContext()) > 0));
    }
}
