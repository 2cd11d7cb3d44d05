/*
 * Tries to build the list from the cache as soon as the activity is created, and the adapter's
 * NoDataException is the only thing that switches it to the load path. On that path
 * callServiceShowProgress sets the listen flag, shows a progress bar and sends this module's
 * request to PEDataService. dataLoaded runs each bus event on the UI thread and rebuilds the list
 * from the cache when the matching event arrives. The listen flag is the state shared between the
 * request and the callback: the first matching or null event after a request ends the wait.
 */
package de.rennemex.mlfbase.features.indexedlist.details;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.indexedlist.details.adapter.IndexListDetailsListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.LexiconTableSidebar;
import de.rennemex.mlfbase.widgets.NoDataFragment;

/**
 * Shows the cached IndexedList_Details items with an index sidebar. If nothing is cached, it loads
 * them through PEDataService when online, or shows NoDataFragment when offline.
 */
public class IndexListDetailsActivity extends BaseActivity {

    /**
     * Created for each request in callServiceShowProgress. Because listen is set in that same
     * UI-thread call, the field is already assigned whenever dataLoaded passes the listen check.
     */
    ProgressBarHandler progressDialog;
    boolean listen = false;
    Intent dataServiceIntent;
    protected String featureName;
    /**
     * Its name() is sent as MODULETYPE and later compared with the event's feature type, so both
     * sides use the constant's name "IndexedList_Details".
     */
    Feature featureType = Feature.IndexedList_Details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        trackViewGA();

        setContentView(R.layout.activity_indexlistposter);
        // The title comes from the "Title" entry of this module's config, which is looked up by
        // the caller's feature name.
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            createListView();
        } catch (NoDataException e) {
            // Offline there is nothing to load, so the no-data fragment takes the wrapper's place
            // instead of a progress bar.
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            }
        }
    }

    /**
     * onCreate does not run when the user comes back to this activity, so the view is counted
     * again here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        trackViewGA();
    }

    private void trackViewGA() {
        ConfigModuleWrapper configWrapper = new ConfigModuleWrapper(featureName);
        GA.trackView(configWrapper.getTitleAnalytics(),
                configWrapper.getTitleAnalytics() + MLFGaIntStrings.IndexedListDetailsScreenSuffix,
                configWrapper.getTitle());
    }

    /**
     * The adapter constructor throws before any view is touched, so on failure the list view and
     * sidebar keep their previous state. The sidebar is given the same list view the adapter is
     * set on.
     */
    private void createListView() throws NoDataException {
        IndexListDetailsListAdapter adapter = new IndexListDetailsListAdapter(featureName);
        ACKListView listview = findViewById(R.id.activity_indexedlistposter_listview);
        listview.setAdapter(adapter);
        LexiconTableSidebar indexSidebar = findViewById(R.id.sideBar);
        indexSidebar.setListView(listview);
    }

    public void callServiceShowProgress() {
        // Set before the service starts; dataLoaded ignores every event while this is false.
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());
        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        // Any instance still running from an earlier request is stopped before this request is
        // sent.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // Events can arrive off the UI thread; the flag and the views are read and changed only on
        // the UI thread, so this check cannot interleave with callServiceShowProgress.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!listen) {
                    return;
                }
                // A null model ends the wait with the no-data view, whichever module sent it.
                if (event.model == null) {
                    listen = false;
                    progressDialog.hide();
                    getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                } else if (event.model.getFeatureType().equals(featureType.name())
                        && event.model.getFeatureName().equals(featureName)) {
                    try {
                        // An event for another module or type falls through both branches, leaving
                        // listen set and the progress bar shown.
                        createListView();
                    } catch (NoDataException e) {
                        // the list stays empty
                    } finally {
                        // The finally block ends the wait even when the cache is still empty after
                        // loading, so the progress bar never stays up.
                        progressDialog.hide();
                        listen = false;
                    }
                }
            }
        });
    }
}
