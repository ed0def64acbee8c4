package com.lanberen.siga.fcm;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanberen.siga.service.MessageService;

import java.util.Map;

import rx.Observable;

/**
 * Receives the push messages of the app and gives out its push token.
 */
public class MessagingService extends FirebaseMessagingService {

    /**
     * A chat push carries its texts and the chat it opens in the data: sender, body,
     * notificationId, chatId, chatName, chatDate and chatDateLastMessage.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        new MessageService(this).onMessageReceived(data.get("sender"), data.get("body"), data);
    }

    /**
     * Emits this device's push token, sent as the app's device id at login, and completes; fails
     * when no token comes. The token does not depend on the user who logs in.
     */
    public static Observable<String> getFirebaseToken(String userId) {
        return Observable.create(subscriber ->
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        subscriber.onError(task.getException() != null ? task.getException()
                                : new IllegalStateException("No push token"));
                    } else if (task.getResult() == null) {
                        subscriber.onError(new IllegalStateException("No push token"));
                    } else {
                        subscriber.onNext(task.getResult());
                        subscriber.onCompleted();
                    }
                }));
    }
}
