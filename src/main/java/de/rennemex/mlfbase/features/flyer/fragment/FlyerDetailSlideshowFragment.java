/*
 * Shows a flyer's pages in a swipeable pager with an underline indicator, starting on a chosen
 * page, and reports a screen view to analytics for that start page and for later page changes.
 * newInstance sends the first tracking call, then builds the fragment with the feature name and
 * start index set directly on its fields and keeps it across configuration changes. onCreateView
 * gives the pager an adapter for that feature, jumps to the index, binds the indicator and adds a
 * listener that reports each new page. Page numbers sent to analytics are one-based.
 */
package de.rennemex.mlfbase.features.flyer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.UnderlinePageIndicator;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.features.flyer.adapter.FlyerDetailSlideshowAdapter;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class FlyerDetailSlideshowFragment extends BaseFragment {

    /**
     * Overwritten on every newInstance call, so it refers only to the most recently created
     * fragment.
     */
    private static FlyerDetailSlideshowFragment instance = null;

    private String featureName;
    private int selectedIndex = 0;

    public static Fragment newInstance(String featureName, int selectedIndex) {
        //StartStatic Tracking
        ConfigModuleWrapper config = new ConfigModuleWrapper(featureName);
        // The label is the one-based page number, so selectedIndex 0 is reported as "1" and
        // selectedIndex 4 as "5".
        GA.trackView(config.getTitleAnalytics(),
                config.getTitleAnalytics()
                        + MLFGaIntStrings.Flyer_Detail_ScreenSuffix
                , String.valueOf(selectedIndex + 1));

        instance = new FlyerDetailSlideshowFragment();
        instance.featureName = featureName;
        instance.selectedIndex = selectedIndex;
        // The fields are set directly rather than through an arguments bundle, so retaining the
        // instance is what keeps them across configuration changes.
        instance.setRetainInstance(true);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flyer_detail_slideshow, container, false);
        final ViewPager viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(new FlyerDetailSlideshowAdapter(featureName));
        // Called before the indicator is bound, so the indicator starts on the chosen page.
        viewPager.setCurrentItem(selectedIndex);
        UnderlinePageIndicator indicator = view.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The page this listener last reported; onPageScrolled compares it with the pager's
            // current item so that the many scroll callbacks of one swipe report each new page
            // only once.
            public int currentPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                if (viewPager.getCurrentItem() != currentPage) {
                    currentPage = viewPager.getCurrentItem();
                    ConfigModuleWrapper config = new ConfigModuleWrapper(featureName);
                    GA.trackView(config.getTitleAnalytics(),
                            config.getTitleAnalytics()
                                    + MLFGaIntStrings.Flyer_Detail_ScreenSuffix
                            , String.valueOf(currentPage + 1));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }

        });

        return view;
    }


}
