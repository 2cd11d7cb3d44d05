/*
 * Tells the dashboard pager how many pages exist and creates each page's DashboardPageFragment
 * from its index.
 */
package de.rennemex.mlfbase.features.dashboard.fragments.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rennemex.mlfbase.features.dashboard.fragments.DashboardPageFragment;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.config.DashboardConfig;

/**
 * One DashboardPageFragment per page of up to six dashboard features; always at least one page.
 */
public class DashboardFragmentPagerAdapter extends FragmentPagerAdapter {

    public DashboardFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return DashboardPageFragment.newInstance(i);
    }

    @Override
    public int getCount() {
        int tiles = PEConfigReader.firstLevelModulesWithDashboardIcons.size();
        int pageSize = DashboardConfig.DASHBOARD_MAX_ITEMS;
        // Ceiling division: with a page size of 6, 13 tiles give (13 + 5) / 6 = 3 pages; 0 tiles
        // give 0, raised to 1 so an empty page is still shown.
        return Math.max(1, (tiles + pageSize - 1) / pageSize);
    }
}
