/*
 * Sets margins and padding on an Android view, where -1 for a side keeps its current value, plus a
 * shortcut that changes only the top margin.
 */
package de.rennemex.mlfbase.utility;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUtils {
    public static void setTopMargin(View view, int dp) {
        setMargins(view, -1, dp, -1, -1);
    }

    // A value of -1 keeps the current margin.
    public static void setMargins(View item, int left, int top, int right, int bottom) {
        // Views whose layout params carry no margins are left unchanged.
        if (item.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
            left = left == -1 ? params.leftMargin : left;
            top = top == -1 ? params.topMargin : top;
            right = right == -1 ? params.rightMargin : right;
            bottom = bottom == -1 ? params.bottomMargin : bottom;
            params.setMargins(left, top, right, bottom);
            // Editing the params fields in place does not start a new layout pass, so one is
            // requested here.
            item.requestLayout();
        }
    }

    // A value of -1 keeps the current padding.
    public static void setPadding(View item, int left, int top, int right, int bottom) {
        left = left == -1 ? item.getPaddingLeft() : left;
        top = top == -1 ? item.getPaddingTop() : top;
        right = right == -1 ? item.getPaddingRight() : right;
        bottom = bottom == -1 ? item.getPaddingBottom() : bottom;
        item.setPadding(left, top, right, bottom);
    }
}
