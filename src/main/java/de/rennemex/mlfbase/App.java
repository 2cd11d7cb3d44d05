/*
 * Sets up the app-wide state once in onCreate: shared preferences, a greenDAO session over the
 * "mlfbase-db" database, display metrics, the device and installation ids, the Azure config cache
 * client, the image loader and a lifecycle hook that records the resumed activity. Other code
 * reaches this state through the static getInstance and preferences, which stay null until
 * onCreate has run. The chat and survey REST clients are built lazily by synchronized getters.
 * Each getter keeps the "url|appKey" pair its client was built from and rebuilds the client when
 * the current configuration yields a different pair.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.config.AskTheExpertConfig;
import de.rennemex.mlfbase.utility.config.AskTheExpertDashboardConfig;
import de.rennemex.mlfbase.utility.config.ChatConfig;

import java.net.MalformedURLException;
import java.util.UUID;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the device and app ids, the preferences, the greenDAO session, the
 * Azure config cache client and the REST clients for chat and survey, and tracks the activity in
 * front.
 */
public class App extends Application {

    public static final String LOGTAG = "MLFBase";

    // preference keys
    public static final String AzureCacheEnabledKey = "AzureCacheEnabledKey";
    public static final String AzureConfigCacheCurrentHash = "AzureConfigCacheCurrentHash";
    public static final String KioskEnabledKey = "KioskEnabledKey";
    public static final String TestDeviceEnabledKey = "TestDeviceEnabledKey";
    public static final String Setting_BeaconsEnabledKey = "Setting_BeaconsEnabledKey";
    public static final String Setting_GoogleAnalyticsEnabledKey = "Setting_GoogleAnalyticsEnabledKey";
    public static final String TrendKojeID = "TrendKojeID";
    public static final String PePrintEngineMarket = "PePrintEngineMarket";
    public static final String PePrintEngineIdKey = "PePrintEngineIdKey";
    /**
     * Key prefixes, completed by a feature name, "App" or an access text.
     */
    public static final String AccessControlAcceptedPassword = "AccessControlAcceptedPassword_";
    public static final String WasAccessControlAcceptedKey = "WasAccessControlAccepted_";
    /**
     * Preference key for the random UUID made on first launch, so UniqueID stays the same across
     * launches while the app's data is kept.
     */
    private static final String UniqueIDKey = "UniqueIDKey";

    /**
     * Java system property that points the Azure config cache at another host.
     */
    private static final String AZURE_CACHE_URL_PROPERTY = "mlfbase.azureCacheUrl";

    /**
     * Default shared preferences, assigned in onCreate and holding every key declared above.
     */
    public static SharedPreferences preferences;
    public static boolean AccessControlSettingsUpdated = false;
    /**
     * Fetches the config itself, so it is built from the built-in URL and key. Null if that fails.
     */
    public static MobileServiceClient AzureCacheMobileServiceClient;

    /**
     * Set at the start of onCreate, so getInstance returns null for code that runs before the
     * application is created.
     */
    private static App instance;

    /**
     * Session over the writable "mlfbase-db" database, opened once in onCreate.
     */
    public DaoSession daoSession;

    public String APIKey;
    /**
     * ANDROID_ID, or UniqueID when the platform returns none.
     */
    public String PhoneID;
    public String UniqueID;
    /**
     * Package versionName, or "1.0" when the package info cannot be read.
     */
    public String Version;
    public String OsVersion;
    public String AppName;
    /**
     * Pixel width, pixel height and density, read once in onCreate from the resources' display
     * metrics.
     */
    public int DisplayWidth;
    public int DisplayHeight;
    public float scale;
    /**
     * When true, getSurveytRetrofit uses the AskTheExpertDashboard module even if an AskTheExpert
     * module exists.
     */
    public boolean kioskModeActive = false;
    /**
     * Loaded in onCreate from TestDeviceEnabledKey, defaulting to false.
     */
    public boolean testDeviceModeActive = false;
    public boolean IsSuperstore = false;

    /**
     * Written only by the lifecycle callbacks registered in onCreate.
     */
    private Activity screenActivity;
    private Retrofit chatRetrofit;
    /**
     * The "url|appKey" text chatRetrofit was built from, compared on each call to spot a changed
     * configuration.
     */
    private String chatRetrofitSource;
    private Retrofit surveyRetrofit;
    /**
     * The "url|appKey" text surveyRetrofit was built from.
     */
    private String surveyRetrofitSource;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so code called from the rest of onCreate can already use
        // getInstance.
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // greenDAO's DevOpenHelper drops and recreates every table when the schema version
        // changes, so stored rows do not survive a schema upgrade.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "mlfbase-db");
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        DisplayWidth = metrics.widthPixels;
        DisplayHeight = metrics.heightPixels;
        scale = metrics.density;

