package de.rennemex.mlfbase.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A spinning progress dialog over the current screen. show() and hide() may be called from any
 * thread; they run on the main thread. A dialog needs a live Activity, so with another context
 * (such as the App) nothing is shown.
 */
public class ProgressBarHandler {

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String message;
    private ProgressDialog dialog;

    public ProgressBarHandler(Context context) {
        this(context, null);
    }

    protected ProgressBarHandler(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public void show() {
        runOnMainThread(() -> {
            if (!(context instanceof Activity) || ((Activity) context).isFinishing())
                return;
            if (dialog == null) {
                dialog = new ProgressDialog(context);
                dialog.setIndeterminate(true);
                if (message != null)
                    dialog.setMessage(HtmlUtil.fromHtml(message));
            }
            if (!dialog.isShowing())
                dialog.show();
        });
    }

    public void hide() {
        runOnMainThread(() -> {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mHandler.post(runnable);
    }
}
