/*
 * Fetches the Firebase instance token and stores it as the push registration id, together with the
 * app version code, in the preferences file named after DashboardActivity. getRegistrationId
 * returns the stored id only while the version code still matches. Otherwise, and when no id is
 * stored, it returns an empty string, so callers treat "" as "not registered".
 */
package de.rennemex.mlfbase.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.features.dashboard.DashboardActivity;

public class GCMUtil  {

    /**
     * Public so other code can read the same key from these preferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Lazily created singleton; getInstance does no locking, so it is meant to be called from one
     * thread.
     */
    private static GCMUtil instance;

    public static GCMUtil getInstance() {
        if(instance==null) {
            instance = new GCMUtil();
        }
        return instance;
    }

    /*
     * gets the firebase token and stores it as registration id
     */
    public String startRegistration() {

        // getToken may return null or empty before Firebase has a token; nothing is stored then,
        // and the same value is returned to the caller.
        String tokenId = FirebaseInstanceId.getInstance().getToken();
        if(!TextUtils.isEmpty(tokenId)) {
            storeRegistrationId(App.getInstance(), tokenId);
        }
        return tokenId;
    }

    /*
     * Store the registration id
     */
    private void storeRegistrationId(Context context, String regId) {

        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("MLF", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the id is on disk when this returns.
        editor.commit();

    }

    /*
     * Get the stored registration id.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logger.LogWarning("GCMUtil : Registration not found in cache.");
            return "";
        }
        // The stored id only counts for the app version it was saved with
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Logger.LogWarning("GCMUtil : pp version changed.");
            return "";
        }

        return registrationId;
    }

    /*
     * Get the application's shared preferences.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // stored in the same preferences as the dashboard activity
        return App.getInstance().getSharedPreferences(DashboardActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

	/*
     * Get the application's version code from the context.
	 */

    private static int getAppVersion(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode changes with each release, which is what invalidates the stored id.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as unrecoverable and rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
