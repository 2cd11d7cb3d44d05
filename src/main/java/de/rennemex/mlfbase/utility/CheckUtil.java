package de.rennemex.mlfbase.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.PowerManager;

import de.rennemex.mlfbase.App;

/**
 * Device state checks. The forms without a Context use the App instance.
 */
public class CheckUtil {

    public static boolean isLocationServicesAvailable() {
        return isLocationServicesAvailable(App.getInstance());
    }

    /**
     * True when the GPS or the network location provider is switched on.
     */
    public static boolean isLocationServicesAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isBluetoothAvailable() {
        return isBluetoothAvailable(App.getInstance());
    }

    /**
     * True when the device has a Bluetooth adapter and it is switched on.
     */
    public static boolean isBluetoothAvailable(Context context) {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isBluetoothLeSupported() {
        return App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /**
     * True unless the ringer is silent, so both the normal and the vibrate mode vibrate.
     */
    public static boolean isVibratorOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * True when an installed app can open a PDF.
     */
    public static boolean canDisplayPdf(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/pdf");
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * The app counts as in the background while none of its activities is in the foreground.
     */
    public static boolean isAppInBackground() {
        return App.getInstance().getScreentActivity() == null;
    }
}
