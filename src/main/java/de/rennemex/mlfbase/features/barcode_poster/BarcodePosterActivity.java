/*
 * Lists the barcode posters stored in the local database for a feature. When there are none, it
 * shows an explanation text from the feature's config, and its menu opens the barcode scanner. The
 * feature name arrives in the CALLER_FEATURENAME extra and is passed on to the adapter, the
 * scanner and analytics. The adapter is created again on restart, and it is refreshed on resume
 * and after a successful scan; each time it is set on the list view again so the rows rebind.
 */
package de.rennemex.mlfbase.features.barcode_poster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.barcode_poster.adapter.BarcodePosterListAdapter;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;

public class BarcodePosterActivity extends BaseActivity {

    /**
     * Request code used both to start the scanner and to pick its result out in onActivityResult.
     */
    private static final int VISION_SCANNER_REQUEST = 0;
    protected String featureName;
    protected BarcodePosterListAdapter adapter;
    ACKListView listView;
    private TextView textViewEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_poster);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        this.featureName = intent.getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        trackViewGA();

        textViewEmpty = findViewById(R.id.textViewEmpty);

        // Counts every row in the poster table, not only posters of this feature, to decide
        // whether the explanation text is shown.
        if (App.getInstance().getDaoSession().getBarcodePosterModelDao().queryBuilder().list().size() == 0) {
            textViewEmpty.setText(HtmlUtil.fromHtml(PEConfigReader.getModuleByString(featureName).getString("ErklaerungKamera")));
            textViewEmpty.setVisibility(View.VISIBLE);
        } else {
            textViewEmpty.setVisibility(View.GONE);
        }

        adapter = new BarcodePosterListAdapter(featureName);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    /**
     * Builds a new adapter and checks the empty state again after the activity comes back from
     * being stopped; onResume then runs and refreshes the adapter once more.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        trackViewGA();
        adapter = new BarcodePosterListAdapter(featureName);
        listView.setAdapter(adapter);

        if (App.getInstance().getDaoSession().getBarcodePosterModelDao().queryBuilder().list().size() != 0) {
            textViewEmpty.setVisibility(View.GONE);
        } else {
            textViewEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void trackViewGA() {
        ConfigModuleWrapper moduleWrapper = new ConfigModuleWrapper(featureName);
        GA.trackView(moduleWrapper.getTitleAnalytics(), moduleWrapper.getTitleAnalytics() + MLFGaIntStrings.BarcodePoster_ScreenSuffix, moduleWrapper.getTitle());
    }

    /**
     * The null check covers the case where onResume runs without an adapter; otherwise the data is
     * reloaded and the adapter is set again so the list shows the current rows.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.refreshListView();
            listView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.barcode_poster, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The scanner gets the feature name and is started for a result, so its outcome comes back
        // through onActivityResult.
        if (id == R.id.action_scanbarcode) {
            Intent intent = new Intent(this, BarcodePosterScanBarcodeActivity.class);
            intent.putExtra("CALLER_FEATURENAME", featureName);
            this.startActivityForResult(intent, VISION_SCANNER_REQUEST);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shared barcode_poster menu also holds action_url, which stays hidden on this list
        // screen.
        if (menu.findItem(R.id.action_url) != null) {
            menu.findItem(R.id.action_url).setVisible(false);
        }
        DrawableUtil.setMenuItemsColor(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On RESULT_OK the list is reloaded and the empty text is hidden. Result code 3 shows the
        // module's KeinArtikel text and code 4 shows the wifi_not_reachable string, both as long
        // toasts; any other code does nothing.
        if (requestCode == VISION_SCANNER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                adapter.refreshListView();
                listView.setAdapter(adapter);
                textViewEmpty.setVisibility(View.GONE);
            } else if (resultCode == 3) {
                Toast.makeText(this, PEConfigReader.getModuleByString(featureName).getString("KeinArtikel"), Toast.LENGTH_LONG).show();
            } else if (resultCode == 4) {
                Toast.makeText(getBaseContext(), R.string.wifi_not_reachable, Toast.LENGTH_LONG).show();
            }
        }
    }

    void openScanAction() {
        Intent intent = new Intent(this, BarcodePosterScanBarcodeActivity.class);
        this.startActivityForResult(intent, VISION_SCANNER_REQUEST);
    }
}
