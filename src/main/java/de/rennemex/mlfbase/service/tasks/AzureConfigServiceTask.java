/*
 * Queries the ConfigCache table of an Azure Mobile Services client for this app's config, sending
 * the last stored hash, and saves each returned value that is not "304". The query runs
 * asynchronously: execute returns false on every path, and the outcome arrives on the bus as
 * ConfigLoadedCompleteAzureEvent or ConfigLoadAzureFailedEvent. New values go to CACHE_CONFIG and
 * their hash to the preferences key App.AzureConfigCacheCurrentHash.
 */
package de.rennemex.mlfbase.service.tasks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.microsoft.windowsazure.mobileservices.QueryOrder;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.TableQueryCallback;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ConfigLoadAzureFailedEvent;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteAzureEvent;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.types.ConfigCache;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.List;

public class AzureConfigServiceTask {
	public boolean execute(){
        try {
            PackageInfo packageInfo = null;
            try {
                // Without package info the query is never sent; the failure event is posted and
                // false returned.
                packageInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Logger.LogWarning("Azure: PackageInfo failed, aborting registration to azure");
                BusProvider.getInstance().post(new ConfigLoadAzureFailedEvent());
                return false;
            }
            // "1.0" is kept if getPackageInfo returns null without throwing.
            String versionName = "1.0";
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }
            String hash = "NotSet";
            // "NotSet" is sent until a hash has been stored once by the callback below.
            if (App.preferences.getString(App.AzureConfigCacheCurrentHash, null) == null) {
                hash = "NotSet";
            } else {
                hash = App.preferences.getString(App.AzureConfigCacheCurrentHash, null);
            }
            App.AzureCacheMobileServiceClient.getTable("ConfigCache", ConfigCache.class)
                    .parameter("AppName", App.getInstance().APIKey)
                    .parameter("Hash", hash)
                    .parameter("Os", "Android")
                    .parameter("AppVersion", versionName)
                    .orderBy("id", QueryOrder.Ascending)
                    .execute(new TableQueryCallback<ConfigCache>() {
                        @Override
                        public void onCompleted(List<ConfigCache> result, int count, Exception exception, ServiceFilterResponse response) {
                            if (exception == null) {
                                // Each row whose Value is not "304" overwrites CACHE_CONFIG and
                                // the stored hash, so with several rows the last such row wins;
                                // PEConfigReader.getInstance(true) follows each write.
                                for (ConfigCache item : result) {
                                    if (!item.Value.equals("304")) {
                                        Logger.Log("Azure value: " + item.Value);
                                        FilePersister.getInstance().persistString(item.Value, "CACHE_CONFIG");
                                        App.preferences.edit().putString(App.AzureConfigCacheCurrentHash, item.Hash).apply();
                                        PEConfigReader.getInstance(true);
                                    }
                                }
                                // Posted even when the list is empty or holds only "304" rows.
                                BusProvider.getInstance().post(new ConfigLoadedCompleteAzureEvent(false, true));
                            } else {
                                Logger.LogError(exception.getMessage() + "");
                                BusProvider.getInstance().post(new ConfigLoadAzureFailedEvent());
                            }
                        }
                    });
        } catch (Exception e) {
            // Covers exceptions thrown while building or sending the query; errors reported later
            // arrive through the callback instead.
            e.printStackTrace();
            BusProvider.getInstance().post(new ConfigLoadAzureFailedEvent());
        }

        // false is the only value returned, so callers must rely on the bus events for the result.
        return false;
    }
}
