/*
 * Shows the details list of a grouped-table feature. When settings name this feature as the
 * list-details feature and a trend id is saved, a single BasicDetailFragment replaces the list
 * instead. The list adapter is built from cached data. If that fails and the device is online,
 * PEDataService is asked to load the module, and dataLoaded rebuilds the adapter when the matching
 * ModuleDataLoadEvent arrives. The listen flag is set when the service is started and cleared once
 * an event is handled, so events at other times are ignored. Offline or failed loads show
 * NoDataFragment.
 */
package de.rennemex.mlfbase.features.groupedtable.details;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.fragments.BasicDetailFragment;
import de.rennemex.mlfbase.features.groupedtable.details.adapter.GroupedTableDetailsListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.NoDataFragment;

public class GroupedTableDetailsActivity extends BaseActivity {

    protected String featureName;
    ACKListView listView;
    Intent dataServiceIntent;
    ProgressBarHandler progressDialog;
    int itemCount = 0;
    /**
     * True only between callServiceShowProgress and the handling of a null or matching load event.
     */
    boolean listen = false;
    /**
     * Used both as the service's MODULETYPE extra and to match incoming load events.
     */
    Feature featureType = Feature.GroupedTable_Details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupedtabledetails);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        listView = findViewById(R.id.activity_groupedtabledetails_listview);

        trackViewGA();

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Errors while reading the settings are only logged; the activity then falls back to the
        // normal list.
        try {
            /** If Module is part of ListView Details and
             * if current GroupedTable is part of Settings.List_DetailsFeature, then show this in
             * newBasic detail layout. This will replace current screen content.
             */
            if (PEConfigReader.getModule(Feature.Settings).getBool("List_DetailsVisible") && PEConfigReader.getModule(Feature.Settings).getString("List_DetailsFeature").equals(featureName)) {
                String trendKojeid = App.preferences.getString(App.TrendKojeID, null);

                // A null or blank trend id skips the single-detail view.
                if (trendKojeid != null && !trendKojeid.trim().equals("")) {
                    try {
                        BasicDetailFragment fragment = BasicDetailFragment.newInstance(featureName, Feature.GroupedTable_Details, trendKojeid);
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, fragment).commit();
                    } catch (NoDataException e) {
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                    }
                    // Returning here keeps the list adapter from being built under the fragment.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The adapter constructor throws NoDataException when nothing usable is cached for the
            // feature.
            GroupedTableDetailsListAdapter adapter = new GroupedTableDetailsListAdapter(featureName);
            listView.setAdapter(adapter);
        } catch (NoDataException ex) {
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        trackViewGA();
    }

    private void trackViewGA() {
        ConfigModuleWrapper mw = new ConfigModuleWrapper(featureName);
        GA.trackView(mw.getTitleAnalytics(), mw.getTitleAnalytics() + MLFGaIntStrings.GroupedTableDetailsScreenSuffix, mw.getTitle());
    }

    /**
     * Stops the data service and starts it again with this module's name and type, showing
     * progress until dataLoaded handles the result.
     */
    public void callServiceShowProgress() {
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());

        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();


        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    /**
     * Receives load events from the bus; the body is posted to the UI thread because it changes
     * views and fragments.
     */
    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listen) {
                    // A null model means the load failed, so listening stops and the no-data
                    // screen is shown.
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                    } else
                    {
                        // Events for another feature name or type are ignored, and listening
                        // continues.
                        if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                            try {
                                GroupedTableDetailsListAdapter adapter = new GroupedTableDetailsListAdapter(featureName);
                                listView.setAdapter(adapter);
                            } catch (NoDataException ex) {
                                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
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
