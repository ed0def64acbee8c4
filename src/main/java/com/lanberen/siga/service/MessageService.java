package com.lanberen.siga.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Message;
import com.lanberen.siga.persistance.dao.MessageDao;
import com.lanberen.siga.ui.activities.ChatMessageActivity;
import com.lanberen.siga.ui.activities.MessageActivity;
import com.lanberen.siga.util.NotificationUtil;

import java.util.Collections;
import java.util.Map;

public class MessageService {

    private Context context;

    public MessageService(Context context){
        this.context = context;
    }

    /**
     * The arrival time is stamped before saving, so the stored message carries local receive time,
     * not send time.
     */
    public void onMessageReceived(Message message){
        message.setDateReceived(System.currentTimeMillis());
        MessageDao messageDao = new MessageDao();
        messageDao.saveMessage(context, message);
        sendNotification(message.getSender(), message.getBody(), Collections.singletonMap("senderId", message.getSenderId()));
    }

    public void onMessageReceived(String sender, String body, Map<String, String> data){
        sendNotification(sender, body, data);
    }

    /**
     * Create and show a notification for a received message that opens its chat. A stored
     * message's data holds only its senderId: it opens that conversation in MessageActivity, under
     * notification id 0, which no chat message has.
     */
    private void sendNotification(String title, String body, Map<String, String> data) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean stored = data.containsKey("senderId");
        Intent intent = new Intent(context, stored ? MessageActivity.class : ChatMessageActivity.class);
        if (stored) {
            intent.putExtra("sender", data.get("senderId"));
        } else {
            // All extras come from data; the dates must parse as longs.
            intent.putExtra("chatName",data.get("chatName"));
            intent.putExtra("chatId",data.get("chatId"));
            intent.putExtra("chatDate",Long.parseLong(data.get("chatDate")));
            intent.putExtra("chatDateLastMessage", Long.parseLong(data.get("chatDateLastMessage")));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // notificationId must parse as an int or Integer.valueOf throws. Extras do not distinguish
        // PendingIntents, so the id is the request code: FLAG_CANCEL_CURRENT then cancels only the
        // intent of an earlier notification with the same id, and each other one opens its chat.
        int notificationId = stored ? 0 : Integer.valueOf(data.get("notificationId"));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, NotificationUtil.createChannel(notificationManager, NotificationUtil.CHANNEL_MESSAGES))
                        .setSmallIcon(R.drawable.ic_notification_message)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        notificationBuilder.setContentIntent(pendingIntent);

        // Reusing an id replaces that earlier notification.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
    
}
