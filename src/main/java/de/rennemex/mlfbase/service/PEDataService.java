/*
 * Refreshes locally cached module data on a background worker and announces the results on the
 * Otto event bus. Each due entry is fetched either from an Azure mobile service table or directly
 * over HTTP. onHandleIntent picks the source from a stored preference or, when none is stored,
 * from a config default, then runs either the bulk refresh or a single-module refresh. Both paths
 * first reconcile the CacheModel table with the configured request items and select the rows whose
 * update interval has lapsed. Each result is written back through the DAO and followed by a
 * ModuleDataLoadEvent, and the bulk paths also post AllModuleDataLoaded when the entry named like
 * the last selected one is handled; the Azure paths first ask a checkforimageupdates API which
 * stored images changed and delay the module event until those are downloaded.
 */
package de.rennemex.mlfbase.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.MobileServiceTable;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.TableQueryCallback;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.ImageModel;
import de.rennemex.mlfbase.ImageModelDao;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.AllModuleDataLoaded;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.bus.events.NetworkStateChangedEvent;
import de.rennemex.mlfbase.service.base.PriorityIntentService;
import de.rennemex.mlfbase.service.tasks.ModuleGetDataTask;
import de.rennemex.mlfbase.types.ArticleCache;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.types.PEModuleRequestItem;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.ImageCacheUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.PEListImageLoader;
import de.rennemex.mlfbase.utility.PEModulesUrlGenerator;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Work arrives as intents on the PriorityIntentService worker. The instance is also an Otto
 * subscriber between onCreate and onDestroy, so bus events can reach it while intents are being
 * handled.
 */
public class PEDataService extends PriorityIntentService {

    public static final String ACTION_GET_ALL_DATA = "de.rennemex.actions.ACTION_GET_ALL_DATA";
    public static final String ACTION_GET_MODULE_DATA = "de.rennemex.actions.ACTION_GET_MODULE_DATA";
    /**
     * Static, so it reflects the latest service lifecycle with no per-instance tracking: set true
     * in onStart and reset in onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Formats the image expiration timestamps sent to the image update API. The static block pins
     * it to GMT so the strings do not shift with the device time zone.
     */
    private static final SimpleDateFormat SDF =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int before being stored as long.
     */
    private static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
    /**
     * Matched by isAppBanner. onCreate swaps in the kiosk-prefixed name when kiosk mode is active,
     * so banner detection follows the active mode.
     */
    private String dashboardFeatureName = Feature.Dashboard.name();

