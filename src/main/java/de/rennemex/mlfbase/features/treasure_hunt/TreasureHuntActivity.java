/*
 * Runs a beacon treasure hunt for the feature named by the "CALLER_FEATURENAME" intent extra.
 * onCreate reads the feature's config, registers on the Otto bus and calls
 * checkAvalibilityAndStart. If a cached model exists, images are batch-loaded and the matching
 * completion event triggers initialize; otherwise PEDataService is asked for module data, and
 * dataLoaded then starts the image load. initialize checks location, Bluetooth and BLE, builds the
 * article map, stores every article number in BeaconSharedPref and starts the BeaconScanner.
 * Ranging callbacks mark articles as found by storing a timestamp, so progress is held in the
 * shared preferences rather than in the activity.
 */
package de.rennemex.mlfbase.features.treasure_hunt;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragmentActivity;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ImagesBatchLoadCompleteEvent;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.bus.events.NetworkStateChangedEvent;
import de.rennemex.mlfbase.features.treasure_hunt.fragments.TreasureHuntFragment;
import de.rennemex.mlfbase.service.BatchImagesLoader;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.BeaconSharedPref;
import de.rennemex.mlfbase.utility.CheckUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResult;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResultListener;
import de.rennemex.mlfbase.utility.beacons.Article;
import de.rennemex.mlfbase.utility.beacons.BeaconScanner;
import de.rennemex.mlfbase.utility.beacons.BeaconScannerListener;
import de.rennemex.mlfbase.utility.beacons.BeaconUtil;
import de.rennemex.mlfbase.utility.beacons.PeBeacon;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.config.TreasureHuntConfig;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.NoDataFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public class TreasureHuntActivity extends BaseFragmentActivity {

    /**
     * Passed to PEDataService as MODULETYPE and compared with the feature type of loaded models,
     * so only this feature's data events are acted on.
     */
    private Feature       featureType    = Feature.TreasureHunt;
    private TextView      description;
    private CacheModel    cacheModel;
    private String        featureName;
    private TextView      loadingSpinnerText;
    /**
     * Holds per-article timestamps: 0 or less means not found, a positive value is the time it was
     * found, and -1 is checked as the value for an article that has no entry.
     */
    private BeaconSharedPref           prefs;

    private TreasureHuntConfig treasureConfig;
    private ProgressBarHandler       progressDialog;
    private BeaconScanner                          beaconScanner;
    /**
     * Keyed by the upper-case string from PeBeacon.formatBeacon, so ranged beacons are looked up
     * by that same form; null means it must be rebuilt from cacheModel.
     */
    private HashMap<String, Article> arcticleMap;
    /**
     * Set when a data request is sent and cleared once a response for this feature, or a null
     * model, arrives; dataLoaded ignores events while it is false.
     */
    private boolean listen;
    BatchImagesLoader load;
    private ConfigModuleWrapper configWrapper;
    /**
     * Kept as a field together with beaconScanner, which is built once and reused when initialize
     * runs again.
     */
    private BeaconScannerListener scannerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treasure_hunt);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        treasureConfig = new TreasureHuntConfig(featureName);
        configWrapper = new ConfigModuleWrapper(featureName);

        setTitle(treasureConfig.getTitle());
        // remove the logo from action bar
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        trackViewGoogelAnalytics();

        prefs = new BeaconSharedPref(App.getInstance());
        // On a test device, all stored finds are wiped every time the activity is created, so the
        // hunt always starts over.
        if (App.preferences.getBoolean(App.TestDeviceEnabledKey, false)) {
            prefs.removeAllArticles();
        }

        description = findViewById(R.id.treasure_description);
        loadingSpinnerText = findViewById(R.id.treasure_progressbar_text);
        loadingSpinnerText.setText(treasureConfig.getSearchingBeaconsText());

        BusProvider.getInstance().register(this);

        checkAvalibilityAndStart();
    }

    private void checkAvalibilityAndStart() {
        cacheModel = BeaconUtil.getCacheModel(featureName);
        // Clearing the map forces initialize and the ranging callback to rebuild it from the
        // freshly read cacheModel.
        arcticleMap = null;
        if (cacheModel != null) {// data available anyway .. load images
            // Images are loaded first; initialize only runs when the TreasureHunt batch completion
            // event arrives.
            loadImages();
        } else {// data not available
            // Without cached data, any stored finds cannot belong to valid articles, so they are
            // dropped.
            prefs.removeAllArticles();
            hideBeaconSpinner();
            if (NetworkStateUtil.isOnline(this)) {// start Network call
                callServiceShowProgress();
            } else {// no network and no data
                setDescription("Aktivieren Sie die Internetverbindung und dann starten Sie '" + featureName + "' neu.");
            }
            closeProgressDialog();
        }
    }

    private void loadImages() {
        load = new BatchImagesLoader();
        load.startBatchImagesLoading(featureName, ImagesBatchLoadCompleteEvent.ImageLoadTypeEvent.TreasureHunt);
        // The dialog may already exist from an earlier data request and is reused instead of being
        // created again.
        if (progressDialog == null) {
            progressDialog = new ProgressBarHandler(this);
        }
        progressDialog.show();
    }

    @Subscribe
    public void imagesCompleteLoaded(ImagesBatchLoadCompleteEvent event) {
        // The bus delivers every batch completion, so events for other image load types are
        // ignored.
        if (event.getEvent() != ImagesBatchLoadCompleteEvent.ImageLoadTypeEvent.TreasureHunt)
            return;

        // Bus events may arrive off the main thread, and initialize changes views and fragments.
        // The finally block hides the progress dialog even if initialize throws.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    initialize();
                } finally {
                    closeProgressDialog();
                }
            }
        });
    }

    /**
     * sets up the articles, the treasure hunt fragment and the beacon scanner
     */
    private void initialize() {
        // The preferences helper is recreated before article state is read or written.
        prefs = new BeaconSharedPref(App.getInstance());
        closeProgressDialog();

        // check if ble and locations services are enabled
        if (!isServicesAvailable()) {
            // isServicesAvailable has already shown the matching error dialog and description, so
            // only the spinner is hidden here.
            hideBeaconSpinner();
            return;
        }

        if (this.arcticleMap == null) {
            this.arcticleMap = BeaconUtil.getArticleMap(cacheModel, featureName);
        }
        List<PeBeacon> beacons = new ArrayList<>();
        // With no articles, the fragment is still shown (empty), stored finds are cleared and the
        // "no items" text replaces the search text.
        if (this.arcticleMap == null || this.arcticleMap.isEmpty()) {
            GA.trackEvent(configWrapper.getTitleAnalytics(), MLFGaIntStrings.TreasureHunt_Load_Action,
                    MLFGaIntStrings.TreasureHunt_NoArticles_Label);
            replaceTreasureHuntFragment();
            prefs.removeAllArticles();
            setDescription(treasureConfig.getNoItemsDescription());
            hideBeaconSpinner();
            return;
        }

        // add all beacons
        for (Map.Entry<String, Article> entry : this.arcticleMap.entrySet()) {
            PeBeacon beacon = entry.getValue().getBeacon();

            // check if articles exist - delete them if not
            // any article should has the begin time set
            if (beacons.isEmpty() && prefs.getArticleDate(entry.getValue().getArticleNumber()) == -1L) {
                prefs.removeAllArticles();
            }
            beacons.add(beacon);
            // mark Beacon as not found
            prefs.saveArticle(entry.getValue().getArticleNumber(), 0L);
        }
        setDescription(treasureConfig.getSearchingDescription());

        // init treasure hunt fragement
        replaceTreasureHuntFragment();
        // The fragment is fetched per feature name and initialized after the replace, so it reads
        // the article states saved above.
        TreasureHuntFragment.getInstance(featureName).initialize();
        // start the beacon scanner

        if (!prefs.isAllAriclesFound()) {
            if (!beacons.isEmpty()) {
                // The scanner is created only once; later calls reuse the existing instance and
                // its beacon list.
                if (beaconScanner == null) {
                    scannerListener = beaconScannerListenerImpl;
                    beaconScanner = new BeaconScanner(this, scannerListener, featureName, beacons, true);
                }
                // show infos  once
                if (prefs.getLastFoundArticle() <= 0L) {
                    showDescription();
                } else {
                    startBeaconScanner();
                    showBeaconSpinner();
                }
            }
        }else{
            // Every article already has a find time, so no scanner is started and the final text
            // is shown.
            setDescription(treasureConfig.getFinalDescription());
            hideBeaconSpinner();
        }
    }

    private void replaceTreasureHuntFragment() {
        // commitAllowingStateLoss lets this run from bus callbacks even after the activity state
        // has been saved, without throwing.
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.treasure_fragment_placeholder, TreasureHuntFragment.getInstance(featureName)).commitAllowingStateLoss();
    }

    public void callServiceShowProgress() {
        // Arms dataLoaded so that it handles the response to this request.
        listen = true;
        Intent ServiceIntent = new Intent(this, PEDataService.class);
        ServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        ServiceIntent.putExtra("MODULENAME", featureName);
        ServiceIntent.putExtra("MODULETYPE", featureType.name());
        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        // Any running instance of the service is stopped before it is started with this module's
        // name and type.
        stopService(ServiceIntent);
        startService(ServiceIntent);
    }

    private void trackViewGoogelAnalytics() {
        GA.trackView(configWrapper.getTitleAnalytics(), configWrapper.getTitleAnalytics(), configWrapper.getTitle());
    }

    @Override
    protected void onResume() {
        // An exception from super.onResume is only printed, so the scanner below is still switched
        // back to foreground mode.
        try{
            super.onResume();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // Only a bound scanner is touched. One that was never started stays idle until
        // startBeaconScanner runs.
        if (beaconScanner != null && beaconScanner.isBound()) {
            beaconScanner.setBackgroundMode(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-checks data and services when returning, for example from the settings screens opened
        // by the error dialogs.
        checkAvalibilityAndStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.treasure_hunt, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the scanner before the base class tears down the activity.
        stopBeaconScanner();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.treasure_menu_item) {
            // The menu item reopens the instructions dialog without a listener, so it never starts
            // the scanner.
            showMenuDescription();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isServicesAvailable() {
        // Checks run in order (location, Bluetooth, BLE support) and stop at the first failure, so
        // only one error dialog and analytics event is produced per call.
        if (!CheckUtil.isLocationServicesAvailable(this)) {
            GA.trackEvent(configWrapper.getTitleAnalytics(), MLFGaIntStrings.TreasureHunt_Initialize_Action,
                    MLFGaIntStrings.TreasureHunt_Location_Off_Label);
            showLocationsServicesNotAvailable();
            return false;
        }
        if (!CheckUtil.isBluetoothAvailable(this)) {
            GA.trackEvent(configWrapper.getTitleAnalytics(), MLFGaIntStrings.TreasureHunt_Initialize_Action,
                    MLFGaIntStrings.TreasureHunt_Bluetooth_Off_Label);
            showBluetoothNotAvailable();
            return false;
        }
        if (!CheckUtil.isBluetoothLeSupported()) {
            GA.trackEvent(configWrapper.getTitleAnalytics(), MLFGaIntStrings.TreasureHunt_Initialize_Action,
                    MLFGaIntStrings.TreasureHunt_Ble_Not_Supported_Label);
            showBluetoothLeNotSupported();
            return false;
        }
        return true;
    }

    private void showMenuDescription() {
        AlertDialogHelper.showDialog(this,
                treasureConfig.getInstructionsTitle(),
                treasureConfig.getInstructionsBody(),
                treasureConfig.getInstructionsButtonText(),
                "");
    }

    private void showDescription() {
        AlertDialogHelper.showDialog(this,
                new DialogResultListener() {
                    @Override
                    public void dialogResult(DialogResult result) {
                        // Scanning and the spinner start only when the user confirms the dialog
                        // with YES; any other result leaves the scanner stopped.
                        if (result == DialogResult.YES) {
                            startBeaconScanner();
                            showBeaconSpinner();
                        }
                    }
                },
                treasureConfig.getInstructionsTitle(),
                treasureConfig.getInstructionsBody(),
                treasureConfig.getInstructionsButtonText(),
                "");

    }

    private void showLocationsServicesNotAvailable() {
        setDescription(treasureConfig.getErrorLocationBody());
        // The first button closes the dialog. The settings button reports NO, which opens the
        // system location settings and clears the error text.
        AlertDialogHelper.showDialog(this,
                new DialogResultListener() {
                    @Override
                    public void dialogResult(DialogResult result) {
                        if (result == DialogResult.NO) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            setDescription("");
                        }
                    }
                },
                treasureConfig.getErrorTitle(),
                treasureConfig.getErrorLocationBody(),
                treasureConfig.getErrorButtonText(),
                treasureConfig.getSettingsButtonText());
    }

    private void showBluetoothNotAvailable() {
        setDescription(treasureConfig.getErrorBluetoothBody());
        // Same pattern as the location dialog: a NO result leads to the Bluetooth settings screen
        // and an empty description.
        AlertDialogHelper.showDialog(this,
                new DialogResultListener() {
                    @Override
                    public void dialogResult(DialogResult result) {
                        if (result == DialogResult.NO) {
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            setDescription("");
                        }
                    }
                },
                treasureConfig.getErrorTitle(),
                treasureConfig.getErrorBluetoothBody(),
                treasureConfig.getErrorButtonText(),
                treasureConfig.getSettingsButtonText());

    }

    private void showBluetoothLeNotSupported() {
        setDescription(treasureConfig.getErrorBleNotSupportedBody());
        // The device lacks BLE support, so the dialog offers no settings button and no listener.
        AlertDialogHelper.showDialog(this,
                treasureConfig.getErrorTitle(),
                treasureConfig.getErrorBleNotSupportedBody(),
                treasureConfig.getErrorButtonText(),
                "");
    }

    /**
     * Only ranging results do work. Region enter and exit callbacks are ignored, and state changes
     * are only logged.
     */
    private BeaconScannerListener beaconScannerListenerImpl = new BeaconScannerListener() {
        @Override
        public void didEnterRegion(Region region) {
        }

        @Override
        public void didExitRegion(Region region) {
        }

        @Override
        public void didRangeBeaconsInRegion(final Collection<Beacon> theBeacons, final Region region) {

            // Ranging callbacks are switched to the UI thread because they update views,
            // preferences and dialogs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeProgressDialog();

                    // The map can be null after onRestart or a connectivity change has cleared it,
                    // so it is rebuilt before matching.
                    if (arcticleMap == null) {
                        arcticleMap = BeaconUtil.getArticleMap(cacheModel, featureName);
                    }
                    if (arcticleMap == null || arcticleMap.isEmpty())
                        return;
                        
                    for (Beacon beacon : theBeacons) {
                        // Upper-casing makes the lookup match the map keys regardless of the case
                        // the formatter produces.
                        String beaconNumber = PeBeacon.formatBeacon(beacon).toUpperCase();
                        if (arcticleMap.containsKey(beaconNumber)) {
                            Article article = arcticleMap.get(beaconNumber);
                            // compare with the proximity state of the beacon
                            if ((article.getProximityState().ordinal()
                                    >= BeaconUtil.getProximityState(beacon.getDistance()).ordinal())
                                    && (prefs.getArticleDate(article.getArticleNumber()) <= 0L)) {
                                // "found" this marker
                                prefs.saveArticle(article.getArticleNumber(), System.currentTimeMillis());// save
                                // The find is saved first, so this check already includes the
                                // article just found.
                                if (prefs.isAllAriclesFound()) {
                                    // Google Analytics
                                    GA.trackEvent(configWrapper.getTitleAnalytics(),
                                            MLFGaIntStrings.TreasureHunt_AllFound_Action,
                                            article.getArticleNumber());


                                    setDescription(treasureConfig.getFinalDescription());
                                    hideBeaconSpinner();

                                } else {
                                    // inform user about found beacon
                                    final String foundArticleNumber = article.getArticleNumber();
                                    GA.trackEvent(configWrapper.getTitleAnalytics(),
                                            MLFGaIntStrings.TreasureHunt_Found_Action, foundArticleNumber);
                                }
                                // The article's found message is shown for every new find,
                                // including the last one.
                                AlertDialogHelper.showDialog(TreasureHuntActivity.this,
                                                "",
                                        article.getFoundMessage(),
                                        treasureConfig.getFoundMessageButtonText(),
                                                "");

                                // refresh treasure hunt fragment
                                TreasureHuntFragment.getInstance(featureName).initialize();
                            }

                        }
                    }

                }
            });

        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            // Region state changes are only logged, with the region's first identifier and the
            // state code.
            Logger.LogDebug("didDetermineStateForRegion: " + region.getId1() + " id:" + state);
        }

    };

    private void closeProgressDialog() {
        // Null-safe because the dialog only exists after loadImages or callServiceShowProgress has
        // run.
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    private void setDescription(String message) {
        // Guards against a missing description view in the inflated layout.
        if (description != null) {
            description.setText(message);
        }
    }

    private void hideBeaconSpinner() {
        // The progress bar is looked up on each call instead of being cached in a field.
        findViewById(R.id.treasure_progressBar).setVisibility(View.GONE);
        if (loadingSpinnerText != null) {
            loadingSpinnerText.setVisibility(View.GONE);
        }
    }

    private void showBeaconSpinner() {
        findViewById(R.id.treasure_progressBar).setVisibility(View.VISIBLE);
        if (loadingSpinnerText != null) {
            loadingSpinnerText.setVisibility(View.VISIBLE);
        }
    }

    private void startBeaconScanner() {
        // Starting only an unbound scanner keeps repeated calls, such as from the dialog and
        // initialize, from starting it twice.
        if (beaconScanner != null && !beaconScanner.isBound()) {
            beaconScanner.start();
        }
    }

    private void stopBeaconScanner() {
        if (beaconScanner != null) {
            beaconScanner.stop();
        }
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // switch to the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Events that arrive when no request is pending, or after one has been answered,
                // are ignored.
                if (listen) {
                    // A null model ends the wait and shows the no-data fragment instead of the
                    // hunt.
                    if (event.model == null) {
                        listen = false;
                        closeProgressDialog();
                        getFragmentManager().beginTransaction().replace(R.id.treasure_fragment_placeholder, new NoDataFragment()).commit();
                    } else if (event.model.getFeatureType().equals(featureType.name())
                            && event.model.getFeatureName().equals(featureName)) {
                        // Only a model whose feature type and name both match this activity ends
                        // the wait.
                        listen = false;
                        closeProgressDialog();
                        try {
                        	// The model is read again from the cache rather than taken from the
                        	// event, so images and articles come from the stored data.
                        	cacheModel = BeaconUtil.getCacheModel(featureName);
                            if (cacheModel != null) {//  load images
                                loadImages();
                            } else {// replace treasurehunt with no data fragm
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.treasure_fragment_placeholder, new NoDataFragment()).commit();
                            }
                        } catch (Exception e) {
                            // Failures while loading are only printed; the progress dialog has
                            // already been hidden above.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Subscribe
    public void connectivityChanged(NetworkStateChangedEvent event) {
        // The cache is re-read and the map cleared on every network change. initialize is called
        // only when no cached model exists.
        cacheModel = BeaconUtil.getCacheModel(featureName);
        arcticleMap = null;
        if (cacheModel == null) {
            initialize();
        }
    }
}
