package de.rennemex.mlfbase.utility.alert_dialog;

/**
 * The button a dialog was closed with.
 */
public enum DialogResult {
    YES,
    NO
}
