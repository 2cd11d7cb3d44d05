/*
 * Reacts to a refreshed Firebase instance ID token by logging it and then, on the main thread,
 * starting the GCM registration and, when the device is online, the mobile portal service with a
 * register action.
 */
package de.rennemex.mlfbase;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import de.rennemex.mlfbase.service.GooglePushMobilePortalMobileService;
import de.rennemex.mlfbase.utility.GCMUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.ServiceUtils;

public class ACKFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private final static String TAG = "ACKFirebaseIIDService";
    /**
     * Bound to the main looper so the posted registration work runs on the UI thread rather than
     * on the thread that delivers the token callback.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.LogDebug("Refreshed token: " + refreshedToken);

        sendRegistrationToServer();
    }

    /**
     * Starts the GCM registration and, when online, the registration at the mobile portal.
     */
    private void sendRegistrationToServer() {
        handler.post(() -> {
            GCMUtil instance = GCMUtil.getInstance();
            instance.startRegistration();
            // When offline, only the GCM registration is started and the portal service is
            // skipped.
            if (NetworkStateUtil.isOnline(ACKFirebaseInstanceIDService.this)) {
                Intent intent = new Intent(ACKFirebaseInstanceIDService.this, GooglePushMobilePortalMobileService.class);
                // Priority 1 and the combined GCM-and-portal registration action are what the
                // started service receives as its request.
                intent.putExtra("priority", 1);
                intent.setAction("de.rennemex.actions.REGISTER_TO_GCM_AND_MOBILEPORTAL");
                ServiceUtils.startService(App.getInstance(), intent);
            }
        });
    }

}
