package de.rennemex.mlfbase.features.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text setting stored under its key in the given preferences (not the preference manager's). A
 * tap opens a dialog with the current value; the summary shows the saved value, or the hint while
 * it is empty.
 */
public class EditTextPreference extends Preference {

    private final String prefKey;
    private final SharedPreferences prefs;
    private final String hint;

    public EditTextPreference(Context context, AttributeSet attrs, String key, SharedPreferences prefs, String hint) {
        super(context, attrs);
        this.prefKey = key;
        this.prefs = prefs;
        this.hint = hint;
        setSummary(hint);
    }

    @Override
    protected void onClick() {
        final EditText input = new EditText(getContext());
        input.setHint(hint);
        input.setText(prefs.getString(prefKey, ""));
        input.setSingleLine(true);

        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String value = input.getText().toString();
                    prefs.edit().putString(prefKey, value).apply();
                    setSummary(value.isEmpty() ? hint : value);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
