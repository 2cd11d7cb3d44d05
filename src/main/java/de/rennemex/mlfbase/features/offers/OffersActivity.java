/*
 * Builds the offers list from the cache on create, and a failed build either requests this module
 * from PEDataService or shows the no-data fragment. The request sets listen and shows a progress
 * bar. dataLoaded, on the UI thread, then rebuilds the list for the matching module event or shows
 * no data for a null model. The static badgeCounter is set when the menu is created and filled in
 * onPrepareOptionsMenu from the shopping list row count, then cleared on destroy. onRestart
 * invalidates the menu so the count is read again.
 */
package de.rennemex.mlfbase.features.offers;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.offers.adapter.OffersListAdapter;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.widgets.NoDataFragment;

/**
 * The current offers of one module in sections, with +/- to put them on the shopping list. The
 * action bar links to the shopping list and shows its row count.
 */
public class OffersActivity extends BaseActivity {

    /** The action bar badge; OffersListAdapter updates it when a row is added or removed. */
    public static TextView badgeCounter;

    protected String featureName;
    /**
     * Its name() is sent as MODULETYPE and compared with the event's feature type.
     */
    private final Feature featureType = Feature.Offers;
    /**
     * Replaced by each successful showList. It stays null when the first build fails, which is why
     * onRestart checks it.
     */
    private OffersListAdapter adapter;
    /**
     * True only between a data request and the first matching or null event; dataLoaded drops
     * every event while it is false.
     */
    private boolean listen = false;
    /**
     * Created for each request; dataLoaded hides it once the wait ends.
     */
    private ProgressBarHandler progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setContentView(R.layout.activity_offers);
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        trackViewGA();

        // Nothing cached or nothing current: load when online, else show the no-data view.
        if (!showList()) {
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                showNoData();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        trackViewGA();
        // The shopping list may have changed meanwhile: refresh the row counters and the badge.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static field keeps no view of the destroyed activity.
        badgeCounter = null;
        super.onDestroy();
    }

    private void trackViewGA() {
        ConfigModuleWrapper wrapper = new ConfigModuleWrapper(featureName);
        GA.trackView(wrapper.getTitleAnalytics(), wrapper.getTitleAnalytics(), wrapper.getTitle());
    }

    /**
     * Puts a new list into the wrapper; false when OffersListAdapter finds no offers to show.
     */
    private boolean showList() {
        try {
            // The constructor throws before any view changes, so on failure the wrapper keeps its
            // current content.
            adapter = new OffersListAdapter(featureName);
        } catch (NoDataException e) {
            return false;
        }
        HeaderListView listView = new HeaderListView(this);
        listView.setAdapter(adapter);
        RelativeLayout wrapper = findViewById(R.id.wrapper);
        // Clears any earlier list before the new one fills the wrapper.
        wrapper.removeAllViews();
        wrapper.addView(listView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    private void showNoData() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.wrapper, new NoDataFragment());
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offers, menu);
        View actionView = menu.findItem(R.id.action_gotoshoppinglist).getActionView();
        // Set here because onPrepareOptionsMenu runs after this method and writes the count into
        // it.
        badgeCounter = actionView.findViewById(R.id.actionbar_notifcation_textview);
        actionView.findViewById(R.id.actionbar_linktoshoppinglist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ShoppingListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The shopping list opens for the module named in this module's config, not for
                // this module.
                intent.putExtra("CALLER_FEATURENAME", getShoppingListFeatureName());
                startActivity(intent);
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The link needs the shopping list switched on and a module to open.
        menu.findItem(R.id.action_gotoshoppinglist).setVisible(PEConfigReader.getModuleByString(featureName).getBoolOrDefault("ShoppingListEnabled")
                && !TextUtils.isEmpty(getShoppingListFeatureName()));
        // Counts every shopping list row, as OffersListAdapter does.
        int itemCount = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list().size();
        // Zero hides the badge. For example, 0 rows sets it to GONE, while 3 rows shows "3".
        badgeCounter.setText(String.valueOf(itemCount));
        badgeCounter.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
        return true;
    }

    private String getShoppingListFeatureName() {
        // Read from the config on every call. An empty value hides the link in
        // onPrepareOptionsMenu.
        return PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName");
    }

    public void callServiceShowProgress() {
        listen = true;
        Intent dataServiceIntent = new Intent(this, PEDataService.class);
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
        // Events can arrive off the UI thread; the flag and the views are handled only on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!listen) {
                    return;
                }
                // A null model means the load failed; otherwise only this module's event counts.
                if (event.model == null) {
                    listen = false;
                    progressDialog.hide();
                    showNoData();
                } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                    // The wait ends before the rebuild. If the fresh data still yields nothing,
                    // the no-data view replaces the progress bar instead of a new request being
                    // made.
                    listen = false;
                    progressDialog.hide();
                    if (!showList()) {
                        showNoData();
                    }
                }
            }
        });
    }
}
