/*
 * Places an invisible, non-focusable overlay window across the top of the screen, sized to the
 * system status bar's height. Its view group takes every touch that lands on it, so the status bar
 * beneath cannot be pulled down. The overlay is added through the application context's window
 * manager, and nothing in this class removes it again.
 */
package de.rennemex.mlfbase.utility;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

public class SureLockUtils {
    public static void preventStatusBarExpansion(Context context) {
        WindowManager manager = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        // A system-level window type lets the strip sit above other windows, including the status
        // bar area.
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        // Being not focusable leaves keyboard focus with the app below. Being not touch modal lets
        // touches outside the strip pass through, so only the strip itself is blocked.
        localLayoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // The height comes from the platform's own status bar dimension resource. When that
        // resource is not found (id 0), a fallback of 60 pixels is used.
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        int result = 60;
        if (resourceId > 0)
        {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        localLayoutParams.height = result;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.format = PixelFormat.TRANSPARENT;

        CustomViewGroup view = new CustomViewGroup(context);

        manager.addView(view, localLayoutParams);
    }

    public static class CustomViewGroup extends ViewGroup {
        public CustomViewGroup(Context context) {
            super(context);
        }

        /**
         * The group has no children, so layout has nothing to place.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Request all events
            return true;
        }
    }}
