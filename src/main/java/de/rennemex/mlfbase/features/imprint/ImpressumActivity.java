/*
 * Shows the legal notice of the module named in "CALLER_FEATURENAME". onCreate reads that module's
 * "Title" for the screen title and renders its HTML "Text" with tappable links. A button opens
 * LicenseActivity for the open-source licenses.
 */
package de.rennemex.mlfbase.features.imprint;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.licenselist.LicenseActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * The legal notice of the LegalNotice module named in CALLER_FEATURENAME: its "Title" and its
 * HTML "Text", with a button to the open-source licenses.
 */
public class ImpressumActivity extends BaseActivity {

    protected String featureName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressum);
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        ConfigModule module = PEConfigReader.getModuleByString(featureName);
        setTitle(module.getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        String text = module.getString("Text");
        TextView textView = findViewById(R.id.impressum_text);
        // With an empty or missing Text the view keeps what the layout gives it, and no movement
        // method is set.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(HtmlUtil.fromHtml(text));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Inside the lambda, this is the activity, so the intent starts from the activity context
        // and needs no new-task flag, unlike the application-context start in BasicListAdapter.
        findViewById(R.id.impressum_licenses).setOnClickListener(v -> startActivity(new Intent(this, LicenseActivity.class)));
    }
}
