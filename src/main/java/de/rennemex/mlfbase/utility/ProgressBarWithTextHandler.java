package de.rennemex.mlfbase.utility;

import android.content.Context;

/**
 * A ProgressBarHandler whose dialog shows a message beside the spinner.
 */
public class ProgressBarWithTextHandler extends ProgressBarHandler {

    public ProgressBarWithTextHandler(Context context, String message) {
        super(context, message);
    }
}
