/*
 * Activity that lists the entries of one feature. It reads the feature name from the intent and
 * builds the list from cached data. When that throws NoDataException, it either asks PEDataService
 * for the module data (online) or shows NoDataFragment (offline). The listen flag ties a request
 * to its answer: callServiceShowProgress sets it, and dataLoaded acts only while it is set,
 * rebuilds the list for a matching event and clears it. Pull-to-refresh re-requests the data, and
 * search text filters the adapter.
 */
package de.rennemex.mlfbase.features.generic.list_features;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.list_features.adapters.ListActivityAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.SearchViewUtils;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.LexiconTableSidebar;
import de.rennemex.mlfbase.widgets.NoDataFragment;

public class ListActivity extends BaseActivity implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {
    protected Feature featureType;
    protected String featureName;

    private ListActivityAdapter adapter;
    private Intent dataServiceIntent;
    private ProgressBarHandler progressDialog;
    private boolean listen = false;

    private SearchView searchView;
    private LinearLayout searchViewContainer;
    private SwipeRefreshLayout swipeLayout;

    /**
     * The feature type is fixed by the constructor argument, while the feature name arrives later
     * from the intent.
     */
    public ListActivity(Feature featureType) {
        this.featureType = featureType;
    }

    /**
     * Looks the module up by the current featureName on every call, so featureName must be set
     * before any use.
     */
    private ConfigModule getModule() {
        return PEConfigReader.getModuleByString(featureName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first, because the title, analytics and search settings below all depend on it.
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        setContentView(R.layout.activity_ask_the_expert_list);
        setTitle(getModule().getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        searchViewContainer = findViewById(R.id.searchbar_container);
        searchView = findViewById(R.id.searchbar);

        trackViewGA();

        // Hiding the container here also turns off search setup, since createListView checks this
        // visibility.
        if (!getModule().getBoolOrDefault("ListSearchEnabled")) {
            searchViewContainer.setVisibility(View.GONE);
        }

        swipeLayout = findViewById(R.id.swiperefresh);

        swipeLayout.setOnRefreshListener(this);

        try {
            createListView();
        } catch (NoDataException e) {
            if (NetworkStateUtil.isOnline(this)) {
                // With no cached data, the first load shows a progress dialog while the service
                // fetches.
                callServiceShowProgress(true);
            } else {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.wrapper, new NoDataFragment())
                        .commit();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        trackViewGA();
    }

    private void trackViewGA() {
        ConfigModuleWrapper module = new ConfigModuleWrapper(featureName);
        GA.trackView(
                module.getTitleAnalytics(),
                module.getTitleAnalytics() + MLFGaIntStrings.OverviewSuffix,
                module.getTitle());
    }

    public void callServiceShowProgress(boolean showProgress) {
        // Set before starting the service, so dataLoaded accepts the answer to this request.
        listen = true;

        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");

        dataServiceIntent.putExtra("MODULENAME", featureName);

        dataServiceIntent.putExtra("MODULETYPE", featureType.name());
        progressDialog = new ProgressBarHandler(this);

        if (showProgress) {
            progressDialog.show();
        }

        // Call Service
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    /**
     * May be called off the UI thread, so all view work is posted to it.
     */
    protected void dataLoaded(final ModuleDataLoadEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listen == true) {
                    // A null model means the load failed, so the flag is cleared and the no-data
                    // screen replaces the list.
                    if (event.model == null) {
                        listen = false;

                        progressDialog.hide();

                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.wrapper, new NoDataFragment())
                                .commit();
                    } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                        try {
                            createListView();
                        } catch (NoDataException e) {
                            // TODO Hier darf eigentlich keine Exception mehr kommen
                        } finally {
                            progressDialog.hide();
                            listen = false;
                        }
                    }

                    // Runs for any event while listening, matching or not, so the pull-to-refresh
                    // spinner always stops.
                    swipeLayout.setRefreshing(false);
                }
            }
        });
    }

    private void createListView() throws NoDataException {
        ACKListView listView = findViewById(R.id.list);

        adapter = new ListActivityAdapter(featureType, featureName);

        listView.setAdapter(adapter);

        // Search is wired up only when ListSearchEnabled left the container visible.
        if (searchViewContainer.getVisibility() == View.VISIBLE) {
            SearchViewUtils.initSearch(this,  searchViewContainer, searchView);
            listView.setTextFilterEnabled(true);
            adapter.reinit();
        }

        LexiconTableSidebar sideBar = findViewById(R.id.sideBar);

        // The index sidebar attaches to the list only when ListIndexAndGroupingEnabled is set;
        // otherwise it is hidden.
        if (getModule().getBoolOrDefault("ListIndexAndGroupingEnabled")) {
            sideBar.setListView(listView);
        } else {
            sideBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Saved under its own key so a restored activity keeps the feature it showed.
        outState.putString("ActivityFeatureName", featureName);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

        featureName = savedInstanceState.getString("ActivityFeatureName");
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter is null until a list has been built, and reinit runs before each filter, as
        // it does in createListView.
        if (adapter != null) {
            adapter.reinit();
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView itself.
        return false;
    }

    @Override
    public void onRefresh() {
        // After a 300 ms delay, requests new data without a progress dialog, since the swipe
        // spinner already shows progress and dataLoaded stops it.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                callServiceShowProgress(false);
            }
        }, 300);
    }
}
