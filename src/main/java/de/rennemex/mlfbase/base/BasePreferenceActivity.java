package de.rennemex.mlfbase.base;

import android.preference.PreferenceActivity;

/**
 * Base of the settings screen. It does not register on the bus: SettingsActivity does that
 * itself.
 */
@SuppressWarnings("deprecation")
public class BasePreferenceActivity extends PreferenceActivity {
}
