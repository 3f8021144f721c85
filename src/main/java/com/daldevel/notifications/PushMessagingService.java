package com.daldevel.notifications;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the app's push messages and shows each one as a notification that opens the app with
 * the message's deep link (NotificationsManager.sendNotification).
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        NotificationsManager.sendNotification(this, remoteMessage);
    }
}
