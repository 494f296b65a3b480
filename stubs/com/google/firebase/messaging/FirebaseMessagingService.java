// Stand-in for Firebase's FirebaseMessagingService (Google's push service cannot be reached here):
// a Service whose subclass is told of each push message and of a new token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import messaging.RemoteMessage;

/**
 * Nothing in this stub ever calls onMessageReceived or onNewToken, unlike Firebase.
 */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
