package de.rennemex.mlfbase.utility.alert_dialog;

/**
 * Checks the text entered in a password dialog and tells the dialog how to go on.
 */
public interface DialogResultCallback {
    TextDialogResult result(String input);
}
