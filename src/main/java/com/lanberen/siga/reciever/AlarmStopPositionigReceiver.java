/*
 * Handles a daily repeating alarm that switches automatic positioning off on the stored repeat
 * days, using the same weekday rule as the start alarm. stopPositioning writes an OCCUPIED status
 * with false to both trip and driver status and clears the automatic flag. It then stops
 * LocationService if running and broadcasts a profile update.
 */
package com.lanberen.siga.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanberen.siga.model.Status;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.LocationService;
import com.lanberen.siga.util.ServiceUtil;

import java.util.Calendar;
import java.util.List;

public class AlarmStopPositionigReceiver extends BroadcastReceiver {

    public void setAlarmStopAutomaticPositioning(Context context, Calendar calendar) {
        Intent intent = new Intent(context, AlarmStopPositionigReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 1 keeps this PendingIntent apart from the start alarm's code 0, and
        // cancelAlarm must rebuild it with the same code and intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        List<Integer> days = SharedPreferencesDS.getDaysRepeatPeriodAutomaticPositioning(context);

        // A null or empty list stops positioning every day; otherwise only listed
        // Calendar.DAY_OF_WEEK values do.
        if(days != null && days.size() > 0) {
            if(days.contains(day)) {
                stopPositioning(context);
            }
        } else {
            stopPositioning(context);
        }
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmStopPositionigReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private void stopPositioning(Context context) {
        // These statuses are stored even when the service is not running. With OCCUPIED stored,
        // BootCompletedReceiver and ServiceShutdownReceiver do not restart the service.
        SharedPreferencesDS.setTripStatus(context, new Status(Status.OCCUPIED, false));
        SharedPreferencesDS.setDriverStatus(context, new Status(Status.OCCUPIED, false));
        SharedPreferencesDS.setEnableAutomaticPositioning(context, false);

        if (ServiceUtil.isServiceRunning("com.lanberen.siga.service.LocationService", context)) {
            context.stopService(new Intent(context, LocationService.class));

            if (LocationService.getInstance() != null) {
                // Sent after stopService, and it reaches the service only while its instance is
                // still non-null.
                LocationService.getInstance().sendMessage(new Status(Status.OCCUPIED, false));
            }
        }

        sendBroadcastUpdate(context);
    }

    private void sendBroadcastUpdate(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.update_profile.action");
        context.sendBroadcast(intent);
    }
}
