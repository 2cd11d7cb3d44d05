package de.rennemex.mlfbase.features.dashboard.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.features.dashboard.fragments.adapters.DashboardFragmentPagerAdapter;

/**
 * Hosts the dashboard pages in a ViewPager. getInstance returns one shared fragment held in a
 * public static field until that fragment is destroyed.
 */
public class DashboardFragment extends BaseFragment {
    public static DashboardFragment fragment;

    public ViewPager mViewPager;

    public static DashboardFragment getInstance() {
        if (fragment == null) {
            fragment = new DashboardFragment();
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        this.mViewPager = view.findViewById(R.id.viewpager);

        // The child fragment manager nests the page fragments under this fragment instead of the
        // activity.
        DashboardFragmentPagerAdapter adapter = new DashboardFragmentPagerAdapter(getChildFragmentManager());

        this.mViewPager.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared field lets go of a destroyed fragment, with its pager and activity.
        if (fragment == this) {
            fragment = null;
        }
    }
}
