/*
 * Lets the user zoom and pan an image by replacing the view's scale type with a matrix on the
 * first touch. onTouchEvent hands each event to a ScaleGestureDetector, whose onScale scales
 * imageMatrix about the pinch focus, and itself translates the matrix on one-finger moves. zoom
 * holds the total factor relative to the first matrix, and lastX and lastY carry the previous
 * pointer position from one event to the next.
 */
package de.rennemex.mlfbase.features.generic.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom by pinching (1x to 4x of the image as first shown) and move by
 * dragging with one finger.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper bound of zoom, relative to the image as first placed.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The target zoom is clamped to 1..MAX_ZOOM and divided by the current zoom to get
                // the step. For example, at zoom 3.5 a gesture factor of 1.5 targets 5.25, clamps
                // to 4 and gives a step of 4/3.5, about 1.14; at zoom 1 a pinch of 0.8 gives a
                // step of 1.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            // Starts from the image as the layout's scale type placed it.
            imageMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during a pinch or with several fingers do not translate, but the position
                // below is still updated, so the next one-finger drag starts without a jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(imageMatrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Dragging goes on with the finger that stays down.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            default:
                break;
        }
        // Returning true claims the gesture, so the MOVE and POINTER_UP events that follow keep
        // arriving here.
        return true;
    }
}
