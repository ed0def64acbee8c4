/*
 * Schedules, cancels and handles a daily repeating alarm that turns automatic positioning on.
 * setAlarmStartAutomaticPositioning registers a broadcast back to this receiver at the given time,
 * repeating every day. onReceive checks today's weekday against the stored repeat days. When the
 * day matches, or no days are stored, it writes the configured status to preferences, starts or
 * notifies LocationService, and broadcasts a profile update.
 */
package com.lanberen.siga.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.lanberen.siga.model.Status;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.LocationService;
import com.lanberen.siga.util.ServiceUtil;

import java.util.Calendar;
import java.util.List;

public class AlarmStartPositionigReceiver extends BroadcastReceiver {

    public void setAlarmStartAutomaticPositioning(Context context, Calendar calendar) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmStartPositionigReceiver.class);
        // Request code 0 with an intent for this receiver identifies the alarm. cancelAlarm
        // rebuilds the same PendingIntent so AlarmManager can match and remove it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device. If the calendar time is already
        // past, the first broadcast fires at once and then repeats daily.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmStartPositionigReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar calendar = Calendar.getInstance();
        // Calendar weekdays run from SUNDAY = 1 to SATURDAY = 7, so stored days must use this
        // numbering. For example, on a Monday day is 2, and stored days [2, 4] allow the start.
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        List<Integer> days = SharedPreferencesDS.getDaysRepeatPeriodAutomaticPositioning(context);

        // A null or empty day list means the alarm acts every day.
        if(days != null && days.size() > 0) {
            if(days.contains(day)) {
                startPositioning(context);
            }
        } else {
            startPositioning(context);
        }
    }

    private void startPositioning(Context context) {
        Status status = SharedPreferencesDS.getStatusAutomaticPositioning(context);
        // Trip and driver status both take the stored automatic-positioning status, and the flag
        // is enabled before the service is touched.
        SharedPreferencesDS.setTripStatus(context, status);
        SharedPreferencesDS.setDriverStatus(context, status);
        SharedPreferencesDS.setEnableAutomaticPositioning(context, true);

        // A service that is not running is started in the foreground, and the status is sent from
        // its started callback. A running service gets the status directly.
        if (!ServiceUtil.isServiceRunning("com.lanberen.siga.service.LocationService", context)) {
            ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));

            LocationService.setServiceStartedListener(() -> {
                if (LocationService.getInstance() != null) {
                    LocationService.getInstance().sendMessage(status);
                }
            });
        } else {
            if (LocationService.getInstance() != null)
                LocationService.getInstance().sendMessage(status);
        }

        // Sent in both branches, so listeners for com.update_profile.action refresh after each
        // start.
        sendBroadcastUpdate(context);
    }

    private void sendBroadcastUpdate(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.update_profile.action");
        context.sendBroadcast(intent);
    }
}
