package de.rennemex.mlfbase.utility.alert_dialog;

/**
 * close ends the dialog with YES. Otherwise the dialog stays open, showing message and yes as its
 * new message and button text when they are non-empty, and clearing the input when refreshInput.
 */
public class TextDialogResult {
    public boolean close;
    public String message;
    public String yes;
    public boolean refreshInput;

    public TextDialogResult(boolean close, String message, String yes, boolean refreshInput) {
        this.close = close;
        this.message = message;
        this.yes = yes;
        this.refreshInput = refreshInput;
    }

    public TextDialogResult(boolean close, String message) {
        this(close, message, null, false);
    }
}
