package com.lanberen.siga.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

/**
 * Posts, finds and cancels the app's notifications by id. Alerts (driving rules) go to a channel
 * that sounds; the others (location service state) to a quiet one; chat messages to their own.
 * Channels exist from API 26.
 */
public class NotificationUtil {

    public static final String CHANNEL_ALERTS = "siga_alerts";
    public static final String CHANNEL_STATUS = "siga_status";
    public static final String CHANNEL_MESSAGES = "siga_messages";

    /**
     * Builds the notification, posts it under id (replacing one with the same id) and returns it.
     * A tap opens cls. autoCancel removes it on that tap; color 0 keeps the default colour; alert
     * plays the sound and vibration of an alert.
     */
    public static Notification setNotification(Context context, Class<?> cls, int id, String title, String message,
                                               int icon, boolean autoCancel, int color, boolean alert) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = alert ? CHANNEL_ALERTS : CHANNEL_STATUS;
        createChannel(manager, channelId);

        Intent intent = new Intent(context, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(autoCancel)
                .setColor(color);
        if (alert) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOnlyAlertOnce(true);
        }

        Notification notification = builder.build();
        manager.notify(id, notification);
        return notification;
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    /**
     * Whether a notification with this id is showing (known from API 23; false before).
     */
    public static boolean isNotificationVisible(Context context, int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the channel (one of the CHANNEL_ constants) unless it exists, and returns its id.
     */
    public static String createChannel(NotificationManager manager, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager.getNotificationChannel(channelId) != null) {
            return channelId;
        }
        NotificationChannel channel = CHANNEL_ALERTS.equals(channelId)
                ? new NotificationChannel(channelId, "Driving alerts", NotificationManager.IMPORTANCE_HIGH)
                : CHANNEL_MESSAGES.equals(channelId)
                ? new NotificationChannel(channelId, "Messages", NotificationManager.IMPORTANCE_HIGH)
                : new NotificationChannel(channelId, "Location service", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        return channelId;
    }
}