    static {
        SDF.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public PEDataService() {
        super("WorkerService");
    }

    /**
     * Delivered through the bus registration made in onCreate; an event reporting offline stops
     * the service.
     */
    @Subscribe
    public void connectivityChanged(NetworkStateChangedEvent event) {
        if (!event.isOnline) {
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any intent is handled so connectivityChanged can fire. onDestroy
        // undoes it; a missing unregister would keep this instance on the bus.
        BusProvider.getInstance().register(this);
        Logger.LogDebug("ACK Registering to Bus");
        // Read once per service instance, so a change of kiosk mode takes effect only after the
        // service is recreated.
        if (App.getInstance().kioskModeActive) {
            dashboardFeatureName = PEConfigReader.addKioskPrefix(Feature.Dashboard.name());
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        Logger.LogDebug("ACK Unegistering to Bus");
        isRunning = false;
    }

    /**
     * A null intent does nothing. For the source, a stored AzureCacheEnabledKey preference wins;
     * if the key was never stored, the config value AzureCacheEnableDefaultValue decides. Example:
     * key absent and config false gives the mobile portal path, while a key stored as false gives
     * the portal path whatever the config says.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean azure = true;
        boolean defaultAzure = true;
        if (intent != null) {
            final String action = intent.getAction();
            try {
                // Both reads share one try. If the config lookup throws, the preference read is
                // skipped and both flags keep their true defaults, which selects Azure.
                defaultAzure = PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableDefaultValue");
                azure = App.preferences.getBoolean(App.AzureCacheEnabledKey, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The two action checks are independent ifs, but because the action strings differ, at
            // most one branch runs per intent.
            if (ACTION_GET_ALL_DATA.equals(action)) {

                if (App.preferences.contains(App.AzureCacheEnabledKey)) {
                    if (azure) {
                        getAllDataFromAzure();
                    } else {
                        getAllDataFromMobilePortal();
                    }
                } else {
                    if (defaultAzure)
                        getAllDataFromAzure();
                    else
                        getAllDataFromMobilePortal();
                }
            }

            if (ACTION_GET_MODULE_DATA.equals(action)) {
                // MODULETYPE is expected to be present: the per-module loops call
                // featureType.equals on it once a model with the requested name is found.
                String moduleName = intent.getStringExtra("MODULENAME");
                String moduleType = intent.getStringExtra("MODULETYPE");
                // When true, the module is fetched even if its update interval has not lapsed; see
                // getModelsForUpdateOrNotify.
                boolean alwaysUpdate = intent.getBooleanExtra("MODULE_ALWAYS_UPDATE", false);


                if (App.preferences.contains(App.AzureCacheEnabledKey)) {
                    if (azure) {
                        getSpecificDataFromAzure(moduleName, moduleType, alwaysUpdate);
                    } else {
                        getSpecificDataFromMobilePortal(moduleName, moduleType, alwaysUpdate);
                    }
                } else {
                    if (defaultAzure)
                        getSpecificDataFromAzure(moduleName, moduleType, alwaysUpdate);
                    else
                        getSpecificDataFromMobilePortal(moduleName, moduleType, alwaysUpdate);
                }
            }

        }
    }

    /**
     * Expired images are purged only when at least one cache entry is due. A run with nothing to
     * refresh leaves the image store alone before the bulk Azure refresh runs.
     */
    private void getAllDataFromAzure() {
        List<CacheModel> cachedModels = getCleanedUpList();

        if(!CollectionUtils.isEmpty(cachedModels)) {
            removeAllExpiredImages();
        }


        getAllDataFromAzure(cachedModels);
    }

    /**
     * Synchronous variant: each HTTP fetch finishes before the next model is checked. A null list
     * means getModelsForUpdateOrNotify already posted the event, so returning here still leaves
     * subscribers informed. The list may hold other due modules, hence the name and type filter.
     */
    private void getSpecificDataFromMobilePortal(String featureName, String featureType, boolean alwaysUpdate) {
        List<CacheModel> cachedModels = getModelsForUpdateOrNotify(featureName, featureType, alwaysUpdate);
        if(CollectionUtils.isEmpty(cachedModels)) {
            return;
        }

        for (final CacheModel model : cachedModels) {
            if (model.getFeatureName().equals(featureName) && featureType.equals(model.getFeatureType())) {
                Logger.Log("Service: PE => getting data for " + model.getFeatureName() + ".");
                // Fills an empty UserGuid parameter, e.g. "a?UserGuid=&b=1" becomes
                // "a?UserGuid=App&b=1". A non-empty UserGuid, or an empty one at the end of the
                // URL, is left untouched.
                final String moduleURL = model.getURL().replace("UserGuid=&", "UserGuid=App&");
                String response = new ModuleGetDataTask().getData(moduleURL);
                if (response != null) {
                    Logger.Log("                            -> RESPONSE       :" + response);
                    model.setUpdateDate(System.currentTimeMillis());
                    model.setValue(response);
                    // The fixed hash marks data that came from the portal rather than carrying a
                    // server hash.
                    model.setHash("PEDATA");

                    App.getInstance().getDaoSession().getCacheModelDao().update(model);
                    // Posted only after the DAO update, so subscribers that read the table see the
                    // new value.
                    notifyModuleDataLoaded(model);

                    Logger.LogDebug(response);
                } else {
                    Logger.LogError(getFormattedError(4, model.getFeatureName(), "-", moduleURL));
                    // A null payload tells subscribers the module request failed; error code 4
                    // identifies this path in the log.
                    notifyModuleDataLoaded(null);
                }
            }
        }
    }

    /**
     * Asynchronous: the table query returns at once, and all model updates and events happen in
     * the callback. Unlike the bulk path, it sends the fixed hash NotSet instead of the stored one
     * and stores every returned Value without checking for 304.
     */
    private void getSpecificDataFromAzure(String featureName, String featureType, final boolean alwaysUpdate) {
        List<CacheModel> cachedModels = getModelsForUpdateOrNotify(featureName, featureType, alwaysUpdate);
        if(CollectionUtils.isEmpty(cachedModels)) {
            return;
        }

        for (final CacheModel model : cachedModels) {
            if (model.getFeatureName().equals(featureName) && featureType.equals(model.getFeatureType())) {

                try {
                    // A new client is built for each matching model from the App config's service
                    // URL and key. An unparseable URL surfaces as the MalformedURLException caught
                    // below.
                    MobileServiceTable<ArticleCache> azureTable = new MobileServiceClient(
                            PEConfigReader.getModule(Feature.App).getString("AzureServiceUrl"),
                            PEConfigReader.getModule(Feature.App).getString("AzureServiceKey"),
                            App.getInstance()).getTable("ArticleCache", ArticleCache.class);
                    // Strips the device id and replaces a non-empty user id with App. Trace:
                    // "a=1&Udid=xyz&UserGuid=u7&b=2" becomes "a=1&Udid=&UserGuid=App&b=2";
                    // dropping "Udid=" then leaves "a=1&&UserGuid=App&b=2", and the "&&" cleanup
                    // gives "a=1&UserGuid=App&b=2".
                    String query = model.getURL().replaceAll("(?<=Udid=)[^&]+", "").replaceAll("(?<=UserGuid=)[^&]+", "App");
                    // The lookbehind patterns need at least one character, so an empty UserGuid
                    // survives the regex and is filled here instead.
                    if (query.contains("UserGuid=")) {
                        query = query.replace("UserGuid=&", "UserGuid=App&").replace("&&", "&");
                    }

                    if (query.contains("Udid=")) {
                        query = query.replace("Udid=", "").replace("&&", "&");
                    }

                    // The anonymous callback needs an effectively final copy of the query for its
                    // error log.
                    final String finalQuery = query;
                    azureTable.parameter("Query", query).
                            parameter("App", App.getInstance().APIKey).
                            parameter("Hash", "NotSet").
                            execute(new TableQueryCallback<ArticleCache>() {
                                        @Override
                                        public void onCompleted(List<ArticleCache> articleCaches, int i, Exception e, ServiceFilterResponse serviceFilterResponse) {
                                            // An empty result list updates nothing and posts no
                                            // event.
                                            if (e == null) {
                                                for (ArticleCache cached : articleCaches) {
                                                    // If several rows come back, each one overwrites the
                                                    // same model, so the last row wins in the stored
                                                    // data.
                                                    model.setUpdateDate(System.currentTimeMillis());
                                                    model.setHash(cached.Hash);
                                                    model.setValue(cached.Value);
                                                    Logger.Log("Azure value: " + cached.Value);
                                                    App.getInstance().getDaoSession().getCacheModelDao().update(model);
                                                    // The module event waits until the image check calls
                                                    // imagesLoaded, so subscribers see it only after
                                                    // changed images are fetched. alwaysUpdate makes
                                                    // that check send NotSet instead of the stored image
                                                    // hashes.
                                                    getSpecificImageDataFromAzure(model, alwaysUpdate, () -> notifyModuleDataLoaded(model));
                                                }

                                            } else {
                                                Logger.LogError(getFormattedError(1, model.getFeatureName(), e.getMessage(), finalQuery));
                                                // Error code 1 marks a failed Azure table query for
                                                // a single module.
                                                notifyModuleDataLoaded(null);
                                            }
                                        }
                                    }
                            );


                } catch (MalformedURLException ex) {
                    // Only the client construction can throw here, and no event is posted on this
                    // branch.
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Runs the config sync first, then returns every row that is due. A row is due when its
     * interval has lapsed, when it was never fetched (update date 0) or when it is the app banner.
     * Example: update date 1,000,000 ms with the 70-minute fallback gives expiration 1,000,000 +
     * 4,200,000 = 5,200,000, so the row is due from 5,200,001 ms on.
     */
    private List<CacheModel> getCleanedUpList() {
        syncCacheTableFromCurrentConfig();
        Long currentTime = System.currentTimeMillis();
        List<CacheModel> result = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().list();
        Logger.Log("###############################################");
        List<CacheModel> cleanedUpList = new ArrayList<>();
        for (CacheModel model : result) {
            int updateIntervalMinutes = PEConfigReader.getModuleByString(model.getFeatureName()).getInt("UpdateIntervalInMinutes");
            // A configured interval of 0 means no value is set, so 70 minutes is used.
            if (updateIntervalMinutes == 0) {
                updateIntervalMinutes = 70;
            }

            // Test devices refresh every minute whatever the config says.
            if (App.preferences.getBoolean(App.TestDeviceEnabledKey, false)) {
                updateIntervalMinutes = 1;
            }

            // The minutes-to-milliseconds product is computed in int, which stays in range for
            // intervals up to 35,791 minutes.
            long expiration = model.getUpdateDate() + updateIntervalMinutes * 1000 * 60;
            if (currentTime > expiration || model.getUpdateDate() == 0 || isAppBanner(model)) {
                cleanedUpList.add(model);
            }
        }
        return cleanedUpList;
    }

    /**
     * Fetches each due row in order, synchronously. lastModel holds the feature name of the final
     * row, and AllModuleDataLoaded is posted when a row with that name is handled, whether it
     * succeeded, returned null or threw. If several rows share that name, the event is posted once
     * for each of them.
     */
    private void getAllDataFromMobilePortal() {
        List<CacheModel> cleanedUpList = getCleanedUpList();
        String lastModel = "";
        if(!CollectionUtils.isEmpty(cleanedUpList)) {
            lastModel = cleanedUpList.get(cleanedUpList.size() - 1).getFeatureName();
        }
        // An empty list leaves lastModel empty, so the all-loaded event is posted at once and the
        // loop does not run.
        if(lastModel.equals("")) {
            notifyAllModuleDataLoaded();
        }

        for (final CacheModel model : cleanedUpList) {
            if (model.getUpdateDate() == 0) {
                Logger.Log("Service: Getting data for " + model.getFeatureName() + " anew.");
            } else {
                Logger.Log("Service: Updating data for " + model.getFeatureName() + ".");
            }
            // Same UserGuid fill as the single-module portal path.
            String moduleURL = model.getURL().replace("UserGuid=&", "UserGuid=App&");
            try {
                String response = new ModuleGetDataTask().getData(moduleURL);
                if (response != null) {
                    Logger.Log("                            -> RESPONSE       :" + response);
                    model.setUpdateDate(System.currentTimeMillis());
                    model.setValue(response);
                    model.setHash("PEDATA");

                    App.getInstance().getDaoSession().getCacheModelDao().update(model);
                    notifyModuleDataLoaded(model);
                    if (lastModel.equals(model.getFeatureName())) {
                        notifyAllModuleDataLoaded();
                    }
                    Logger.LogDebug(response);
                } else {
                    if (lastModel.equals(model.getFeatureName())) {
                        notifyAllModuleDataLoaded();
                    }
                    // Error code 2: the portal returned no data, and no ModuleDataLoadEvent is
                    // posted for this row.
                    Logger.LogError(getFormattedError(2, model.getFeatureName(), "-", moduleURL));
                }


            } catch (Exception ex) {
                if (lastModel.equals(model.getFeatureName())) {
                    notifyAllModuleDataLoaded();
                }
                // Error code 3: the fetch threw.
                Logger.LogError(getFormattedError(3, model.getFeatureName(), ex.getMessage(), moduleURL));
            }
        }

    }

    /**
     * Fires one asynchronous table query per due row without waiting, so callbacks can complete in
     * any order. AllModuleDataLoaded comes from the callback of the row named like the last one,
     * which need not be the final response to arrive. It sends the stored hash, and a returned
     * Value of 304 is treated as unchanged data.
     */
    private void getAllDataFromAzure(List<CacheModel> cleanedUpList) {

        Logger.Log("GETTING DATA FROM AZURE DATA SERVICE");
        String lastModel = "";
        if(!CollectionUtils.isEmpty(cleanedUpList)) {
            lastModel = cleanedUpList.get(cleanedUpList.size() - 1).getFeatureName();
        }
        if(lastModel.equals("")) {
            notifyAllModuleDataLoaded();
        }

        for (final CacheModel model : cleanedUpList) {
            if (model.getUpdateDate() == 0) {
                Logger.Log("Service: Getting data for " + model.getFeatureName() + " anew.");
            } else {
                Logger.Log("Service: Updating data for " + model.getFeatureName() + ".");
            }
            try {
                MobileServiceTable<ArticleCache> azureTable = new MobileServiceClient(
                        PEConfigReader.getModule(Feature.App).getString("AzureServiceUrl"),
                        PEConfigReader.getModule(Feature.App).getString("AzureServiceKey"),
                        App.getInstance()).getTable("ArticleCache", ArticleCache.class);
                String query = model.getURL().replaceAll("(?<=Udid=)[^&]+", "").replaceAll("(?<=UserGuid=)[^&]+", "App");
                if (query.contains("UserGuid=")) {
                    query = query.replace("UserGuid=&", "UserGuid=App&").replace("&&", "&");
                }

                if (query.contains("Udid=")) {
                    query = query.replace("Udid=", "").replace("&&", "&");
                }
                Logger.Log("->-->" + query);
                // Copied because the callback needs an effectively final value and lastModel is
                // reassigned above.
                final String lastModelLocal = lastModel;
                final String finalQuery = query;
                azureTable.parameter("Query", query).
                        parameter("App", App.getInstance().APIKey).
                        parameter("Hash", model.getHash()).
                        execute(new TableQueryCallback<ArticleCache>() {
                                    @Override
                                    public void onCompleted(List<ArticleCache> articleCaches, int i, Exception e, ServiceFilterResponse serviceFilterResponse) {
                                        if (e == null) {
                                            for (ArticleCache cached : articleCaches) {
                                                // Even for 304 the update date and hash are
                                                // refreshed, so the row counts as fresh for its next
                                                // interval.
                                                model.setUpdateDate(System.currentTimeMillis());
                                                model.setHash(cached.Hash);
                                                // A Value of 304 keeps the cached payload; any other
                                                // Value replaces it.
                                                if (!cached.Value.equals("304")) {
                                                    model.setValue(cached.Value);
                                                }
                                                // The module event is tied to the image check, so an
                                                // unchanged module that is not a banner gets no
                                                // ModuleDataLoadEvent here. Banners re-check images
                                                // even when their data is unchanged. Passing false
                                                // means the stored image hashes are sent.
                                                if (!cached.Value.equals("304") || isAppBanner(model)) {
                                                    getSpecificImageDataFromAzure(model, false, () -> notifyModuleDataLoaded(model));
                                                }

                                                // The DAO update runs right after the image check
                                                // starts, so the all-loaded event below does not
                                                // wait for image downloads.
                                                App.getInstance().getDaoSession().getCacheModelDao().update(model);
                                                if (lastModelLocal.equals(model.getFeatureName())) {
                                                    notifyAllModuleDataLoaded();
                                                }
                                            }

                                        } else {
                                            if (lastModelLocal.equals(model.getFeatureName())) {
                                                notifyAllModuleDataLoaded();
                                            }
                                            // Error code 3 is shared with the exception branch of
                                            // the portal path.
                                            Logger.LogError(getFormattedError(3, model.getFeatureName(), e.getMessage(), finalQuery));
                                        }
                                    }
                                }
                        );


            } catch (MalformedURLException ex) {
                // Construction failed before any callback existed, so the last-row check is
                // repeated here and the all-loaded event still fires for the last row.
                if (lastModel.equals(model.getFeatureName())) {
                    notifyAllModuleDataLoaded();
                }
                ex.printStackTrace();
            }
        }
    }

    /**
     * Back-fills missing expiration dates and loads the stored images for the model's URLs. It
     * then POSTs one query per image to checkforimageupdates, deletes images whose returned hash
     * differs, downloads their replacements and calls imagesLoaded. Example: the 14-day fallback
     * adds 14 × 86,400,000 = 1,209,600,000 ms to the current time.
     */
    private void getSpecificImageDataFromAzure(CacheModel model, boolean alwaysUpdate, ImageObservable observable) {
        final ArrayList<LinkedHashMap<String, String>> queries = new ArrayList<>();
        final HashMap<String, String> tempQueryUrlMap = new HashMap<>();
        final ImageCacheUtils icu = new ImageCacheUtils();

        if (model == null) {
            observable.imagesLoaded();
            return;
        }

        List<String> imageUrls = PEImageUrlGenerator.getImageUrlsForModel(model);

        if (CollectionUtils.isEmpty(imageUrls)) {
            observable.imagesLoaded();
            return;
        }
        int imageExpirationInterval = PEConfigReader.getModuleByString(model.getFeatureName()).getInt("ImageCacheExpirationIntervalInDays");
        // 0 means not configured, so images default to 14 days.
        if(imageExpirationInterval == 0) {
            imageExpirationInterval = 14;
        }
        long expirationDateInterval = imageExpirationInterval * MILLIS_IN_DAY;
        final long expirationDate = System.currentTimeMillis() + expirationDateInterval;

        try {
            // Rows that still have the NotSet hash and no expiration date get one based on their
            // modification time, e.g. modified at 1,000 ms with 14 days gives 1,209,601,000 ms.
            // Failures are logged and the check continues.
            List<ImageModel> imageModels = App.getInstance().getDaoSession().getImageModelDao().queryBuilder().
                    where(ImageModelDao.Properties.Hash.eq("NotSet")).
                    where(ImageModelDao.Properties.ExpirationDate.eq(0)).
                    where(ImageModelDao.Properties.URL.in(imageUrls)).
                    list();
            for(ImageModel im : imageModels) {
                im.setExpirationDate(im.getModified() + expirationDateInterval);
                App.getInstance().getDaoSession().getImageModelDao().update(im);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        List<ImageModel> imageModels = null;
        try {
            imageModels = App.getInstance().getDaoSession().getImageModelDao().queryBuilder().
                    where(ImageModelDao.Properties.URL.in(imageUrls)).
                    list();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With nothing stored for these URLs there is nothing to compare, so the caller is
        // released at once.
        if (CollectionUtils.isEmpty(imageModels)) {
            observable.imagesLoaded();
            return;
        }

        try {
            for (ImageModel im : imageModels) {
                String shortQuery = PEModulesUrlHelper.getQueryFromPEImageServiceUrl(im.getURL());
                // Lets response items, which carry only the short query, be mapped back to the
                // full URL. If two URLs shorten to the same query, the later one wins.
                tempQueryUrlMap.put(shortQuery, im.getURL());
                // Sends the later of the stored and new expiration so an image never gets a
                // shorter lifetime, e.g. stored 5,000 and new 3,000 sends 5,000.
                long maxExpirationDate = Math.max(im.getExpirationDate(), expirationDate);
                // With alwaysUpdate the hash is sent as NotSet instead of the stored one.
                queries.add(ImageCacheUtils.buildQuery(shortQuery, alwaysUpdate ? "NotSet" : im.getHash(), SDF.format(maxExpirationDate)));
            }

            JsonObject json = ImageCacheUtils.buildJson(App.getInstance().APIKey, queries);
            Logger.LogDebug("Image API invokeApi() Module:"+model.getFeatureName()+" Size:"+tempQueryUrlMap.size());


            // Asynchronous POST through the shared client on App; imagesLoaded is called from the
            // callback, not here.
            App.AzureCacheMobileServiceClient.invokeApi("checkforimageupdates", json, "POST", null, new ApiJsonOperationCallback() {
                @Override
                public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {
                    if (e == null) {
                        HashMap<String, Pair<String, Long>> dataMap = new HashMap<>();
                        // Response items are read as objects with optional query and hash fields,
                        // and an item without a hash is skipped.
                        JsonArray dataArray = jsonElement.getAsJsonObject().get("items").getAsJsonArray();
                        Logger.LogDebug("Image API onComplete() Array Size:"+dataArray.size());

                        for (int i = 0; i < dataArray.size(); i++) {
                            JsonObject current = (JsonObject) dataArray.get(i);
                            String query = null;
                            String hash = null;
                            if (current.get(ImageCacheUtils.PARAM_QUERY) != null) {
                                query = current.get(ImageCacheUtils.PARAM_QUERY).getAsString();
                            }

                            if (current.get(ImageCacheUtils.PARAM_HASH) != null) {
                                hash = current.get(ImageCacheUtils.PARAM_HASH).getAsString();
                            }

                            String url = null;
                            if (tempQueryUrlMap.containsKey(query)) {
                                url = tempQueryUrlMap.get(query);
                            }

                            Logger.LogDebug("Image API onComplete() Query:"+query+" Hash:"+hash);

                            if (hash != null) {
                                try {
                                    // get(0) throws when no row matches the URL; the catch skips
                                    // that item without stopping the loop.
                                    ImageModel im = App.getInstance().getDaoSession().getImageModelDao().queryBuilder().
                                            where(ImageModelDao.Properties.URL.eq(url)).
                                            list().get(0);
                                    // Only a changed hash triggers delete and re-download; an
                                    // equal hash keeps the stored image.
                                    if (!hash.equals(im.getHash())) {
                                        dataMap.put(url, Pair.create(hash, Math.max(im.getExpirationDate(), expirationDate)));
                                        Logger.LogDebug("Image API onComplete() DELETE Query:"+query);
                                        // The old image is removed before the new one is
                                        // requested, keyed by URL with the new hash and
                                        // expiration.
                                        icu.removeImage(im);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                        }
                        if (!dataMap.isEmpty()) {
                            // imagesLoaded is called only from onSetDownloaded. The other
                            // callbacks are empty, so onFailed releases nothing and the pending
                            // module event is not posted.
                            PEListImageLoader.getInstance().loadImageList(dataMap, new PEListImageLoader.OnImageSetDownloading() {
                                @Override
                                public void onComplete(String itemKey, Bitmap bitmap) {
                                }

                                @Override
                                public void onItemDownloaded(int index, Bitmap bitmap) {
                                }

                                @Override
                                public void onSetDownloaded(HashMap<String, Bitmap> newlyDownloadedImageSet) {
                                    observable.imagesLoaded();
                                }

                                @Override
                                public void onFailed() {
                                }
                            });
                        } else {
                            // No changed images means the caller can be notified right away.
                            observable.imagesLoaded();
                        }
                    } else {
                        e.printStackTrace();
                        // A failed API call still releases the caller, so the module event is
                        // posted with the data already stored.
                        observable.imagesLoaded();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions while building or sending the request also release the caller.
            observable.imagesLoaded();
        }
    }

    /**
     * Reconciles the cache table with the configured request items in two passes. Pass one deletes
     * rows whose feature name and category no longer appear, and rewrites the URL of rows whose
     * configured URL changed. Pass two re-reads the table and inserts items that have no row with
     * the same URL and name. Because pass one already fixed the URLs, changed rows match in pass
     * two instead of being inserted again. Priority is the configured update interval, or 720
     * minutes when it is 0.
     */
    private void syncCacheTableFromCurrentConfig() {
        final PEModulesUrlGenerator urlGenerator = new PEModulesUrlGenerator();
        final CacheModelDao cacheModelDao = App.getInstance().getDaoSession().getCacheModelDao();
        final List<CacheModel> cacheModels = cacheModelDao.queryBuilder().list();
        final List<PEModuleRequestItem> allRequestItems = urlGenerator.getAllRequestItems();

        if (cacheModels.size() != 0) {
            Logger.Log("Service: Syncing cache table.");
            // Delete outdated records
            for (CacheModel cacheModel : cacheModels) {
                boolean itemExists = false;
                PEModuleRequestItem existingItem = null;
                for (PEModuleRequestItem requestItem : allRequestItems) {
                    if (cacheModel.getFeatureName().equals(requestItem.ModuleName) && cacheModel.getCategory().equals(requestItem.Category)) {
                        existingItem = requestItem;
                        itemExists = true;
                        break;
                    }
                }

                if (!itemExists) {
                    cacheModelDao.delete(cacheModel);
                    Logger.LogError("Service: Deleting " + cacheModel.getFeatureName() + " from cache table");
                    continue;
                }

                // Fix URL in case of a change
                if (existingItem != null && !cacheModel.getURL().equals(existingItem.URL)) {
                    cacheModel.setURL(existingItem.URL);
                    int priority = PEConfigReader.getModuleByString(existingItem.ModuleName).getInt("UpdateIntervalInMinutes") != 0 ?
                            PEConfigReader.getModuleByString(existingItem.ModuleName).getInt("UpdateIntervalInMinutes") : 12 * 60;
                    cacheModel.setPriority(priority);
                    // A URL change resets the hash to the portal marker but keeps the update date,
                    // so the row is refetched only when its interval lapses.
                    cacheModel.setHash("PEDATA");
                    cacheModelDao.update(cacheModel);
                    Logger.LogError("Service: Updating " + cacheModel.getFeatureName() + " url");
                }
            }
            // Insert new records
            List<CacheModel> newCacheModels = cacheModelDao.queryBuilder().list();
            // Matching here uses URL and name, unlike the name and category check above.
            for (PEModuleRequestItem requestItem : allRequestItems) {
                boolean itemExists = false;
                for (CacheModel cacheModel : newCacheModels) {
                    if (cacheModel.getURL().equals(requestItem.URL) && cacheModel.getFeatureName().equals(requestItem.ModuleName)) {
                        itemExists = true;
                        break;
                    }
                }

                if (!itemExists) {
                    Logger.Log("Service: Creating new entry for " + requestItem.ModuleName);
                    CacheModel cacheModel = new CacheModel();
                    cacheModel.setFeatureName(requestItem.ModuleName);
                    cacheModel.setFeatureType(requestItem.ModuleType);
                    cacheModel.setCategory(requestItem.Category);
                    cacheModel.setURL(requestItem.URL);
                    cacheModel.setValue(null);
                    int priority = PEConfigReader.getModuleByString(requestItem.ModuleName).getInt("UpdateIntervalInMinutes") != 0 ?
                            PEConfigReader.getModuleByString(requestItem.ModuleName).getInt("UpdateIntervalInMinutes") : 12 * 60;
                    cacheModel.setPriority(priority);
                    cacheModel.setCreatedDate(System.currentTimeMillis());
                    // An update date of 0 makes getCleanedUpList pick the row up on the next run
                    // regardless of its interval.
                    cacheModel.setUpdateDate(0L);
                    cacheModel.setLastUsed(0L);
                    cacheModel.setHash("PEDATA");

                    cacheModelDao.insert(cacheModel);
                }
            }
        } else {
            // On an empty table every request item gets a fresh row without any matching.
            Logger.Log("Service: Cache table empty. Initializing table");

            for (PEModuleRequestItem requestItem : allRequestItems) {
                CacheModel cacheModel = new CacheModel();
                cacheModel.setFeatureName(requestItem.ModuleName);
                cacheModel.setFeatureType(requestItem.ModuleType);
                cacheModel.setCategory(requestItem.Category);
                cacheModel.setURL(requestItem.URL);
                cacheModel.setValue(null);
                int priority = PEConfigReader.getModuleByString(requestItem.ModuleName).getInt("UpdateIntervalInMinutes") != 0 ?
                        PEConfigReader.getModuleByString(requestItem.ModuleName).getInt("UpdateIntervalInMinutes") : 12 * 60;
                cacheModel.setPriority(priority);
                cacheModel.setCreatedDate(System.currentTimeMillis());
                cacheModel.setUpdateDate(0L);
                cacheModel.setLastUsed(0L);
                cacheModel.setHash("PEDATA");
                cacheModelDao.insert(cacheModel);
            }
        }
    }

    /**
     * Deletes images that have a server hash and whose expiration is at or before now; rows still
     * marked NotSet are kept. Any exception is swallowed and leaves the images in place.
     */
    private void removeAllExpiredImages() {
        ImageCacheUtils icu = new ImageCacheUtils();
        try {
            List<ImageModel> ims = App.getInstance().getDaoSession().getImageModelDao().queryBuilder().
                    where(ImageModelDao.Properties.Hash.notEq("NotSet")).
                    where(ImageModelDao.Properties.ExpirationDate.le(System.currentTimeMillis())).
                    list();
            icu.removeImages(ims);
        } catch (Exception e) {

        }

    }

    /**
     * Returns null after posting an event when nothing should be fetched, and callers treat null
     * as empty through CollectionUtils.isEmpty. With alwaysUpdate, the sync runs and only the
     * requested row is returned, or a null payload is posted if that row does not exist. Otherwise
     * the whole due list is returned; if the requested module is not due, its current cached row
     * is posted so subscribers get cached data without a fetch.
     */
    private List<CacheModel> getModelsForUpdateOrNotify(final String featureName, final String featureType, final boolean alwaysUpdate) {
        List<CacheModel> cachedModels = new ArrayList<>();
        if (alwaysUpdate) {
            syncCacheTableFromCurrentConfig();
            CacheModel model = CacheUtil.findCacheModel(featureName, featureType);
            if (model == null) {
                notifyModuleDataLoaded(null);
                return null;
            } else {
                cachedModels.add(model);
            }
        } else {
            cachedModels = getCleanedUpList();
            if(!CacheUtil.isModelInList(featureName, featureType, cachedModels)) {
                notifyModuleDataLoaded(CacheUtil.findCacheModel(featureName, featureType));
                return null;
            }

        }
        return cachedModels;
    }


    /**
     * Example: code 2, feature X, message "-" and url u give "Service 2 -> feature: X, message: -,
     * url: u". Codes 1 and 4 come from the single-module paths, codes 2 and 3 from the bulk paths.
     */
    private static String getFormattedError(int code, String featureName, String message, String url) {
        return String.format("Service %d -> feature: %s, message: %s, url: %s", code, featureName, message, url);
    }

    /**
     * Banner rows are always treated as due, and the bulk Azure path checks their images even when
     * the data is unchanged.
     */
    private boolean isAppBanner(CacheModel model) {
        return model.getFeatureName().equals(dashboardFeatureName) && model.getCategory().equals("AppBanner");
    }

    /**
     * A null payload signals a failed or unknown module.
     */
    private void notifyModuleDataLoaded(CacheModel model) {
        BusProvider.getInstance().post(new ModuleDataLoadEvent(model));
    }

    private void notifyAllModuleDataLoaded() {
        BusProvider.getInstance().post(new AllModuleDataLoaded());
    }

    /**
     * Lets the image check hand control back once it is done, so module events can wait for
     * downloads; it is passed as a lambda.
     */
    private interface ImageObservable {
        void imagesLoaded();
    }
}
