/*
 * Scans a barcode from the camera preview and returns it to the caller. onCreate sets the title
 * and optional free text, configures the ZXing reader with TRY_HARDER, and asks for camera
 * permission; a grant opens the camera, a denial finishes with RESULT_CANCELED. The camera and the
 * preview surface can become ready in either order: startCamera starts the preview if the surface
 * exists, and surfaceCreated does so if the camera exists. Each preview frame goes to
 * onPreviewFrame, which decodes it and, on the first hit, returns the text in a Barcode, releases
 * the camera and finishes. onPause releases the camera, and onResume reopens it once permission
 * was granted.
 */
package de.rennemex.mlfbase.features.barcodereader;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.gun0912.tedpermission.PermissionListener;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PermissionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Camera screen that reads a barcode from the preview frames. The first code read ends it with
 * RESULT_OK and the parcelable extra "Barcode"; back ends it with RESULT_CANCELED.
 */
public class BarcodeCaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null while released; startCamera returns early when it is set, so repeated calls do not open
     * it twice.
     */
    private Camera camera;
    /**
     * Null until the surface exists and again after it is destroyed.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Set by the permission callback; onResume reopens the camera only after it is true.
     */
    private boolean permissionGranted = false;
    /**
     * One reader serves all frames and is reset after each decode.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        String featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        // The title is set only when a module is configured for the name.
        if (featureName != null && PEConfigReader.getModuleByString(featureName) != null) {
            setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        }

        TextView freeText = findViewById(R.id.barcodeFreeText);
        String text = getIntent().getStringExtra("FREE_TEXT");
        freeText.setText(text);
        // Hidden when FREE_TEXT is absent or empty.
        freeText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER spends more time per frame for better detection.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        ((SurfaceView) findViewById(R.id.barcodePreview)).getHolder().addCallback(this);

        PermissionUtils.checkCameraPermission(this, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                permissionGranted = true;
                // Opens the camera right away, since onResume may already have run before the
                // grant.
                startCamera();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(BarcodeCaptureActivity.this, R.string.permissions_denied_toast_text, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is released in onPause and opened again here once permission is known.
        if (permissionGranted) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        // The camera is freed while paused; onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    /**
     * Opens the camera and starts taking frames; the preview shows once the surface exists.
     */
    private void startCamera() {
        // Skips when the camera is already open or the activity is ending, e.g. after a result was
        // set.
        if (camera != null || isFinishing()) {
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera; exceptions such as a
            // busy camera are logged.
            camera = Camera.open();
        } catch (Exception e) {
            Logger.LogError("BarcodeCaptureActivity: camera not available");
        }
        if (camera == null) {
            return;
        }
        // Continuous focus is set only when the AutoFocus extra is true and the device lists that
        // mode.
        if (getIntent().getBooleanExtra("AutoFocus", false)) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        }
        camera.setPreviewCallback(this);
        // Without a surface yet, surfaceCreated starts the preview later.
        if (surfaceHolder != null) {
            showPreview();
        }
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.LogError("BarcodeCaptureActivity: preview failed");
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first, so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops but the camera is kept; surfaceCreated starts it again.
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Decodes one NV21 frame; its first width × height bytes are the luminance plane. A frame
     * without a readable code is skipped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Drops frames that arrive after a result was already set.
        if (isFinishing() || data == null || frameCamera == null) {
            return;
        }
        // Frame size comes from the camera's current preview size, not from the surface.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        Result result;
        try {
            // The crop is the full frame (offset 0,0, full width and height) and is not mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // A frame with no code and a decode error both just skip this frame.
            return;
        } finally {
            // Reset runs on every path, clearing the state decodeWithState kept from this frame.
            reader.reset();
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Barcode", new Barcode(result.getText()));
        setResult(RESULT_OK, resultIntent);
        // Released before finish, so no further frames are delivered.
        releaseCamera();
        finish();
    }
}
