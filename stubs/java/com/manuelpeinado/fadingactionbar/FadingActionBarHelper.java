/*
 * Stand-in for FadingActionBar (FadingActionBarHelper): only the members this app calls. createView stacks the
 * header layout above the content layout in a vertical ScrollView; initActionBar gives the action
 * bar its background, which is not faded.
 */
package com.manuelpeinado.fadingactionbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class FadingActionBarHelper {

    private int headerLayout;
    private int contentLayout;
    private Drawable actionBarBackground;

    public FadingActionBarHelper headerLayout(int layoutResId) {
        headerLayout = layoutResId;
        return this;
    }

    public FadingActionBarHelper contentLayout(int layoutResId) {
        contentLayout = layoutResId;
        return this;
    }

    /** Accepted for the callers' chain; with no fading drawn there is no light or dark bar to choose. */
    public FadingActionBarHelper lightActionBar(boolean light) {
        return this;
    }

    public FadingActionBarHelper actionBarBackground(Drawable drawable) {
        actionBarBackground = drawable;
        return this;
    }

    public void initActionBar(Activity activity) {
        if (activity.getActionBar() != null && actionBarBackground != null) {
            activity.getActionBar().setBackgroundDrawable(actionBarBackground);
        }
    }

    public View createView(LayoutInflater inflater) {
        LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        inflater.inflate(headerLayout, column, true);
        inflater.inflate(contentLayout, column, true);
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.addView(column, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return scrollView;
    }
}
