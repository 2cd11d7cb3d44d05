/*
 * Registers the device for push messages and then with a push portal over HTTP, driven by two
 * intent actions. Both actions first take the stored registration ID or, when it is empty, start a
 * new registration, and stop if no ID results. handleRegisterToMobilePortal then sends a GET URL
 * carrying the ID and app details, and succeeds on HTTP 200. The ID is kept in the static regid
 * field, which the URL builder reads, so it must be set first. While running, the service stops
 * itself when the bus reports the network offline.
 */
package de.rennemex.mlfbase.service;

import android.content.Intent;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.NetworkStateChangedEvent;
import de.rennemex.mlfbase.service.base.PriorityIntentService;
import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.utility.GCMUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.config.AppConfig;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

import okhttp3.Response;

public class GooglePushMobilePortalMobileService extends PriorityIntentService {

    public static final String ACTION_REGISTER_TO_GCM_AND_MOBILEPORTAL = "de.rennemex.actions.REGISTER_TO_GCM_AND_MOBILEPORTAL";
    public final static String ACTION_REGISTER_TO_MOBILEPORTAL = "de.rennemex.actions.REGISTER_TO_MOBILEPORTAL";
    /**
     * Shared across instances; written by onHandleIntent and substituted for TOKEN in the portal
     * URL.
     */
    static public String regid;

    public GooglePushMobilePortalMobileService() {
        super("GooglePushAzureMobileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with the unregister in onDestroy so the bus drops this instance when the service
        // ends.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void connectivityChanged(NetworkStateChangedEvent event) {
        if (!event.isOnline) {
            stopSelf();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_REGISTER_TO_MOBILEPORTAL.equals(action)) {


                regid = GCMUtil.getInstance().getRegistrationId(this);

                // An empty stored ID means no earlier registration, so a new one is started; its
                // result may still be null or empty, which the check below catches.
                if (regid.isEmpty()) {

                    regid = GCMUtil.getInstance().startRegistration();

                    Logger.LogDebug("GCM: Start GCM registration");
                } else {
                    Logger.Log("GCM: Already registered to gcm");
                }

                if (regid == null || regid.isEmpty()) {
                    return;
                }
            }

            // The block above has already returned on a missing ID, so the portal call here always
            // gets a non-empty regid.
            if (ACTION_REGISTER_TO_MOBILEPORTAL.equals(action)) {

                if (handleRegisterToMobilePortal()) {
                    handleInitHonestly();
                }
            }

            if (ACTION_REGISTER_TO_GCM_AND_MOBILEPORTAL.equals(action)) {


                regid = GCMUtil.getInstance().getRegistrationId(this);

                if (regid.isEmpty()) {

                    regid = GCMUtil.getInstance().startRegistration();

                    Logger.LogDebug("GCM: Start GCM registration");
                } else {
                    Logger.Log("GCM: Already registered to gcm");
                }

                if (regid == null || regid.isEmpty()) {
                    return;
                }

                if (handleRegisterToMobilePortal()) {
                    handleInitHonestly();
                }
            }



        }
    }

    private void handleInitHonestly() {
    }

    private boolean handleRegisterToMobilePortal() {
        String url;
        // Tags is a comma-separated list built up below: for a test device with Version 2.0 and no
        // content groups configured it ends as Tags=Android,Testgeraet,-2.0.
        String urlTemplate = System.getProperty("mlfbase.pushUrl", "https://push-service.example/PushService.ashx") + "?Token=TOKEN&AppName=APPNAME&AppVersion=APPVERSION&Os=Android&OsVersion=OSVERSION&Tags=Android";
        if(App.preferences.getBoolean(App.TestDeviceEnabledKey, false)){
            urlTemplate+=",Testgeraet";
        }
        urlTemplate+=",-"+App.getInstance().Version;

        url = urlTemplate;
        try {
            // A group tag is added only when content groups are configured; an empty group then
            // adds KeineGruppe, and an exception here leaves the URL without a group tag.
            if(!new AppConfig().getContentGroups().isEmpty()) {
                if (!TextUtils.isEmpty(ContentGroup.getInstance().getGroup())) {
                    url += "," + ContentGroup.getInstance().getGroup();
                } else {
                    url += ",KeineGruppe";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placeholders are replaced after the tags are appended, so every occurrence in the whole
        // URL is filled in.
        url = url.replace("TOKEN", regid)
                .replace("APPNAME", App.getInstance().APIKey)
                .replace("APPVERSION", App.getInstance().Version)
                .replace("OSVERSION", App.getInstance().OsVersion);

        Response response = RequestHelper.getInstance().getResponseFromUrl(url);
        // Only a non-null response with status 200 counts as success; any other status or no
        // response returns false.
        if (response != null && response.code() == 200) {
            Logger.Log("###" + url);
            return true;
        } else {
            Logger.LogError("REGISTRATION TO MOBILEPORTAL FAILED");
            return false;
        }
    }
}
