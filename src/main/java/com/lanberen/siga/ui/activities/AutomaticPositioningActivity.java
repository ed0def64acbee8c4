/*
 * Lets the user set up a weekly automatic-positioning schedule, or switch to the set-trip mode
 * instead, which only shows its own layout. The schedule is a start time, a stop time, the
 * weekdays it repeats on and a status. The two switches exclude each other. Turning the period
 * switch off wipes the in-memory schedule, and every change of time, day or status re-runs the
 * save-button check. Saving first cancels both alarm receivers and clears the enabled flag, then
 * writes all four values to shared preferences, schedules new start and stop alarms only when the
 * period is on and complete, and closes the screen.
 */
package com.lanberen.siga.ui.activities;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.reciever.AlarmStartPositionigReceiver;
import com.lanberen.siga.reciever.AlarmStopPositionigReceiver;
import com.lanberen.siga.util.DateUtil;
import com.lanberen.siga.util.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AutomaticPositioningActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Epoch milliseconds of the accepted start and stop times; 0 means not picked, which every
     * check tests as "> 0".
     */
    private long dateTimeStartPositioning;
    private long dateTimeStopPositioning;
    /**
     * Type codes passed from the two time buttons through openSetHourDialog to setTextPeriod,
     * which treats any value other than HOUR_START as a stop.
     */
    private int HOUR_START = 0;
    private int HOUR_STOP = 1;
    private LinearLayout layoutByPeriod;
    private LinearLayout layoutBySetTrip;
    private Switch byPeriod;
    private Switch bySetTrip;
    private Button setStart;
    private Button setStop;
    private Button save;
    /**
     * The Calendars behind the accepted start and stop times, handed to the alarm receivers on
     * save; each is set in the same step as its millisecond field, so a positive time implies a
     * non-null Calendar.
     */
    private Calendar startHour;
    private Calendar stoptHour;
    private Snackbar messageSnack;
    /**
     * Selected weekdays as numbers 1 (Sunday) to 7 (Saturday), the same numbering as
     * Calendar.DAY_OF_WEEK, kept in the order they were toggled on.
     */
    private List<Integer> daysSelected = new ArrayList<>();
    /**
     * Starts with no status chosen, so save stays disabled under the period switch until one is
     * picked.
     */
    private Status status = new Status(Status.NONE, false);
    private Button availableButton;
    private Button inServiceButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_automatic_positioning);

        ImageView backButton = findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(v -> {finish();});

        messageSnack = UiUtil.makeSnack(getResources().getString(R.string.dialog_unknown_error_message), findViewById(R.id.parent_view));

        layoutByPeriod = findViewById(R.id.layout_by_period);
        layoutBySetTrip = findViewById(R.id.layout_by_set_trip);

        byPeriod = findViewById(R.id.by_period);
        byPeriod.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Resetting here means a save with the switch off stores zero times, no days and NONE,
            // so the stored schedule is cleared.
            if (!isChecked) {
                dateTimeStartPositioning = 0;
                dateTimeStopPositioning = 0;
                daysSelected = new ArrayList<>();
                status = new Status(Status.NONE, false);
                layoutByPeriod.setVisibility(View.GONE);
            } else {
                // Repaints the day buttons, time labels and status buttons from the current fields
                // before showing the period layout.
                setPeriodStatusAndDaysSelected();
                // Unchecking the other switch fires its own listener, which hides its layout; the
                // set-trip listener does the same in reverse.
                bySetTrip.setChecked(false);
                layoutByPeriod.setVisibility(View.VISIBLE);
            }
            validateEnableSaveButton();
        });

        bySetTrip = findViewById(R.id.by_set_trip);
        bySetTrip.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                byPeriod.setChecked(false);
                layoutBySetTrip.setVisibility(View.VISIBLE);
            } else {
                layoutBySetTrip.setVisibility(View.GONE);
            }
        });

        setStart = findViewById(R.id.period_start);
        setStart.setOnClickListener(v -> {openSetHourDialog(HOUR_START);});
        setStop = findViewById(R.id.period_stop);
        setStop.setOnClickListener(v -> {openSetHourDialog(HOUR_STOP);});

        save = findViewById(R.id.save_button);
        save.setOnClickListener(v -> {
            AlarmStartPositionigReceiver startAlarme = new AlarmStartPositionigReceiver();
            AlarmStopPositionigReceiver stopAlarme = new AlarmStopPositionigReceiver();

            // Earlier alarms are cancelled and the enabled flag cleared before anything is
            // written, so each save replaces the old schedule even when nothing new gets
            // scheduled.
            cancelAutomaticPositinoning(startAlarme, stopAlarme);

            SharedPreferencesDS.setStartPeriodAutomaticPositioning(getApplicationContext(), dateTimeStartPositioning);
            SharedPreferencesDS.setStopPeriodAutomaticPositioning(getApplicationContext(), dateTimeStopPositioning);
            SharedPreferencesDS.setDaysRepeatAutomaticPositioning(getApplicationContext(), daysSelected);
            SharedPreferencesDS.setStatusAutomaticPositioning(getApplicationContext(), status);

            // Status is not tested here because validateEnableSaveButton keeps save disabled while
            // the switch is on and the status is NONE.
            if (byPeriod.isChecked() && dateTimeStartPositioning > 0 && dateTimeStopPositioning > 0 && daysSelected.size() > 0) {
                startAlarme.setAlarmStartAutomaticPositioning(getApplicationContext(), startHour);
                stopAlarme.setAlarmStopAutomaticPositioning(getApplicationContext(), stoptHour);
            }
            finish();
        });

        availableButton = findViewById(R.id.status_available);
        availableButton.setOnClickListener(v -> {
            // Tapping the already selected status sets it back to NONE, so at most one of the two
            // status buttons is selected at a time.
            if (status.getStatus() != Status.AVAILABLE) {
                status.setStatus(Status.AVAILABLE);
            } else {
                status.setStatus(Status.NONE);
            }
            setStatus();
        });

        inServiceButton = findViewById(R.id.status_in_service);
        inServiceButton.setOnClickListener(v -> {
            if (status.getStatus() != Status.IN_SERVICE) {
                status.setStatus(Status.IN_SERVICE);
            } else {
                status.setStatus(Status.NONE);
            }
            setStatus();
        });
    }

    private void cancelAutomaticPositinoning(AlarmStartPositionigReceiver startAlarme, AlarmStopPositionigReceiver stopAlarme) {
        startAlarme.cancelAlarm(getApplicationContext());
        stopAlarme.cancelAlarm(getApplicationContext());
        SharedPreferencesDS.setEnableAutomaticPositioning(getApplicationContext(), false);
    }

    /**
     * Highlights only the button matching the status (default button colour, white text) and greys
     * the other with black text; with NONE both are grey.
     */
    private void setStatus() {
        if (status.getStatus() == Status.IN_SERVICE) {
            inServiceButton.setBackgroundColor(getResources().getColor(R.color.background_button_default));
            inServiceButton.setTextColor(Color.WHITE);
            availableButton.setBackgroundColor(getResources().getColor(R.color.design_bottom_navigation_shadow_color));
            availableButton.setTextColor(Color.BLACK);
        } else if (status.getStatus() == Status.AVAILABLE) {
            availableButton.setBackgroundColor(getResources().getColor(R.color.background_button_default));
            availableButton.setTextColor(Color.WHITE);
            inServiceButton.setBackgroundColor(getResources().getColor(R.color.design_bottom_navigation_shadow_color));
            inServiceButton.setTextColor(Color.BLACK);
        } else {
            availableButton.setBackgroundColor(getResources().getColor(R.color.design_bottom_navigation_shadow_color));
            availableButton.setTextColor(Color.BLACK);
            inServiceButton.setBackgroundColor(getResources().getColor(R.color.design_bottom_navigation_shadow_color));
            inServiceButton.setTextColor(Color.BLACK);
        }
        validateEnableSaveButton();
    }

    private void setPeriodStatusAndDaysSelected() {
        // Paints each weekday button from daysSelected, with i running from 1 (Sunday) to 7
        // (Saturday); the second argument is true for a day not in the list, which greys it out.
        for(int i=1; i<8; i++) {
            Button button;
            if (i == 1) {
                button = findViewById(R.id.button_sunday);
            } else if (i == 2) {
                button = findViewById(R.id.button_monday);
            } else if (i == 3) {
                button = findViewById(R.id.button_tuesday);
            } else if (i == 4) {
                button = findViewById(R.id.button_wednesday);
            } else if (i == 5) {
                button = findViewById(R.id.button_thursday);
            } else if (i == 6) {
                button = findViewById(R.id.button_friday);
            } else if (i == 7) {
                button = findViewById(R.id.button_saturday);
            } else {
                button = null;
            }
            selectDayOfWeek(button, !daysSelected.contains(i));
        }

        // A time still at 0 shows the default label instead of a formatted time.
        if (dateTimeStartPositioning > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateTimeStartPositioning);
            setTextPeriod(calendar, HOUR_START);
        } else {
            setStart.setText("Inicio");
        }

        if (dateTimeStopPositioning > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateTimeStopPositioning);
            setTextPeriod(calendar, HOUR_STOP);
        } else {
            setStop.setText("Fim");
        }

        setStatus();
    }

    /**
     * Save is blocked only while the period switch is on and something is missing, or the stop is
     * not after the start (a stop picked first, or a start moved past it). With it off, saving is
     * allowed so the schedule can be cleared.
     */
    private void validateEnableSaveButton() {
        // Example: start 08:00, stop 18:00, days [2, 4] and AVAILABLE passes every test; moving
        // the start to 19:00 afterwards fails the stop-after-start test.
        if (dateTimeStartPositioning <= 0 || dateTimeStopPositioning <= dateTimeStartPositioning || this.daysSelected == null || this.daysSelected.size() <= 0 || status.getStatus() == Status.NONE) {
            if (byPeriod.isChecked()) {
                save.setEnabled(false);
                return;
            }
        }
        save.setEnabled(true);
    }

    private void openSetHourDialog(int type) {
        // The dialog opens at the current time in 24-hour mode. The listener builds a fresh
        // Calendar, so the date comes from when the time is picked, not from when the dialog
        // opened.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The picked time lands on today's date with seconds and milliseconds zeroed.
        TimePickerDialog timePickerDialog = new TimePickerDialog(AutomaticPositioningActivity.this, (view, hourOfDay, minutesSet) -> {
            Calendar calendarSet = Calendar.getInstance();
            calendarSet.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendarSet.set(Calendar.MINUTE, minutesSet);
            calendarSet.set(Calendar.SECOND, 0);
            calendarSet.set(Calendar.MILLISECOND, 0);
            setTextPeriod(calendarSet, type);
        }, hour, minute, true);

        timePickerDialog.show();
    }

    /**
     * Formats the picked time for the button label. A start is taken as is, while a stop is first
     * moved onto the start's calendar date so the two compare as times of the same day.
     */
    private void setTextPeriod(Calendar time, int type) {
        String timeString = DateUtil.getTextHourAndMinute(time);
        if (type == HOUR_START) {
            setStart.setText(timeString);
            dateTimeStartPositioning = time.getTimeInMillis();
            startHour = time;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateTimeStartPositioning);
            time.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            time.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            time.set(Calendar.YEAR, calendar.get(Calendar.YEAR));

            // A stop must be strictly later than the start on that day, so overnight windows are
            // refused. For example, start 22:00 with stop 06:00 gives 06:00 < 22:00, which only
            // shows the error snackbar and leaves the previous stop in place.
            if (time.getTimeInMillis() > dateTimeStartPositioning) {
                setStop.setText(timeString);
                dateTimeStopPositioning = time.getTimeInMillis();
                stoptHour = time;
            } else {
                messageSnack.setText(getResources().getString(R.string.message_error_set_time)).show();
            }
        }
        validateEnableSaveButton();
    }

    @Override
    public void onClick(View v) {
        // Handles the weekday buttons, each of which carries its day number as a tag; the view is
        // looked up again by its id.
        Button button = findViewById(v.getId());
        if (this.daysSelected == null) {
            this.daysSelected = new ArrayList<>();
        }

        // Integer.valueOf makes this call remove(Object), deleting the day value rather than an
        // index. It returns true when the day was selected; otherwise the day is added. Example:
        // tag "3" with [2, 3] removes 3 and greys that button.
        boolean remove = this.daysSelected.remove(Integer.valueOf(Integer.parseInt(button.getTag().toString())));
        if (!remove) {
            this.daysSelected.add(Integer.parseInt(button.getTag().toString()));
        }
        selectDayOfWeek(button, remove);
    }

    /**
     * When remove is true the day is shown unselected (grey, black text); when false it is shown
     * selected. Every call also re-checks the save button.
     */
    private void selectDayOfWeek(Button button, boolean remove) {
        if (remove) {
            button.setBackgroundColor(getResources().getColor(R.color.design_bottom_navigation_shadow_color));
            button.setTextColor(Color.BLACK);
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.background_button_default));
            button.setTextColor(Color.WHITE);
        }
        validateEnableSaveButton();
    }
}
