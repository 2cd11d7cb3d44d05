/*
 * Shows a navigation table for one feature whose name comes from the launching intent. The module
 * config for that name supplies the title, so the extra must name a module that PEConfigReader
 * returns.
 */
package de.rennemex.mlfbase.features.submenu;

import android.os.Bundle;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.generic.fragments.NavigationTableFragment;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Lists the sub-features of the SubMenu module named in CALLER_FEATURENAME, titled with the
 * module's "Title".
 */
public class SubMenuActivity extends BaseActivity {

    protected String featureName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nodata);
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment goes in with replace rather than add, so running onCreate again swaps the
        // fragment in the wrapper container instead of stacking a second one.
        getFragmentManager().beginTransaction().replace(R.id.wrapper, NavigationTableFragment.getInstance(featureName)).commit();
    }
}
