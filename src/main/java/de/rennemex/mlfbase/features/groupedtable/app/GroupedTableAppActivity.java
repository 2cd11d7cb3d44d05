/*
 * Shows a grouped-table detail list for the feature and article number passed in the intent, and
 * fetches module data from PEDataService when the adapter finds none. onCreate and onRestart both
 * track the screen view and call ContinueLoading, which tries show(). On NoDataException it starts
 * the service behind a progress dialog when online, and shows NoDataFragment when offline. The
 * listen flag links that request to dataLoaded, an Otto subscriber that acts only while a request
 * is pending and the event is null or matches this feature's type and name.
 */
package de.rennemex.mlfbase.features.groupedtable.app;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.groupedtable.app.adapter.GroupedTableAppAdapter;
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

public class GroupedTableAppActivity extends BaseActivity {

    protected String featureName;
    private String articleNumber;
    Intent dataServiceIntent;
    ProgressBarHandler progressDialog;
    /**
     * True only from callServiceShowProgress until a null or matching load event arrives.
     */
    boolean listen = false;
    /**
     * Fixed type, sent to the service as MODULETYPE and compared against the type of each load
     * event.
     */
    Feature featureType = Feature.GroupedTable_App;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupedtabledetails);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        articleNumber = getIntent().getStringExtra("ARTICLENUMBER");

        trackViewGA();
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The title and GA tracking read the module named by CALLER_FEATURENAME, so the intent
        // must carry it.
        ContinueLoading();
    }

    private void ContinueLoading() {
        try {
            show();
        } catch (NoDataException exc) {
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            }
        }
    }

    /**
     * Builds a new adapter each time, and a NoDataException from its constructor reaches the
     * caller before the list is touched.
     */
    private void show() throws NoDataException {
        ACKListView list = findViewById(R.id.activity_groupedtabledetails_listview);
        GroupedTableAppAdapter adapter = new GroupedTableAppAdapter(
                this,
                featureName,
                articleNumber);
        list.setAdapter(adapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        trackViewGA();
        // Returning to the activity rebuilds the list, or starts a new load if there is still no
        // data.
        ContinueLoading();
    }

    private void trackViewGA() {
        ConfigModuleWrapper wrapper = new ConfigModuleWrapper(featureName);
        GA.trackView(wrapper.getTitleAnalytics(),
                wrapper.getTitleAnalytics() + MLFGaIntStrings.GroupedTableAppScreenSuffix,
                wrapper.getTitle());
    }

    public void callServiceShowProgress() {
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());
        // One dialog for every load, so that a load started again on return hides the same one.
        if (progressDialog == null) {
            progressDialog = new ProgressBarHandler(this);
        }
        progressDialog.show();
        // Stopping first means a service already running is stopped before it is started with this
        // request.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {

        // View and fragment work runs on the UI thread, whatever thread posts the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listen) {
                    // A null model ends any pending request, whichever feature it was for.
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                    } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                        try {
                            show();
                        } catch (NoDataException nde) {
                            getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                        } finally {
                            progressDialog.hide();
                            listen = false;
                        }
                    }
                }
            }
        });
    }
}
