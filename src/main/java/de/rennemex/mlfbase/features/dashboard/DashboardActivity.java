/*
 * Runs the app's dashboard screen. It builds the slide-in navigation drawer from the configured
 * first-level modules and shows either a text title or an image in the action bar. It sets up
 * Google Analytics tracking and starts the beacon scanning service when the config, the settings
 * and the permissions allow it. It also routes notification intents to chat or to another feature.
 * On every start it replaces the banner and dashboard fragments. Otto bus handlers react to module
 * data, network, Bluetooth and GPS events. The progressDialog field is shared state:
 * callServiceShowProgress shows it, and a matching ModuleDataLoadEvent, onRestart or onDestroy
 * hides and clears it.
 */
package de.rennemex.mlfbase.features.dashboard;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.access.AccessControlHelper;
import de.rennemex.mlfbase.base.BaseFragmentActivity;
import de.rennemex.mlfbase.bus.events.BluetoothStateChangedEvent;
import de.rennemex.mlfbase.bus.events.GpsLocationChangedEvent;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.bus.events.NetworkStateChangedEvent;
import de.rennemex.mlfbase.features.chat.ChatsDetailActivity;
import de.rennemex.mlfbase.features.dashboard.fragments.BannerFragment;
import de.rennemex.mlfbase.features.dashboard.fragments.DashboardFragment;
import de.rennemex.mlfbase.features.slideInMenu.adapter.NavDrawerItem;
import de.rennemex.mlfbase.features.slideInMenu.adapter.NavDrawerListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.service.ScanBeaconsService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CheckUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PermissionUtils;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.PushUtils;
import de.rennemex.mlfbase.utility.ScreenHelper;
import de.rennemex.mlfbase.utility.config.BeaconsConfig;
import de.rennemex.mlfbase.utility.config.DashboardConfig;
import de.rennemex.mlfbase.utility.config.SlideInMenuConfig;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.utility.prefs.ChatPrefs;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

import java.util.ArrayList;
import java.util.List;

public class DashboardActivity extends BaseFragmentActivity {

    /**
     * Starts as the plain Dashboard name, and onCreate switches it to the kiosk-prefixed name in
     * kiosk mode. It is compared with the caller feature names and with the feature name of
     * incoming AppBanner events, and it is sent as MODULENAME to PEDataService.
     */
    private String dashboardFeatureName = Feature.Dashboard.name();

    private BeaconsConfig beaconsConfig;

    /**
     * Holds the progress bar shown while module data loads. Every hide site sets it back to null,
     * except callServiceShowProgress, which replaces it right away.
     */
    private ProgressBarHandler progressDialog;

    private DrawerLayout drawerLayout;

    private ListView drawerList;

    private ActionBarDrawerToggle drawerToggle;

