/*
 * A callback interface with one method, handed the DialogResult, YES or NO.
 */
package de.rennemex.mlfbase.utility.alert_dialog;

public interface DialogResultListener {
    void dialogResult(DialogResult result);
}
