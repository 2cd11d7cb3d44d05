package de.rennemex.mlfbase.base;

import android.preference.PreferenceActivity;

/**
 * Base of the settings screen, with the config's action bar colour. It does not register on the
 * bus: SettingsActivity does that itself.
 */
@SuppressWarnings("deprecation")
public class BasePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.colorActionBar(this);
    }
}
