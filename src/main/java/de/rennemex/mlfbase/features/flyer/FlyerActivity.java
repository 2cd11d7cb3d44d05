package de.rennemex.mlfbase.features.flyer;

import android.os.Bundle;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragmentActivity;
import de.rennemex.mlfbase.features.flyer.fragment.FlyerDetailSlideshowFragment;
import de.rennemex.mlfbase.features.flyer.fragment.FlyerGridFragment;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Flyer pages of the feature in "CALLER_FEATURENAME": a thumbnail grid, and a tap on a thumbnail
 * opens the slideshow at that page. Back returns to the grid.
 */
public class FlyerActivity extends BaseFragmentActivity {

    private String featureName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flyer);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After a configuration change the fragment manager restores the shown fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.wrapper, FlyerGridFragment.newInstance(featureName)).commit();
        }
    }

    /**
     * Shows the slideshow at the given page on top of the grid.
     */
    public void showSlideshow(int selectedIndex) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.wrapper, FlyerDetailSlideshowFragment.newInstance(featureName, selectedIndex))
                .addToBackStack(null)
                .commit();
    }
}
