package de.rennemex.mlfbase.widgets;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.rennemex.mlfbase.utility.Logger;

/**
 * Live preview of the given camera (which may be null: then the surface stays empty). The preview
 * starts when the surface is created; pinching zooms the camera when it supports zoom.
 */
public class ZoomCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final ScaleGestureDetector scaleDetector;
    private float zoomLevel;

    public ZoomCameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor());
                return true;
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Logger.LogWarning("ZoomCameraPreview: stopPreview failed: " + e.getMessage());
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity stops and releases the camera itself.
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // Also reached with a camera the activity has already released.
            Logger.LogError("ZoomCameraPreview: preview failed: " + e.getMessage());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return true;
    }

    /** Moves the zoom by the pinch's growth in proportion to the zoom range: spreading zooms in. */
    private void zoom(float scaleFactor) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        int maxZoom = parameters.getMaxZoom();
        zoomLevel = Math.max(0, Math.min(maxZoom, zoomLevel + (scaleFactor - 1) * maxZoom));
        parameters.setZoom(Math.round(zoomLevel));
        camera.setParameters(parameters);
    }
}
