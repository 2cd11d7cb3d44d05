package de.rennemex.mlfbase.features.splash_screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.bus.events.AllModuleDataLoaded;
import de.rennemex.mlfbase.bus.events.ConfigLoadAzureFailedEvent;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteAzureEvent;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteEvent;
import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.service.PEInitService;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ServiceUtils;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.config.AppConfig;

/**
 * The launcher. Loads the config (online through PEInitService, offline from the cache), waits for
 * the module data when it was requested, then opens the dashboard with the extras it was started
 * with (push, chat and beacon notifications set SHOW_DIALOG, IS_CHAT, CALLER_FEATURENAME and
 * ARTICLENUMBER).
 */
public class SplashScreenActivity extends BaseActivity {

    private long startTime;
    private boolean online;
    private boolean initStarted = false;
    // Set when the config came through a path that does not start the data load itself.
    private boolean startDataOnConfig = false;
    private boolean failed = false;
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started once, after the base class has registered this activity on the bus, so the
        // answer of the service cannot be missed.
        if (!initStarted) {
            initStarted = true;
            online = NetworkStateUtil.isOnline(this);

            Intent intent = new Intent(this, PEInitService.class);
            if (online) {
                intent.setAction(PEInitService.ACTION_INITAPP);
                intent.putExtra(PEInitService.LOAD_DATA_AFTER_CONFIG, "true");
            } else {
                intent.setAction(PEInitService.ACTION_INITAPPFROMCACHE);
            }
            startService(intent);
        }
    }

    @Subscribe
    public void configLoaded(final ConfigLoadedCompleteEvent event) {
        runOnUiThread(() -> onConfig(event.error));
    }

    /**
     * The Azure path of PEInitService starts no data load, so it is started here.
     */
    @Subscribe
    public void configLoadedAzure(final ConfigLoadedCompleteAzureEvent event) {
        runOnUiThread(() -> {
            startDataOnConfig = true;
            onConfig(event.error);
        });
    }

    /**
     * Falls back to the portal config. That action does not read LOAD_DATA_AFTER_CONFIG, so the
     * data load is started here once the config is in.
     */
    @Subscribe
    public void configLoadAzureFailed(ConfigLoadAzureFailedEvent event) {
        runOnUiThread(() -> {
            Logger.LogWarning("Splash: Azure config failed, loading the portal config");
            startDataOnConfig = true;

            Intent intent = new Intent(this, PEInitService.class);
            intent.setAction(PEInitService.ACTION_INITAPP_MOBILEPORTAL);
            intent.putExtra(PEInitService.LOAD_DATA_AFTER_CONFIG, "true");
            startService(intent);
        });
    }

    @Subscribe
    public void dataLoaded(AllModuleDataLoaded event) {
        runOnUiThread(() -> {
            if (!failed) {
                goOn();
            }
        });
    }

    private void onConfig(boolean error) {
        if (finished || failed) {
            return;
        }

        if (error) {
            failed = true;
            showNoConfigDialog();
        } else if (online) {
            // Online the data was requested; the dashboard opens on AllModuleDataLoaded.
            if (startDataOnConfig) {
                startDataOnConfig = false;
                Intent intent = new Intent(this, PEDataService.class);
                intent.setAction(PEDataService.ACTION_GET_ALL_DATA);
                startService(intent);
            }
        } else {
            goOn();
        }
    }

    /**
     * Uses the cached config's no-internet text when there is a config, else a built-in text. OK
     * closes the app.
     */
    private void showNoConfigDialog() {
        String message = null;
        String ok = null;
        try {
            AppConfig appConfig = new AppConfig();
            message = appConfig.getNoInternetBody();
            ok = appConfig.getOkButtonText();
        } catch (Exception e) {
            Logger.LogWarning("Splash: no cached config");
        }
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.splash_no_config);
        }

        AlertDialogHelper.showDialog(this, result -> finish(), null, message, ok, null);
    }

    private void goOn() {
        if (finished) {
            return;
        }
        finished = true;

        CacheUtil.onAllModulesLoadedComplete();

        try {
            if (PEConfigReader.getAppModule().getBoolOrDefault("PushEnabled")) {
                new ServiceUtils().sendRegistrationToServer(this);
            }
        } catch (Exception e) {
            Logger.LogError("Splash: push registration: " + e.getMessage());
        }

        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("StartTime", startTime);
        startActivity(intent);
        finish();
    }
}
