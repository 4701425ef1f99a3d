/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging is not served by a
 * package registry): the service base that the cloud messaging client calls with each received message and each new
 * registration token. Here the host (a test or the example app) calls the two callbacks itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each message the app receives. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token is issued for this app. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