    private NavDrawerListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Debug aid that logs every extra the launching intent carries, such as the routing keys
        // read below.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Logger.LogDebug("Key: " + key + " Value: " + getIntent().getExtras().get(key));
            }
        }

        // Must be set before the SHOW_DIALOG routing below, so that the comparison with
        // callerFeatureName uses the kiosk-aware name.
        dashboardFeatureName = App.getInstance().kioskModeActive ? PEConfigReader.addKioskPrefix(Feature.Dashboard.name()) : Feature.Dashboard.name();

        // SHOW_DIALOG intents are routed. With IS_CHAT and a logged-in chat user, the chat detail
        // screen opens for the article number. Otherwise the caller's feature opens through access
        // control, unless the caller is this dashboard feature itself.
        if (getIntent().getExtras() != null && getIntent().getBooleanExtra("SHOW_DIALOG", false)) {
            if (getIntent().getBooleanExtra("IS_CHAT", false) && ChatPrefs.getInstance().isLogged()) {
                Intent chatIntent = new Intent(this, ChatsDetailActivity.class);
                chatIntent.putExtra("ARTICLENUMBER", getIntent().getStringExtra("ARTICLENUMBER"));
                startActivity(chatIntent);
            } else {
                AccessControlHelper helper = new AccessControlHelper();

                final String callerFeatureName = getIntent().getStringExtra("CALLER_FEATURENAME");
                final String articleNumber = getIntent().getStringExtra("ARTICLENUMBER");

                if (!dashboardFeatureName.equals(callerFeatureName)) {
                    helper.startActivityWithCheckedAccess(this, callerFeatureName, articleNumber);
                }
            }
        }

        // Creates drawerToggle. The lifecycle and menu callbacks below all null-check it before
        // use.
        setDrawer();

        setActionbarTitleOrImage();

        try {
            // Initialization needs analytics enabled in the settings (default true), and either
            // the device not flagged as a test device (default false) or the app running as
            // superstore. The view, time and event tracking below runs either way. Any exception
            // in this block is only logged, so onCreate continues.
            if (App.preferences.getBoolean(App.Setting_GoogleAnalyticsEnabledKey, true)
                    && ((!App.preferences.getBoolean(App.TestDeviceEnabledKey, false)) || App.getInstance().IsSuperstore)) {
                final String googleAnalyticsTrackingId = PEConfigReader.getModule(Feature.GoogleAnalytics).getString("TrackingId");
                GA.initializeGa(googleAnalyticsTrackingId);
            }

            String name = DashboardConfig.getTitleAnalytics();
            GA.screenName = name;
            GA.featureTitle = name;
            GA.screenTitle = name;

            GA.trackView(GA.screenName, GA.featureTitle, GA.screenTitle);

            // A missing StartTime extra is passed as 0.
            GA.trackTime(GA.screenName, GA.featureTitle, getIntent().getLongExtra("StartTime", 0));

            if (!NetworkStateUtil.isOnline(this)) {
                GA.trackEvent(MLFGaIntStrings.ErrorCategory, MLFGaIntStrings.ErrorActionConnect, MLFGaIntStrings.ErrorNoConnection);
            } else {
                GA.trackEvent(DashboardConfig.getTitleAnalytics(), MLFGaIntStrings.DashboardMenu_Open_Action, DashboardConfig.getTitleAnalytics());
            }

        } catch (Exception ex) {
            Logger.LogError("Activate Google Analytics: " + ex.getMessage());
        }

        // Must exist before startScanBeaconsService, which reads isEnabled. onRestart and refresh
        // call that method later and rely on this instance.
        beaconsConfig = new BeaconsConfig();
        startScanBeaconsService();
    }

    /**
     * Launching ScanBeaconsService in background if required
     */
    private void startScanBeaconsService() {
        // beacons must be enabled in the config and in the settings
        final boolean isServiceEnabled = beaconsConfig.isEnabled() && App.preferences.getBoolean(App.Setting_BeaconsEnabledKey, false);
        // The early return when the service is disabled or already running lets onRestart and the
        // Bluetooth/GPS events call this repeatedly without starting a second service.
        if (!isServiceEnabled || ScanBeaconsService.isRunning()) return;

        // Location services, Bluetooth and Bluetooth LE support must all be present. The
        // permission result arrives through the listener, so the service starts inside the
        // callback, not here.
        if (isServicesAvailable()) {
            // asks for the coarse location permission
            PermissionUtils.checkCoarseLocationPermission(this, new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    startService(new Intent(DashboardActivity.this, ScanBeaconsService.class));
                    Logger.LogDebug("ScanBeaconsService started");
                }

                @Override
                public void onPermissionDenied(ArrayList<String> arrayList) {
                    try {
                        Toast.makeText(DashboardActivity.this, R.string.permissions_denied_toast_text_variant_2, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Position indexes the adapter built from getNavDrawerItems. The item's name is the module
     * name, which access control uses to decide whether that feature's activity may open.
     */
    private void displayView(int position) {
        final NavDrawerItem nextItem = (NavDrawerItem) adapter.getItem(position);

        AccessControlHelper accessHelper = new AccessControlHelper();
        accessHelper.startActivityWithCheckedAccess(this, nextItem.getName());
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so the dashboard stays in
        // the task and is not closed.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        GA.trackView(DashboardConfig.getTitleAnalytics()
                , DashboardConfig.getTitleAnalytics()
                , DashboardConfig.getTitleAnalytics());

        // A progress bar left from before the activity stopped is hidden on return, because no
        // load event may arrive for it.
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog = null;
        }
        startScanBeaconsService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Banner and push broadcast start here only when a content group is already known.
        // Otherwise they wait for the AppBanner module event in moduleDataLoadListener.
        if (!TextUtils.isEmpty(ContentGroup.getInstance().getGroup())) {
            BannerFragment.getInstance().initialize();
            PushUtils.startPushBroadcast(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        start();
    }

    /**
     * Runs on every onStart, so both fragments are replaced each time the screen becomes visible
     * again.
     */
    private void start() {
        replaceBannerFragment();
        replaceDashboardFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (drawerLayout != null) {
            // When the drawer is open, the layout is brought in front of sibling views so the
            // drawer is not covered.
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.bringToFront();
            }
        }
        DrawableUtil.setMenuItemsColor(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sets the title straight on the platform action bar; setActionbarTitleOrImage relies on
        // this to show the configured title text.
        getActionBar().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Subscribe
    public void moduleDataLoadListener(final ModuleDataLoadEvent event) {
        // The UI work is posted to the main thread. A null model only hides the progress bar. Only
        // an AppBanner model for dashboardFeatureName hides it and also starts the banner and push
        // broadcast. Any other event leaves the bar visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.model == null) {
                    if (progressDialog != null) {
                        progressDialog.hide();
                        progressDialog = null;
                    }
                } else {
                    if (event.model.getCategory().equals("AppBanner") && event.model.getFeatureName().equals(dashboardFeatureName)) {
                        if (progressDialog != null) {
                            progressDialog.hide();
                            progressDialog = null;
                        }

                        BannerFragment.getInstance().initialize();

                        PushUtils.startPushBroadcast(DashboardActivity.this);
                    }
                }
            }
        });
    }

    private void setActionbarTitleOrImage() {
        if (!TextUtils.isEmpty(DashboardConfig.getTitleText())) {
            setTitle(DashboardConfig.getTitleText());

            // Looks up the platform's internal action bar title view by name. getIdentifier
            // returns 0 when it is absent, and then the title keeps its default layout.
            int actionBarTitleViewId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

            if (actionBarTitleViewId > 0) {
                TextView actionBarTitleView = findViewById(actionBarTitleViewId);
                if (actionBarTitleView != null) {
                    // Stretches the title to the full display width and shifts it left by 20dp, so
                    // the text centers on the screen rather than in the space beside the icon.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionBarTitleView.getLayoutParams();

                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.width = App.getInstance().DisplayWidth;
                    params.leftMargin = -ScreenHelper.pxFromDp(20);
                    actionBarTitleView.setLayoutParams(params);
                    actionBarTitleView.setGravity(Gravity.CENTER);
                }
            }
        } else if (!TextUtils.isEmpty(DashboardConfig.getTitleImage())) {
            // The image branch is used only when no title text is configured. It shows a custom
            // action bar layout holding an ImageView.
            getActionBar().setCustomView(R.layout.actionbar_dashboard);
            getActionBar().setDisplayShowCustomEnabled(true);

            final ImageView backgroundImage = findViewById(R.id.dashboard_actionbar_image);

            try {
                int resID = App.getInstance().getResources().getIdentifier(DashboardConfig.getTitleImage(), "drawable", App.getInstance().getPackageName());
                String drawableUrl = ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(resID));
                ImageLoader.getInstance().displayImage(drawableUrl, backgroundImage);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replaces the Fragment in FrameLayout-Holder
     */
    private void replaceBannerFragment() {
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
        // onSaveInstanceState. The transaction may then be lost if the activity state is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.dashboard_banner_placeholder, BannerFragment.getInstance()).commitAllowingStateLoss();
    }

    private void replaceDashboardFragment() {
        DashboardFragment.fragment = null;
        getSupportFragmentManager().beginTransaction().replace(R.id.dashboard_frame_dashboardplaceholder, DashboardFragment.getInstance()).commitAllowingStateLoss();
    }

    /**
     * Requests the dashboard module data from PEDataService. The matching ModuleDataLoadEvent
     * later hides the progress bar shown here.
     */
    public void callServiceShowProgress() {
        Intent service = new Intent(this, PEDataService.class);
        service.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        service.putExtra("MODULENAME", dashboardFeatureName);
        service.putExtra("MODULETYPE", Feature.Dashboard.name());

        // The progress bar stays until a ModuleDataLoadEvent arrives or the activity restarts or
        // is destroyed. A bar still shown from an earlier call is hidden before it is replaced.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();

        // Stopping first means a running PEDataService instance is stopped before this request
        // starts it again.
        stopService(service);
        startService(service);
    }

    private void setDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.list_slidermenu);

        ArrayList<NavDrawerItem> navDrawerItems = getNavDrawerItems();

        adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        drawerList.setAdapter(adapter);

        // Devices with a scale of 3 or more get the 24dp menu icon, and lower densities get the
        // 36dp one.
        final int icon = App.getInstance().scale >= 3 ? R.drawable.ic_menu_white_24dp : R.drawable.ic_menu_white_36dp;

        // enabling action bar app icon and behaving it as toggle button
        drawerLayout = findViewById(R.id.drawer_layout);

        // Invalidating the options menu on open and close makes onPrepareOptionsMenu run again, so
        // bringToFront and the menu item colors are reapplied.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, icon, R.string.common_open_on_phone, R.string.app_name) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                DashboardActivity.this.invalidateOptionsMenu();
            }

            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                DashboardActivity.this.invalidateOptionsMenu();
            }
        };

        getActionBar().setDisplayHomeAsUpEnabled(false);

        // With the slide-in menu disabled in the config, or no items to list, the drawer is locked
        // closed and its indicator and icon are hidden. Only the enabled branch attaches the
        // drawer listener and the item click handler, so in this case taps do nothing.
        if (!SlideInMenuConfig.getEnabled() || adapter.isEmpty()) {
            getActionBar().setHomeButtonEnabled(false);
            getActionBar().setIcon(new ColorDrawable(Color.TRANSPARENT));
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.syncState();
        } else {
            getActionBar().setHomeButtonEnabled(true);

            final Drawable drawable = ContextCompat.getDrawable(this, icon);
            // The menu icon is tinted with the configured NavBarFontColor so it matches the action
            // bar text.
            DrawableUtil.applyColorFilter(drawable, PEConfigReader.getAppModule().getColorAsInt("NavBarFontColor"));
            getActionBar().setIcon(drawable);

            drawerLayout.setDrawerListener(drawerToggle);
            drawerList.setOnItemClickListener(new SlideMenuClickListener());
        }
    }

    @NonNull
    private ArrayList<NavDrawerItem> getNavDrawerItems() {
        // Items keep the order of getAllFirstLevelModulesArray. Modules without a title are always
        // skipped. For example, with modules A (has a dashboard icon) and B, and
        // HideDashboardFeatures on, only B is listed; with it off, both are.
        ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();

        // modules with dashboard icons are only listed if dashboard features are not hidden
        final boolean showAllFeatures = !SlideInMenuConfig.getHideDashboardFeatures();

        final List<String> dashboardModules = PEConfigReader.firstLevelModulesWithDashboardIcons;

        for (String sortedModuleName : PEConfigReader.getAllFirstLevelModulesArray()) {
            final String title = PEConfigReader.getModuleByString(sortedModuleName).getString("Title");

            if (!TextUtils.isEmpty(title) && (showAllFeatures || !dashboardModules.contains(sortedModuleName))) {
                navDrawerItems.add(new NavDrawerItem(sortedModuleName, title));
            }
        }

        return navDrawerItems;
    }

    @Subscribe
    public void connectivityChanged(NetworkStateChangedEvent connectionStateChangedEvent) {
        // Regaining connectivity reloads the dashboard module data with a progress bar. Going
        // offline does nothing here.
        if (connectionStateChangedEvent.isOnline) {
            callServiceShowProgress();
        }
    }

    @Subscribe
    public void bluetoothStateChanged(BluetoothStateChangedEvent event) {
        refresh(event.isOn);
    }

    @Subscribe
    public void gpsLocationStateChanged(GpsLocationChangedEvent event) {
        refresh(event.isOn);
    }

    /**
     * Turning Bluetooth or GPS on retries the beacon service, which is still subject to the
     * config, settings and permission checks. Either state change rebuilds the dashboard fragment.
     */
    private void refresh(final boolean isOn){
        if (isOn) {
            startScanBeaconsService();
        }

        // don't replace the fragment while the activity is finishing
        if(!isFinishing()){
            replaceDashboardFragment();
        }
    }

    private boolean isServicesAvailable() {
        // The checks short-circuit in order, so the later ones are not evaluated once an earlier
        // one fails.
        return CheckUtil.isLocationServicesAvailable(this)
                && CheckUtil.isBluetoothAvailable(this)
                && CheckUtil.isBluetoothLeSupported();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated. Returning true keeps the options menu enabled, so
        // onPrepareOptionsMenu still runs.
        return true;
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // display view for selected nav drawer item
            displayView(position);

            // Closes the left drawer after a selection, matching the drawer gravity checked in
            // onPrepareOptionsMenu.
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }
    }
}
