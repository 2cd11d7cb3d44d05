package de.rennemex.mlfbase;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.rennemex.mlfbase.utility.Logger;

import java.util.Map;

/**
 * Forwards FCM data messages to ACKFirebaseMessanger on the main thread.
 */
public class ACKFirebaseMessagingService extends FirebaseMessagingService {

    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.LogDebug("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.LogDebug("Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage);

        } else {
            Logger.LogDebug("Message data payload: " + "NO DATA!!");
        }
    }

    /**
     * Passes the data payload as intent extras to ACKFirebaseMessanger on the main thread.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        // Each message gets a fresh ACKFirebaseMessanger, so no field state carries over from an
        // earlier message.
        handler.post(() -> {
            Intent intent = new Intent();
            for (Map.Entry<String, String> e : remoteMessage.getData().entrySet()) {
                // Every data entry becomes a String extra; onMessage reads the "data" extra to
                // pick the chat path.
                intent.putExtra(e.getKey(), e.getValue());
            }
            new ACKFirebaseMessanger().onMessage(App.getInstance(), intent);
        });
    }
}
