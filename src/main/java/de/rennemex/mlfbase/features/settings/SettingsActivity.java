/*
 * Shows the settings screen as a SettingsFragment, in normal or advanced mode, where advanced mode
 * comes from the "advancedsettings" intent extra and is reached after five quick taps on a menu
 * item that opens PinActivity. The public methods taking a View run server cache refresh, local
 * cache clearing and chat logout. Logout either resets the content group, which clears cached data
 * and reloads everything through PEDataService while waiting for AllModuleDataLoaded on the bus,
 * or dismisses the chat contact through Retrofit. loadNewCache and dataLoaded share the listen
 * flag and progressTextDialog, and after a reload a still logged-in chat user is dismissed as
 * well.
 */
package de.rennemex.mlfbase.features.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.access.AccessControl;
import de.rennemex.mlfbase.base.BasePreferenceActivity;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.AllModuleDataLoaded;
import de.rennemex.mlfbase.features.dashboard.fragments.BannerFragment;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Contacts.ContactBody;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Contacts.ContactService;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.service.ScanBeaconsService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.ContentGroupUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.ImageCacheUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarWithTextHandler;
import de.rennemex.mlfbase.utility.ServiceUtils;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResult;
import de.rennemex.mlfbase.utility.chat.ChatHttpStatusCode;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.config.AppConfig;
import de.rennemex.mlfbase.utility.config.ChatConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.utility.prefs.ChatPrefs;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Stays false unless the intent extra sets it in onCreate; it picks the fragment argument, the
     * analytics suffix and whether the options menu is shown.
     */
    private boolean inAdvancedMode = false;
    private AppConfig appConfig;
    private String featureName;
    private ConfigModuleWrapper configWrapper;
    /**
     * Set true only when loadNewCache actually starts the data service and cleared by dataLoaded,
     * so bus events at any other time are ignored.
     */
    private boolean listen;
    /**
     * Holds whichever progress dialog loadNewCache or dismissContact created last; the callbacks
     * hide the instance that is current when they run.
     */
    private ProgressBarWithTextHandler progressTextDialog;

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        featureName = Feature.Settings.name();
        // The title comes from the Settings module of the configuration, not from a resource.
        this.setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        this.appConfig = new AppConfig();
        this.configWrapper = new ConfigModuleWrapper(featureName);

        // Checking for the extra first keeps the default false when the intent carries none.
        if (this.getIntent().hasExtra("advancedsettings")) {
            inAdvancedMode = this.getIntent().getBooleanExtra("advancedsettings", inAdvancedMode);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracked on every start; advanced mode appends a suffix to the analytics view name so the
        // two modes are counted separately.
        String suffix = inAdvancedMode ? MLFGaIntStrings.SettingsAdvancedModeSuffix : "";
        GA.trackView(configWrapper.getTitleAnalytics(), configWrapper.getTitleAnalytics() + suffix, configWrapper.getTitle());

        // A new fragment replaces the content on each start, so coming back to the activity
        // rebuilds it with the current mode.
        Bundle bundle = new Bundle(2);
        bundle.putBoolean("advanced", inAdvancedMode);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DrawableUtil.setMenuItemsColor(menu);
        // Returning false hides the menu: it shows only in normal mode and only if at least one of
        // the five advanced options is configured as visible, since otherwise the advanced screen
        // would have nothing to offer.
        return (!inAdvancedMode && (PEConfigReader.getModule(Feature.Settings).getBool("KioskModeVisible") ||
                PEConfigReader.getModule(Feature.Settings).getBool("PeBranchIdVisible") ||
                PEConfigReader.getModule(Feature.Settings).getBool("PePrintEngineIdVisible") ||
                PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableVisible") ||
                PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheUpdateVisible")));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    /**
     * Counter and start time of the hidden five-tap gesture that leads to the PIN screen.
     */
    int advancedSettingsClickCount = 0;
    long advancedSettingsClickLastTimestamp = 0L;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The window starts at the first tap and taps two to four only count. On the fifth, if at
        // most 3000 ms passed since the first, PinActivity opens. If more time passed, count
        // becomes 1 and the timestamp 0, so the next tap (count 2) restarts the window and three
        // more taps within 3000 ms then suffice.
        if (item.getItemId() == R.id.action_advancedsettings) {
            this.advancedSettingsClickCount++;
            if (this.advancedSettingsClickLastTimestamp == 0L) {
                this.advancedSettingsClickLastTimestamp = System.currentTimeMillis();
            } else {
                if (this.advancedSettingsClickCount >= 5) {
                    long delay = System.currentTimeMillis() - this.advancedSettingsClickLastTimestamp;
                    if (delay <= 3000) {
                        //user should be able to see settings:
                        //-> ask for pin
                        Intent intent = new Intent(this, PinActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Passes this activity's feature name, "Settings", to PinActivity under
                        // CALLER_FEATURENAME.
                        intent.putExtra("CALLER_FEATURENAME", this.featureName);
                        startActivity(intent);
                        return true;
                    } else {
                        this.advancedSettingsClickCount = 1;
                        this.advancedSettingsClickLastTimestamp = 0;
                    }
                }
            }

        }
        // Every other item, and taps that do not complete the gesture, fall through to the base
        // class.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Does nothing when no cache client exists; otherwise sends up to three independent POST
     * calls, each gated by its own config flag, whose results are only logged, with no feedback on
     * screen.
     */
    public void resetAzureCache(View view) {
        if (App.AzureCacheMobileServiceClient != null) {
            // One empty parameter list is shared by all three calls.
            ArrayList<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();
            // The body is built as a JSON string around the app's API key and parsed back into a
            // JsonObject.
            JsonObject body = (JsonObject) (new JsonParser().parse("{\"App\": \"" + App.getInstance().APIKey + "\"}"));

            if (PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheUpdateConfigCacheEnabled")) {
                App.AzureCacheMobileServiceClient.invokeApi("refreshconfigcache", body, "POST", parameter, new ApiJsonOperationCallback() {

                    @Override
                    public void onCompleted(JsonElement result,
                                            Exception exception,
                                            ServiceFilterResponse response) {
                        Logger.Log("Refresh Server ConfigCache");

                        if (exception != null) {
                            exception.printStackTrace();
                        }
                    }
                });
            }

            if (PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheUpdateArticleCacheEnabled")) {
                App.AzureCacheMobileServiceClient.invokeApi("refresharticlecache", body, "POST", parameter, new ApiJsonOperationCallback() {

                    @Override
                    public void onCompleted(JsonElement result,
                                            Exception exception,
                                            ServiceFilterResponse response) {
                        Logger.Log("Refresh Server ArticleCache");

                        if (exception != null) {
                            exception.printStackTrace();
                        }
                    }
                });
            }

            if (PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheUpdateImageCacheEnabled")) {
                App.AzureCacheMobileServiceClient.invokeApi("refreshimagecache", body, "POST", parameter, new ApiJsonOperationCallback() {

                    @Override
                    public void onCompleted(JsonElement result,
                                            Exception exception,
                                            ServiceFilterResponse response) {
                        Logger.Log("Refresh Server ImageCache");

                        if (exception != null) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Each local cache kind is cleared only if its config flag is set; the confirmation message at
     * the end is shown whatever flags were set.
     */
    public void clearLocalCache(View view) {
        if (PEConfigReader.getModule(Feature.Settings).getBool("LocalCacheClearImageCacheEnabled")) {
            (new ImageCacheUtils()).removeAllImages();
        }

        if (PEConfigReader.getModule(Feature.Settings).getBool("LocalCacheClearArticleCacheEnabled")) {
            // Loads every CacheModel row and deletes them in one transaction; the emptiness check
            // skips the delete when the list is null or empty.
            List<CacheModel> cacheModels = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().list();
            if (!CollectionUtils.isEmpty(cacheModels)) {
                App.getInstance().getDaoSession().getCacheModelDao().deleteInTx(cacheModels);
            }
        }

        if (PEConfigReader.getModule(Feature.Settings).getBool("LocalCacheClearConfigCacheEnabled")) {
        }

        // Non-cancelable dialog with a single OK button and no result handler.
        AlertDialogHelper.showDialog(this,
                false, null, null,
                PEConfigReader.getModule(Feature.Settings).getString("LocalCacheClearMessage"), "OK", null);
    }

    /**
     * With chat enabled the user must confirm, and reset runs only on YES after an analytics
     * event; with chat disabled reset runs at once without asking.
     */
    public void logoutChat(View view) {
        final ChatConfig chatConfig = ChatUtil.getChatConfig();

        if (chatConfig.isEnabled()) {
            AlertDialogHelper.showDialog(this,
                    dialogResult -> {
                        if (dialogResult == DialogResult.YES) {
                            GA.trackEvent(ContentGroupUtil.format(chatConfig.getTitleAnalytics(), true),
                                    MLFGaIntStrings.ChatLogOutAction,
                                    MLFGaIntStrings.ChatExplationLabel);

                            reset();
                        }
                    },
                    chatConfig.getDismissTitle(), chatConfig.getDismissBody(),
                    chatConfig.getContinueButton(), appConfig.getCancelButtonText());

        } else {
            reset();
        }
    }

    /**
     * The two branches exclude each other. With a non-empty content group, access settings and
     * cache are dropped, all data is reloaded, the group is emptied and the device re-registers; a
     * logged-in chat user is then dismissed later from dataLoaded. With no group, a logged-in chat
     * user is dismissed right away; otherwise nothing happens.
     */
    private void reset() {
        //if using other content group, reset content group
        if (!TextUtils.isEmpty(ContentGroup.getInstance().getGroup())) {
            AccessControl.removeAcceptedSettings();
            CacheUtil.removeCache();
            loadNewCache(this);
            ContentGroup.getInstance().edit().setGroup("").apply();
            new ServiceUtils().sendRegistrationToServer(this);
        } else if (ChatPrefs.getInstance().isLogged()) {
            dismissContact();
        }
    }

    /**
     * Shows a progress dialog and asynchronously posts the API key, chat user, device unique ID
     * and token to the contact dismiss endpoint; both callbacks hide the dialog first.
     */
    private void dismissContact() {
        final ChatConfig chatConfig = ChatUtil.getChatConfig();
        final ChatUtil chatUtil = new ChatUtil();

        progressTextDialog = new ProgressBarWithTextHandler(this, chatConfig.getLoggingOutMessage());
        progressTextDialog.show();

        try {
            App.getInstance().getChatRetrofit().create(ContactService.class)
                    .dismiss(new ContactBody(App.getInstance().APIKey,
                            ChatPrefs.getInstance().getUser(),
                            App.getInstance().UniqueID,
                            ChatPrefs.getInstance().getToken()))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            progressTextDialog.hide();
                            // On a success status the local chat state is wiped: logged out,
                            // message id and modified date set to 0, chat caches removed and the
                            // logout button disabled before the success dialog.
                            if (ChatHttpStatusCode.isSuccess(response.code())) {
                                ChatPrefs.getInstance().edit()
                                        .logOut()
                                        .setMessageId(0)
                                        .setModifiedDate(0L)
                                        .apply();

                                chatUtil.removeAllCache();
                                findViewById(R.id.logout_button).setEnabled(false);
                                GA.trackEvent(ContentGroupUtil.format(chatConfig.getTitleAnalytics(), true),
                                        MLFGaIntStrings.ChatLogOutAction,
                                        MLFGaIntStrings.ChatSuccessLabel);
                                AlertDialogHelper.showDialog(SettingsActivity.this, chatConfig.getDismissTitle(),
                                        chatConfig.getDismissSuccessBody(), appConfig.getOkButtonText(), "");
                            } else {
                                // Non-success status codes and network failures end in the same
                                // error path.
                                dismissFailed(chatConfig);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            progressTextDialog.hide();
                            dismissFailed(chatConfig);
                        }
                    });
        } catch (Exception e) {
            progressTextDialog.hide();
            Logger.LogError(e.getMessage());
        }
    }

    /**
     * Reports the error to analytics and shows the error dialog; local chat state is left
     * untouched, so the user can try logging out again.
     */
    private void dismissFailed(ChatConfig chatConfig) {
        GA.trackEvent(ContentGroupUtil.format(chatConfig.getTitleAnalytics(), true),
                MLFGaIntStrings.ChatLogOutAction,
                MLFGaIntStrings.ChatErrorLabel);
        AlertDialogHelper.showDialog(SettingsActivity.this,
                chatConfig.getDismissTitle(), chatConfig.getDismissErrorBody(), appConfig.getOkButtonText(), "");
    }


    /**
     * Registers on the bus before checking the network, so the activity stays registered even when
     * offline.
     */
    public void loadNewCache(Context context) {
        BusProvider.getInstance().register(this);
        if (NetworkStateUtil.isOnline(context)) {
            listen = true;

            // Stopping before starting makes the service begin a fresh full data load instead of
            // continuing one already running.
            Intent serviceIntent = new Intent(context, PEDataService.class);
            serviceIntent.setAction("de.rennemex.actions.ACTION_GET_ALL_DATA");

            AppConfig appConfig = new AppConfig();
            progressTextDialog = new ProgressBarWithTextHandler(context, appConfig.getDataUpdatingBody());
            progressTextDialog.show();
            context.stopService(serviceIntent);
            context.startService(serviceIntent);
        } else {
            // Offline, listen stays false, so a later AllModuleDataLoaded event does nothing here.
            AppConfig appConfig = new AppConfig();
            AlertDialogHelper.showDialog(context, null, appConfig.getNoInternetBody(), appConfig.getOkButtonText(), null);
        }
    }

    /**
     * Required by the listener interface; changes are not acted on here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Subscribe
    public void dataLoaded(AllModuleDataLoaded event) {
        // Runs the UI work on the main thread whatever thread delivered the event.
        runOnUiThread(() -> {
            // Acts only on the load that loadNewCache started and clears the flag so repeated
            // events are ignored.
            if (listen) {
                listen = false;

                if (progressTextDialog != null) {
                    progressTextDialog.hide();
                }

                BannerFragment.getInstance().initialize();

                // Restarts beacon scanning only if it was running, so it picks up the new data
                // without starting a scanner the user did not have.
                if (ScanBeaconsService.isRunning()) {
                    App.getInstance().stopService(new Intent(App.getInstance(), ScanBeaconsService.class));
                    App.getInstance().startService(new Intent(App.getInstance(), ScanBeaconsService.class));
                }
                // Finishes the logout begun in reset: a logged-in chat user is dismissed,
                // otherwise the logout button is disabled.
                if (ChatPrefs.getInstance().isLogged()) {
                    dismissContact();
                } else {
                    findViewById(R.id.logout_button).setEnabled(false);
                }
            }
        });
    }
}
