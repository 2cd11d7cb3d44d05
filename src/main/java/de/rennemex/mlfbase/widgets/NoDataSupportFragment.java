package de.rennemex.mlfbase.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * NoDataFragment for support-library screens: the same "no data" message as a v4 Fragment.
 */
public class NoDataSupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return NoDataFragment.createMessageView(inflater.getContext());
    }
}
