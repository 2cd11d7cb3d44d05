/*
 * Shows a flyer's items in a grid, with an optional heading taken from the first cached record,
 * and fetches the data through a background service when init cannot build it. onCreateView calls
 * init, and on NoDataException either starts PEDataService with a progress indicator if the device
 * is online or swaps in a no-data fragment if it is offline. The Otto subscriber dataLoaded reacts
 * only while the listen flag is set: a null model replaces the view with the no-data fragment,
 * while a model whose type and name match this fragment triggers a second init. In both cases it
 * hides the progress indicator and clears the flag.
 */
package de.rennemex.mlfbase.features.flyer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.flyer.adapter.FlyerGridAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.widgets.NoDataSupportFragment;

public class FlyerGridFragment extends BaseFragment {

    /**
     * Overwritten by each newInstance call, so it always refers to the most recently created grid
     * fragment.
     */
    private static FlyerGridFragment instance = null;

    private String featureName;

    View view;
    private BaseAdapter mAdapter;
    GridView gridView;
    TextView textHeading;

    /**
     * Set only while a load started by callServiceShowProgress is pending, so that load events
     * arriving at any other time are ignored.
     */
    boolean listen = false;
    Feature featureType = Feature.Flyer;
    Intent dataServiceIntent;
    ProgressBarHandler progressDialog;

    public static FlyerGridFragment newInstance(String featureName) {
        instance = new FlyerGridFragment();
        instance.featureName = featureName;
        instance.setRetainInstance(true);
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_flyer_grid, container, false);
        gridView = view.findViewById(R.id.grid_view);
        try {
            init();
        } catch (NoDataException e) {
            if(NetworkStateUtil.isOnline(getActivity()))
                callServiceShowProgress();
            else
                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataSupportFragment()).commit();
        }

        return view;
    }


    /**
     * The adapter is attached before the cache is read, so the grid already has an adapter even
     * when reading the data throws.
     */
    private void init() throws NoDataException {
        mAdapter = new FlyerGridAdapter(featureName);
        gridView.setAdapter(mAdapter);
        JsonArray data = CacheUtil.getFeature(Feature.Flyer, featureName);
        textHeading = view.findViewById(R.id.textHeading);
        // The configured value is the key to look up in the first record, not the heading text
        // itself. Element 0 is read without a size check, so data must hold at least one record.
        String flyerheading = PEConfigReader.getModuleByString(featureName).getString("Ueberschrift");
        if (data.get(0).getAsJsonObject().has(flyerheading)) {
            String heading = data.get(0).getAsJsonObject().get(flyerheading).getAsString();
            // An absent key or an empty value leaves textHeading as the layout defines it.
            if (!TextUtils.isEmpty(heading)) {
                textHeading.setText(heading);
                textHeading.setVisibility(View.VISIBLE);
            }
        }
    }

    public void callServiceShowProgress() {
        listen = true;
        dataServiceIntent = new Intent(getActivity(), PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());
        progressDialog = new ProgressBarHandler(getActivity());
        progressDialog.show();
        // Stopping first ends any running instance of the service before it is started again with
        // this intent.
        getActivity().stopService(dataServiceIntent);
        getActivity().startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // Events may be posted from a thread other than the UI thread, and the views and fragment
        // transaction below must run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listen) {
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataSupportFragment()).commit();
                    } else {
                        // Events for other modules are ignored, and listen stays set so that this
                        // fragment's own event is still handled.
                        if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                            try {
                                init();
                            } catch (NoDataException e) {
                            } finally {
                                progressDialog.hide();
                                listen = false;
                            }
                        }
                    }
                }
            }
        });


    }
}
