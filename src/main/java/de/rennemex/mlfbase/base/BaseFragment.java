package de.rennemex.mlfbase.base;

import android.support.v4.app.Fragment;

/**
 * Base of the support fragments: registered on the bus while resumed.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity.registerOnBus(this);
    }

    @Override
    public void onPause() {
        BaseActivity.unregisterFromBus(this);
        super.onPause();
    }
}
