/*
 * Loads the app's configuration on a background intent service, with the intent action choosing a
 * full start, a start from the mobile portal, or a check of the cached configuration. The portal
 * and cache paths end by posting a ConfigLoadedCompleteEvent on the bus. Its first flag is set
 * only when no config URL was obtained or the cache is empty, and its second only when a new
 * config was downloaded. The full start either hands off to the Azure config task or runs the
 * portal path and may then start the data service.
 */
package de.rennemex.mlfbase.service;

import android.content.Intent;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteEvent;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.service.base.PriorityIntentService;
import de.rennemex.mlfbase.service.tasks.AppStartTask;
import de.rennemex.mlfbase.service.tasks.AzureConfigServiceTask;
import de.rennemex.mlfbase.service.tasks.ConfigServiceTask;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;

public class PEInitService extends PriorityIntentService {
    public static final String ACTION_INITAPP = "de.rennemex.actions.ACTION_INITAPP";
    public static final String ACTION_INITAPP_MOBILEPORTAL = "de.rennemex.actions.INITAPPFROMMOBILEPORTAL";
    public static final String ACTION_INITAPPFROMCACHE = "de.rennemex.actions.INITAPPFROMCACHE";
    public static String LOAD_DATA_AFTER_CONFIG = "LOAD_DATA_AFTER_CONFIG";
    /**
     * Static so other components can see that the portal branch of initApp has finished; the Azure
     * branch does not set it here.
     */
    public static boolean loadFinished = false;
    Intent dataServiceIntent;
    public Intent currentIntent;
    private boolean newConfig = false;

    public PEInitService() {
        super("WorkerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BusProvider.getInstance().register(this);
        Logger.LogDebug("ACK Registering to Bus");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        Logger.LogDebug("ACK Unegistering to Bus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Kept so that initApp can read the LOAD_DATA_AFTER_CONFIG extra of the intent being
            // handled.
            currentIntent = intent;
            final String action = intent.getAction();

            if (ACTION_INITAPP.equals(action)) {
                initApp();
            } else if (ACTION_INITAPP_MOBILEPORTAL.equals(action)) {
                initAppFromMobilePortal();
            } else if (ACTION_INITAPPFROMCACHE.equals(action)) {
                initAppFromCache();
            }
        }
    }

    private void initApp() {
        Logger.Log("Service: initApp() called");
        newConfig = false;
        // Both flags start true, so if loading the settings throws before they are read, initApp
        // takes the Azure path.
        boolean fallbackEnabled = true;
        boolean initFromAzure = true;
        try {
            PEConfigReader.getInstance(true);
            fallbackEnabled = PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableDefaultValue");
            initFromAzure = App.preferences.getBoolean(App.AzureCacheEnabledKey, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Azure is used only when the config allows the fallback and the user preference, which
        // defaults to false, enables it.
        if (fallbackEnabled && initFromAzure) {
            AzureConfigServiceTask azureConfigServiceTask = new AzureConfigServiceTask();
            azureConfigServiceTask.execute();
        } else {
            initAppFromMobilePortal();

            // Any non-null value of the extra starts PEDataService to fetch all data once the
            // config is in place.
            if (currentIntent.getStringExtra(LOAD_DATA_AFTER_CONFIG) != null) {
                dataServiceIntent = new Intent(PEInitService.this, PEDataService.class);
                dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_ALL_DATA");
                startService(dataServiceIntent);
            }
            loadFinished = true;
        }
    }

    private void initAppFromMobilePortal() {

        String mobilePortalUrl;

        AppStartTask at = new AppStartTask();
        mobilePortalUrl = at.execute(true);

        // An empty URL from the start task means the cached config is used as is, without
        // reloading the reader; a null URL is reported with the first flag set.
        if (mobilePortalUrl != null && mobilePortalUrl.equals("")) {
            Logger.Log("Service: Read config from cache");

            BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(false, false));
        } else if (mobilePortalUrl != null) {
            ConfigServiceTask configTask = new ConfigServiceTask(mobilePortalUrl);

            boolean configResult = configTask.execute();
            if (configResult) {
                Logger.Log("Service: Read new config");
                newConfig=true;
                // The reader is reloaded after a download so later lookups see the new values; the
                // failure branch reloads it too.
                PEConfigReader.getInstance(true);
                BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(false, true));
            } else {
                Logger.Log("Service: Read config from cache");
                PEConfigReader.getInstance(true);
                BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(false, false));
            }
        } else {
            BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(true, false));
        }
    }

    private void initAppFromCache() {
        Logger.Log("Service: initAppFromCache() called");
        String config = FilePersister.getInstance().readString("CACHE_CONFIG");

        // Only checks that a cached config string exists and is not blank; its content is not
        // parsed here.
        if (config == null || config.trim().equals("")) {
            BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(true, false));
        } else {
            BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(false, false));
        }
    }
}
