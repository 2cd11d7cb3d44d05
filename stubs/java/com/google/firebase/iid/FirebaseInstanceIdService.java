/*
 * Stand-in for Firebase Instance ID (FirebaseInstanceIdService): a plain Service whose onTokenRefresh() hook is
 * called by whoever plays the token server's part (a run or a test); it binds to nothing.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Hook for a new token; subclasses read it with FirebaseInstanceId.getInstance().getToken(). */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
