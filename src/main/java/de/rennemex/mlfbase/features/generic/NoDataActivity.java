/*
 * Shows a no-data placeholder for the feature named in the CALLER_FEATURENAME extra, titled with
 * that module's configured Title and with the up button enabled.
 */
package de.rennemex.mlfbase.features.generic;

import android.os.Bundle;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.widgets.NoDataFragment;

public class NoDataActivity extends BaseActivity{

    protected String featureName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nodata);
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
    }
}
