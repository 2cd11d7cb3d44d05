/*
 * Builds alert dialogs and shows them on the main thread, reporting button presses to a
 * DialogResultListener as YES or NO. The showDialog overloads default to the light Material theme
 * and post to a main-looper handler, which then calls createDialog. If createDialog returns null,
 * nothing is shown. showPasswordDialog adds a masked text field and replaces the positive button's
 * listener once the dialog is shown, so an input callback can check the text and keep the dialog
 * open with updated text.
 */
package de.rennemex.mlfbase.utility.alert_dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.utility.HtmlUtil;

public class AlertDialogHelper {
    /**
     * Because this handler is bound to the main looper, dialogs can be requested from any thread
     * and are still built and shown on the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void showDialog(Context ctx, String title, String message, String yes, String no) {
        showDialog(ctx, true, null, title, message, yes, no);
    }

    public static void showDialog(Context ctx, DialogResultListener dialogResult, String title, String message, String yes, String no) {
        showDialog(ctx, true, dialogResult, title, message, yes, no);
    }

    /**
     * This call does not block. The dialog is built later on the main thread, so whether it
     * appears depends on the Activity's state at that later moment.
     */
    public static void showDialog(
            final Context ctx,
            final boolean isThemeHoloLight,
            final DialogResultListener dialogResult,
            final String title,
            final String message,
            final String yes,
            final String no) {
        mHandler.post(new Runnable() {
            public void run() {
                AlertDialog alertDialog = createDialog(ctx, isThemeHoloLight, dialogResult, title, message, yes, no);
                if (alertDialog != null)
                    alertDialog.show();
            }
        });
    }

    public static AlertDialog createDialog(Context ctx, DialogResultListener dialogResult, final String title, String message, String yes, String no)
    {
        return createDialog(ctx, true, dialogResult, title, message, yes, no);
    }

    public static AlertDialog createDialog(
            final Context ctx,
            final boolean isThemeHoloLight,
            final DialogResultListener dialogResult,
            final String title,
            String message,
            final String yes,
            final String no) {
        // A dialog needs an Activity window. A non-Activity context, or an Activity that is
        // finishing, yields null instead of a dialog.
        if (!(ctx instanceof Activity) || ((Activity)ctx).isFinishing())
            return null;

        AlertDialog.Builder builder;
        if (isThemeHoloLight)
            builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(ctx);

        // The message is parsed as HTML, so any markup in it is rendered. An empty or null message
        // leaves the dialog without body text.
        if(!TextUtils.isEmpty( message))
            builder.setMessage(
                    HtmlUtil.fromHtml(message)
            );

        if(!TextUtils.isEmpty( title))
            builder.setTitle(title);

        // An empty yes label falls back to "OK", so a positive button always exists. For example,
        // yes = null gives an OK button that reports YES.
        builder.setPositiveButton(TextUtils.isEmpty(yes) ? "OK" : yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (dialogResult != null) {
                    dialogResult.dialogResult(DialogResult.YES);
                }
            }
        });

        // The negative button exists only when a no label is given. Cancelling by back press or by
        // an outside touch invokes neither callback.
        if(!TextUtils.isEmpty(no))
            builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (dialogResult != null) {
                        dialogResult.dialogResult(DialogResult.NO);
                    }
                }
            });

        return builder.create();
    }

    public static void showPasswordDialog(
            final Context ctx,
            final DialogResultListener dialogResult,
            final String title,
            final String message,
            final String yes,
            final String no,
            final DialogResultCallback inputCallback) {
        // Here the finishing check runs before posting, not at build time as in createDialog. The
        // context must be an Activity for this cast to succeed.
        if (((Activity)ctx).isFinishing())
            return;

        mHandler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert);

                final EditText passwordInput = new EditText(ctx);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput.setTextColor(Color.BLACK);
                passwordInput.setHint("Passwort");
                passwordInput.requestFocus();
                // Einen Seitenabstand für das Input Feld setzen
                passwordInput.setPadding((int)(15 * App.getInstance().scale), 0, 0, 0);

                if(!TextUtils.isEmpty(message))
                    builder.setMessage(
                            HtmlUtil.fromHtml(message)
                    );

                if(!TextUtils.isEmpty(title))
                    builder.setTitle(title);

                builder.setView(passwordInput);

                // The empty handler only creates the button. Its real listener is installed once
                // the dialog is shown, because a click on a builder-set button closes the dialog
                // automatically.
                builder.setPositiveButton(TextUtils.isEmpty(yes) ? "OK" : yes,(dialogInterface, i) -> {});

                if(!TextUtils.isEmpty(no))
                    builder.setNegativeButton(no,(dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        if (dialogResult != null) {
                            dialogResult.dialogResult(DialogResult.NO);
                        }
                    });

                // The dialog is not cancelable, so it closes only through the no button, if one
                // exists, or through accepted input.
                builder.setCancelable(false);

                AlertDialog d = builder.create();
                // The positive button is fetched here, once the dialog is shown, so that its click
                // listener can be replaced.
                d.setOnShowListener(dialogInterface -> {
                    Button okButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setOnClickListener( v -> {
                        // With no input callback, the OK button does nothing and the dialog stays
                        // open.
                        if (inputCallback != null) {
                            TextDialogResult r = inputCallback.result(passwordInput.getText().toString());
                            // If close is true, the dialog is dismissed and YES is reported.
                            // Otherwise it stays open: a non-empty message or yes replaces the
                            // body text or button label, and refreshInput clears the field. For
                            // example, a wrong password could return close=false with a new
                            // message.
                            if (r.close) {
                                d.dismiss();
                                if (dialogResult != null)
                                    dialogResult.dialogResult(DialogResult.YES);
                            } else {
                                if (!TextUtils.isEmpty(r.message))
                                    d.setMessage(r.message);
                                if (!TextUtils.isEmpty(r.yes))
                                    okButton.setText(r.yes);
                                if (r.refreshInput)
                                    passwordInput.setText("");
                            }
                        }
                    });
                });
                d.show();
            }
        });
    }
}
