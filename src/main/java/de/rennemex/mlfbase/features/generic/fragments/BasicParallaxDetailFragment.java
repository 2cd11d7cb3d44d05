/*
 * Detail screen whose header image scrolls with a parallax effect while the action bar fades in,
 * built with FadingActionBarHelper. onAttach picks the action bar colour and creates the helper.
 * onCreateView relies on that helper, which works because onAttach runs before onCreateView in the
 * fragment lifecycle. The header image address and the title are fixed values, not taken from the
 * feature.
 */
package de.rennemex.mlfbase.features.generic.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.manuelpeinado.fadingactionbar.FadingActionBarHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

public class BasicParallaxDetailFragment extends Fragment {
    public final static String ARG_IMAGE_RES = "image_source";
    public final static String ARG_ACTION_BG_RES = "image_action_bs_res";
    /**
     * Holds the latest instance made by newInstance; each call replaces it.
     */
    private static BasicParallaxDetailFragment instance;
    private FadingActionBarHelper mFadingHelper;
    private Bundle mArguments;

    private Feature feature;
    protected String featureName;

    /**
     * Sets only fields and no arguments, so fragments made here reach onAttach with null arguments
     * and use the configured colour.
     */
    public static BasicParallaxDetailFragment newInstance(String featureName, Feature feature) {
        instance = new BasicParallaxDetailFragment();
        instance.featureName = featureName;
        instance.feature = feature;

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the header and content layouts configured on the helper in onAttach.
        View rootView = mFadingHelper.createView(inflater);
        this.getActivity().setTitle("Sample Shop");

        // FadingActionBarHelper
        ImageView imageHeader = rootView.findViewById(R.id.image_header);
        ImageLoader.getInstance().displayImage("http://images.example/main.php?g2_view=core.DownloadItem&g2_itemId=50350", imageHeader);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mArguments = getArguments();

        int colorToFade;

        if (mArguments != null) {
            // Bundle.getInt returns 0 for a missing key, and a ColorDrawable of 0 is fully
            // transparent.
            colorToFade = mArguments.getInt(ARG_ACTION_BG_RES);
        } else {
            colorToFade = PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarBackColor");
        }
        mFadingHelper = new FadingActionBarHelper()
                .headerLayout(R.layout.header_light)
                .contentLayout(R.layout.fragment_basic_detail_parallax)
                .lightActionBar(false)
                .actionBarBackground(new ColorDrawable(colorToFade));
        // Hands the activity to the helper so it can drive the activity's action bar background.
        mFadingHelper.initActionBar(activity);
    }
}
