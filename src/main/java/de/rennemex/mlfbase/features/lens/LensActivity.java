/*
 * Shows a zoomable camera preview once the camera permission is granted, and shows a toast and
 * closes if it is denied. continueLoading opens the camera and adds a ZoomCameraPreview to the
 * camera_preview container. onPause and onDestroy release the camera, and onResume opens it again
 * when it is null, replacing any existing preview with one bound to the new camera. Page views go
 * to analytics after loading and again on every restart.
 */
package de.rennemex.mlfbase.features.lens;

import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PermissionUtils;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.widgets.ZoomCameraPreview;

import java.io.IOException;
import java.util.ArrayList;

public class LensActivity extends BaseActivity {

    private Camera camera;
    private ZoomCameraPreview mPreview;
    private String featureName;

    public static int zoomFactor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lens);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The rest of the setup waits for the permission callback; on denial the activity finishes
        // without opening the camera.
        PermissionUtils.checkCameraPermission(this, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                continueLoading();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(LensActivity.this, R.string.permissions_denied_toast_text, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void continueLoading() {

        // getCameraInstance returns null when opening fails, and that null goes to the preview
        // unchanged.
        camera = getCameraInstance();

        // Create our Preview view and add it to the preview container.
        mPreview = new ZoomCameraPreview(this, camera);
        FrameLayout preview = findViewById(R.id.camera_preview);
        preview.addView(mPreview);

        trackViewGA();
    }

    /**
     * Sends GA tracking data
     */
    private void trackViewGA()  {

        ConfigModuleWrapper wrapper = new ConfigModuleWrapper(featureName);
        // The analytics title is sent both as the feature type and as the screen name.
        GA.trackView(wrapper.getTitleAnalytics(), wrapper.getTitleAnalytics(), wrapper.getTitle());
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        trackViewGA();
    }

    private void releaseCamera(){

        if (camera != null){
            // The preview callback is cleared before release so that no frames are delivered to a
            // camera that has been released.
            camera.setPreviewCallback(null);
            camera.release();
            // Setting the field to null is what tells onResume to open the camera again.
            camera = null;
        }
    }

    private static Camera getCameraInstance(){

        Camera c = null;

        try {
            // Camera.open() with no argument opens the first back-facing camera; any exception is
            // swallowed and gives null.
            c = Camera.open();
        }
        catch (Exception e){

        }
        return c;
    }

    @Override
    protected void onResume() {

        // Reopens only when no camera is held, as after onPause. The preview is swapped only if
        // one was already created, because a preview keeps the camera it was built with.
        if(camera == null) {
            camera = getCameraInstance();

            try {
                if(camera != null) camera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The preview keeps the camera it was made with, so the reopened one gets a new preview.
            if (mPreview != null) {
                FrameLayout preview = findViewById(R.id.camera_preview);
                preview.removeView(mPreview);
                mPreview = new ZoomCameraPreview(this, camera);
                preview.addView(mPreview);
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        releaseCamera();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();

        super.onDestroy();
    }
}
