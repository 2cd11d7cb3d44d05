package de.rennemex.mlfbase.utility;

import android.content.Context;
import android.content.Intent;

import de.rennemex.mlfbase.service.GooglePushMobilePortalMobileService;

public class ServiceUtils {

    /**
     * Starts the service; a start the system refuses (app in the background) is only logged.
     */
    public static void startService(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.LogError("ServiceUtils: service not started: " + e.getMessage());
        }
    }

    /**
     * Registers the push token with the push portal again, e.g. after the content group changed.
     */
    public void sendRegistrationToServer(Context context) {
        Intent intent = new Intent(context, GooglePushMobilePortalMobileService.class);
        intent.setAction(GooglePushMobilePortalMobileService.ACTION_REGISTER_TO_MOBILEPORTAL);
        startService(context, intent);
    }
}
