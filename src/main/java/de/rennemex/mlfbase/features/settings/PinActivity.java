package de.rennemex.mlfbase.features.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Asks for the PIN of the Settings module ("AdvancedSettingsPin") before the settings open. Reached
 * from the hidden advanced-settings menu of SettingsActivity and, in kiosk mode, in place of
 * SettingsActivity. "openRegularSettings" (default false) selects the regular settings screen
 * instead of the advanced one.
 */
public class PinActivity extends BaseActivity {

    private String featureName;
    private boolean openRegularSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        openRegularSettings = getIntent().getBooleanExtra("openRegularSettings", false);
        setTitle(PEConfigReader.getModule(Feature.Settings).getString("Title"));

        final EditText pinInput = findViewById(R.id.pin_input);
        findViewById(R.id.pin_button).setOnClickListener(v -> checkPin(pinInput.getText().toString()));
    }

    /**
     * Without a configured PIN no input is accepted.
     */
    private void checkPin(String pin) {
        String expectedPin = PEConfigReader.getModule(Feature.Settings).getString("AdvancedSettingsPin");

        if (!TextUtils.isEmpty(expectedPin) && expectedPin.equals(pin)) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("CALLER_FEATURENAME", featureName);
            intent.putExtra("advancedsettings", !openRegularSettings);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
        }
    }
}
