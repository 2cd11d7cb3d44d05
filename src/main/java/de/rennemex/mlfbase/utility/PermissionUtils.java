package de.rennemex.mlfbase.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Runtime permission checks. A granted permission calls onPermissionGranted at once. Otherwise,
 * on an Activity, the user is asked and the answer goes to the listener; on any other context the
 * permission counts as denied.
 */
public class PermissionUtils {

    public static void checkCameraPermission(Context context, PermissionListener listener) {
        checkPermission(context, Manifest.permission.CAMERA, listener);
    }

    public static void checkCoarseLocationPermission(Context context, PermissionListener listener) {
        checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION, listener);
    }

    public static void checkFeinLocationPermission(Context context, PermissionListener listener) {
        checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION, listener);
    }

    public static void checkWriteExternalStoragePermission(Context context, PermissionListener listener) {
        checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, listener);
    }

    private static void checkPermission(Context context, String permission, PermissionListener listener) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else if (context instanceof Activity && !((Activity) context).isFinishing()) {
            RequestFragment fragment = new RequestFragment();
            fragment.permission = permission;
            fragment.listener = listener;
            ((Activity) context).getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
        } else {
            listener.onPermissionDenied(new ArrayList<>(Collections.singletonList(permission)));
        }
    }

    /**
     * Headless fragment that asks for one permission and hands the answer to the listener, then
     * removes itself.
     */
    public static class RequestFragment extends Fragment {
        private String permission;
        private PermissionListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Re-created by the system after a configuration change: the listener is gone.
            if (listener == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(new String[]{permission}, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(new ArrayList<>(Arrays.asList(permissions)));
            }
        }
    }
}
