/*
 * Fetches the app-start JSON, whose result object holds the config service URL, and keeps a copy
 * under CACHE_APPSTART. execute(true) sends the request, calls itself once with false if that
 * fails, and on a second failure reads the cached copy instead. On success the response is cached
 * when no cache exists or when its result.Modified differs from the cached one, and
 * CACHE_APPSTART_LAST_WRITE is stamped with the current time.
 */
package de.rennemex.mlfbase.service.tasks;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.utility.Logger;

public class AppStartTask {
    /**
     * Returns result.ConfigService from the fresh or cached app start, an empty string when the
     * server's Modified equals the cached one, or null when both the request and the cache read
     * fail.
     */
    public String execute(boolean primary) {
        String url = null;
		if (primary) {
			// The replace calls bind to the query literal before concatenation, so placeholders
			// are filled only in the query part and never in a base URL given by the
			// mlfbase.appStartUrl system property.
			url = System.getProperty("mlfbase.appStartUrl", "https://configservice.example/AppStart.ashx")
					+ "?AppName=APPNAME&PhoneId=PHONEID&Username=iPhone&AppVersion=APPVERSION&Os=Android&OsVersion=OSVERSION"
					.replace("APPNAME", App.getInstance().APIKey)
					.replace("PHONEID", App.getInstance().PhoneID)
					.replace("APPVERSION", App.getInstance().Version)
					.replace("OSVERSION", App.getInstance().OsVersion);
		} else {
			url = System.getProperty("mlfbase.appStartUrl", "https://configservice.example/AppStart.ashx")
					+ "?AppName=APPNAME&PhoneId=PHONEID&Username=iPhone&AppVersion=APPVERSION&Os=Android&OsVersion=OSVERSION"
					.replace("APPNAME", App.getInstance().APIKey)
					.replace("PHONEID", App.getInstance().PhoneID)
					.replace("APPVERSION", App.getInstance().Version)
					.replace("OSVERSION", App.getInstance().OsVersion);
		}
        Logger.Log("AppStartTask: Executing AppStartTask.execute() with URL: "+ url);

        JsonParser parser = new JsonParser();
        JsonObject responseJson = null;

        okhttp3.Response response = null;
        // Exceptions from the request are printed and leave response null, which the failure
        // branch below handles.
        try {
            response = RequestHelper.getInstance().getResponseFromUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing response or any status outside 2xx counts as failure; only a success is
        // parsed.
        if (response == null || !response.isSuccessful()) {
            if (response != null) response.close();
            Logger.LogError("AppStartTask: Failed to get appstart from " + url );
            // if this was the 1. run, call method again to run with secondary url
            if (primary) {
            	Logger.Log("AppStartTask: Trying with secondary url.");
            	// Recursion depth is at most one, because the call with false takes the cache
            	// branch instead of recursing.
            	return execute(false);
            }
            else {
            	Logger.LogError("AppStartTask: Task failed. Trying to read cached appstart." );
            	try {
            		// The cached text is read through the same result.ConfigService path as a live
            		// response, so a missing cache or missing key throws and ends in the null
            		// return below.
            		return parser.parse(FilePersister.getInstance().readString("CACHE_APPSTART")).getAsJsonObject().get("result").getAsJsonObject().get("ConfigService").getAsString();
                } catch (Exception e) {
                    Logger.LogError("AppStartTask: Cache file CACHE_APPSTART not found or could not be read." + e.getMessage());
                    e.printStackTrace();
                }
            	return null;
            }
        }
        // try-with-resources closes the body once the JSON is parsed.
        try (okhttp3.ResponseBody body = response.body()) {
            responseJson = parser.parse(body.charStream()).getAsJsonObject();
        }
        
        // read cached appstart
        String cache = null;
        try
        {
            cache = FilePersister.getInstance().readString("CACHE_APPSTART");
        }
        catch (Exception e)
        {
            // A failed read leaves cache null, so this run is handled like one with no cache and
            // the response is written.
            Logger.LogError("AppStartTask: Cache file CACHE_APPSTART not found or could not be read." );
        }

        // if there is no cached appstart
        if( cache == null )
        {
            // try to persist the whole response
            try {
                FilePersister.getInstance().persistString( responseJson.toString(), "CACHE_APPSTART" );
                FilePersister.getInstance().persistString( String.valueOf(System.currentTimeMillis()), "CACHE_APPSTART_LAST_WRITE" );
                Logger.Log("AppStartTask: Saving new appstart with content: " + responseJson.toString() );
            }
            catch (Exception e) {
                Logger.LogError("AppStartTask: Persisting new config to filesystem failed. " + e.getMessage());
                e.printStackTrace();
            }
            // return new configservice url
            return responseJson.get( "result" ).getAsJsonObject().get( "ConfigService" ).getAsString();
        }

        // compare modified from cached app start and server response
        String cacheModified = parser.parse(cache).getAsJsonObject().get("result").getAsJsonObject().get( "Modified" ).getAsString();
        String responseModifiedDateTime = responseJson.get( "result" ).getAsJsonObject().get( "Modified" ).getAsString();

        // Plain string comparison, so any textual difference in Modified, even only in format,
        // counts as a change.
        Boolean modifiedIsSame = cacheModified.equals(responseModifiedDateTime);

        if( modifiedIsSame ) {
            // no changes
            Logger.Log("AppStartTask: Modified is same. Did nothing." );
            // Only the timestamp is refreshed here, so the stored response stays the one first
            // saved with this Modified value.
            FilePersister.getInstance().persistString( String.valueOf(System.currentTimeMillis()), "CACHE_APPSTART_LAST_WRITE" );
            // The empty string tells the caller the config service URL is unchanged, which differs
            // from the null returned on total failure.
            return "";
        }
        Logger.Log("AppStartTask: Modified is not the same." );

        // modified was not the same. persist whole response
        try {
            FilePersister.getInstance().persistString( responseJson.toString(), "CACHE_APPSTART" );
            FilePersister.getInstance().persistString(String.valueOf(System.currentTimeMillis()), "CACHE_APPSTART_LAST_WRITE");
        }
        catch (Exception e) {
            Logger.LogError("AppStartTask: Persisting new appstart to filesystem failed. " +e.getMessage() );
        }

        // Reached even if persisting failed, so the caller still gets the new URL while the old
        // cache stays on disk.
        return responseJson.get( "result" ).getAsJsonObject().get( "ConfigService" ).getAsString();
    }
}