        APIKey = getString(R.string.api_key);
        // Reuses the stored id and generates and persists a new one only when none is stored yet;
        // apply writes the value asynchronously.
        UniqueID = preferences.getString(UniqueIDKey, null);
        if (UniqueID == null) {
            UniqueID = UUID.randomUUID().toString();
            preferences.edit().putString(UniqueIDKey, UniqueID).apply();
        }
        // A device without an ANDROID_ID uses the installation id.
        PhoneID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (PhoneID == null) {
            PhoneID = UniqueID;
        }
        try {
            Version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Version = "1.0";
        }
        OsVersion = Build.VERSION.RELEASE;
        AppName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        testDeviceModeActive = preferences.getBoolean(TestDeviceEnabledKey, false);

        try {
            // A JVM system property, when set, overrides the azure_cache_url string resource.
            String azureCacheUrl = System.getProperty(AZURE_CACHE_URL_PROPERTY, getString(R.string.azure_cache_url));
            AzureCacheMobileServiceClient = new MobileServiceClient(azureCacheUrl, getString(R.string.azure_cache_key), this);
        } catch (MalformedURLException e) {
            Logger.LogError("Azure cache client not created: " + e.getMessage());
        }

        // The default configuration keeps a disk cache in the app's cache folder.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());

        // Tracks the foreground activity: resume records it and pause clears it.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                screenActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears only when the pausing activity is the recorded one, so a pause that
                // arrives after another activity has resumed does not erase the newer entry.
                if (screenActivity == activity) {
                    screenActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * The activity currently resumed, or null while none is.
     */
    public Activity getScreentActivity() {
        return screenActivity;
    }

    /**
     * Multiplies before dividing so integer division truncates only once; with a width of 1080 and
     * percent 25 the result is 1080 * 25 / 100 = 270.
     */
    public int getDevicePixelsPercentOfWidth(int percent) {
        return DisplayWidth * percent / 100;
    }

    /**
     * Checks each camera through the android.hardware.Camera API; returns false when the device
     * reports no cameras.
     */
    public static boolean hasBackFacingCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chat REST client, built from the chat module's ChatServiceUrl and ChatServiceAppKey.
     */
    public synchronized Retrofit getChatRetrofit() {
        // Reads the chat URL and app key on every call, so a configuration change takes effect on
        // the next call without a restart.
        ChatConfig config = ChatUtil.getChatConfig();
        String url = config.getChatServiceUrl();
        String appKey = config.getChatServiceAppKey();
        if (chatRetrofit == null || !(url + "|" + appKey).equals(chatRetrofitSource)) {
            chatRetrofit = buildRetrofit(url, appKey);
            chatRetrofitSource = url + "|" + appKey;
        }
        return chatRetrofit;
    }

    /**
     * Survey REST client, built from the AskTheExpertDashboard module in kiosk mode (when there is
     * one), else from the AskTheExpert module.
     */
    public synchronized Retrofit getSurveytRetrofit() {
        String url;
        String appKey;
        // Uses the first configured feature name of each module type to choose where the survey
        // URL and key come from.
        String dashboardName = PEConfigReader.getFirstFeatureName(Feature.AskTheExpertDashboard);
        String expertName = PEConfigReader.getFirstFeatureName(Feature.AskTheExpert);
        // Dashboard is used only when it exists and either kiosk mode is on or there is no
        // AskTheExpert module. With both present, kiosk mode off picks AskTheExpert and kiosk mode
        // on picks the dashboard. With no dashboard, the else branch runs even if expertName is
        // empty too.
        if (!TextUtils.isEmpty(dashboardName) && (kioskModeActive || TextUtils.isEmpty(expertName))) {
            AskTheExpertDashboardConfig config = new AskTheExpertDashboardConfig(dashboardName);
            url = config.getSurveyServiceUrl();
            appKey = config.getSurveyServiceAppKey();
        } else {
            AskTheExpertConfig config = new AskTheExpertConfig(expertName);
            url = config.getSurveyServiceUrl();
            appKey = config.getSurveyServiceAppKey();
        }
        // Same rebuild rule as the chat client, keyed on the survey URL and app key.
        if (surveyRetrofit == null || !(url + "|" + appKey).equals(surveyRetrofitSource)) {
            surveyRetrofit = buildRetrofit(url, appKey);
            surveyRetrofitSource = url + "|" + appKey;
        }
        return surveyRetrofit;
    }

    /**
     * Builds a Retrofit client whose OkHttp interceptor sets the "AppKey" header on every request,
     * sending an empty value when appKey is null; header() replaces any AppKey the request already
     * carries.
     */
    private static Retrofit buildRetrofit(String url, final String appKey) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("AppKey", appKey == null ? "" : appKey)
                        .build()))
                .build();
        return new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .client(client)
                // callbacks on the main thread, as Retrofit does on a device
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
