/*
 * Stand-in for Firebase Cloud Messaging (FirebaseMessagingService): a plain Service whose
 * onMessageReceived(RemoteMessage) hook is called by whoever plays the push server's part (a run or a test);
 * it binds to nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Hook for one incoming message. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
