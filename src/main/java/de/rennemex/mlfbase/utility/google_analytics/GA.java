/*
 * Sends Google Analytics Measurement Protocol hits for page views, events and timings over HTTP.
 * initializeGa must run first because it sets trackingId, and each track method does nothing while
 * that id is null or empty. Each hit is a parameter map filled first with common fields and then
 * with hit-specific ones. It is sent asynchronously through RequestHelper, and the response is
 * closed unread. trackView stores the current screen in static fields that fillCommonTrackParams
 * reads, so later events and timings carry the last viewed screen.
 */
package de.rennemex.mlfbase.utility.google_analytics;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class GA
{

    //------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------
    // GA constants
    public static String protocolVersion = "1";
    /**
     * These values are read from the App instance when GA is first loaded, so App must exist by
     * then; later changes to those App fields are not picked up.
     */
    public static String clientId = App.getInstance().UniqueID;
    public static String appId = App.getInstance().getPackageName();
    public static String appName = App.getInstance().AppName;
    public static String appVersion = App.getInstance().Version;
    public static String localCulture = Locale.getDefault().toString();
    /**
     * Width and height joined by "x", for example 1080 and 1920 give "1080x1920".
     */
    public static String screenResolution = String.format("%dx%d",
            App.getInstance().DisplayWidth,App.getInstance().DisplayHeight);


    public static String baseUrl = "https://www.google-analytics.com/collect";
    /**
     * Null until initializeGa runs, and it stays null when tracking is disabled.
     */
    public static String trackingId;



    public static boolean enabled = false;

    public static Random random = new Random();


    // die aktuell gezeigte Seite für Tracking
    public static String screenName;
    /**
     * trackView writes these fields and fillCommonTrackParams reads them for every later hit.
     */
    public static String featureTitle;
    public static String screenTitle;

    // HTTP Header 'User-Agent'
    private static String AGENT = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/" +
                                  App.getInstance().Version + " Mobile Safari/537.36";



    //------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------

    public static void initializeGa(String googleAnalyticsId) {
        // The module's Enabled flag decides whether the passed id is kept.
        enabled = PEConfigReader.getModule(Feature.GoogleAnalytics).getBool("Enabled");
        // A disabled module leaves trackingId null. TextUtils.isEmpty(null) is true, so every
        // track method then skips sending.
        trackingId = (enabled == true) ? googleAnalyticsId : null;
    }


    /**
     * Stores the screen before building the hit, so both this page view and later hits report it;
     * the fields change only when tracking is active.
     */
    public static void trackView(String featureTitle, String screenName, String screenTitle)
    {
        // Any exception while building or dispatching the hit is caught and logged, so tracking
        // never passes an error on to the caller.
        try {
            if (!TextUtils.isEmpty(trackingId)) {
                GA.screenName   = screenName;
                GA.featureTitle = featureTitle;
                GA.screenTitle  = screenTitle;

                // Asynchronous call. The response is closed unread and failures are only logged.
                RequestHelper.getInstance().getResponseFromUrl(baseUrl, buildTrackViewParams(), new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("GA", "GA Error in trackView(): " + e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                    }
                });
            }
        } catch (Exception eError) { Log.d("GA", "GA Error : " + eError); }
    }




    /**
     * Sends an event hit with category, action and label on top of the common fields; unlike
     * trackView, it leaves the stored screen unchanged.
     */
    public static void trackEvent(String category, String action, String label)
    {
        try {
            if (!TextUtils.isEmpty(trackingId)) {
                RequestHelper.getInstance().getResponseFromUrl(baseUrl,buildTrackEventParams(category, action, label), new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("GA", "GA Error in trackEvent(): " + e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                    }
                });
            }
        } catch (Exception eError) { Log.d("GA", "GA Error : " + eError); }
    }





    public static void trackTime(String category, String variable, long startTimestamp)
    {
        // A start time of 0 is treated as not set, so nothing is logged or sent.
        if(startTimestamp == 0) { return; }

        try {
            if (!TextUtils.isEmpty(trackingId)) {
                // Elapsed time is in milliseconds, and multiplying by 0.001 gives seconds for the
                // log; for example, 2500 ms logs 2.5s.
                Log.i("GA", "Seconds till opening dashboard: " + ((System.currentTimeMillis() - startTimestamp) * 0.001) + "s");

                // By argument order, the fixed MLFGaIntStrings constant becomes utc, the caller's
                // category becomes utv and the caller's variable becomes utl.
                RequestHelper.getInstance().getResponseFromUrl(baseUrl,
                        buildTrackTimeParams(MLFGaIntStrings.MainMenuTimer_MainMenuVisibleCategory, (System.currentTimeMillis() - startTimestamp), category, variable), new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("GA", "GA Error in trackTime(): " + e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                    }
                });
            }
        } catch (Exception eError) { Log.d("GA", "GA Error : " + eError); }
    }





    //------------------------------------------------------------------------------------
    // private Methods
    //------------------------------------------------------------------------------------
    private static HashMap<String, String> buildTrackViewParams() {
        HashMap<String, String> map = new HashMap<>();

        fillCommonTrackParams(map);

        map.put("t", "pageview");

        return map;
    }


    private static HashMap<String, String> buildTrackEventParams(String category, String action, String label) {
        HashMap<String, String> map = new HashMap<>();

        fillCommonTrackParams(map);

        map.put("t", "event");

        map.put("ec", category);
        map.put("ea", action);
        map.put("el", label);

        return map;
    }


    /**
     * The same millisecond interval is sent twice, as user timing (utt) and as page load time
     * (plt).
     */
    private static HashMap<String, String> buildTrackTimeParams(String category, long timeInterval, String variable, String label) {
        HashMap<String, String> map = new HashMap<>();

        fillCommonTrackParams(map);

        map.put("t", "timing");

        // user timing
        map.put("utc", category);
        map.put("utv", variable);
        map.put("utt", String.valueOf(timeInterval));
        map.put("utl", label);
        map.put("plt", String.valueOf(timeInterval));

        return map;
    }


    private static void fillCommonTrackParams(HashMap<String, String> map)
    {
        // A null map is ignored and nothing is added to it.
        if (map != null) {
            map.put("dp", screenName);  //The page, title or screen to which the hit refers.
            map.put("dt", screenTitle);

            map.put("cd1", featureTitle); // Custom Dimension
            map.put("cd2", screenTitle);

            map.put("ds", "app");  // Data Source
            map.put("v", protocolVersion);
            map.put("cid", clientId);
            map.put("sr", screenResolution);
            map.put("an", appName);
            // nextInt's bound is exclusive, so adding 1 gives a value from 1 to Integer.MAX_VALUE
            // without overflow. A new value for each hit keeps identical requests from being
            // cached.
            map.put("z", String.valueOf(random.nextInt(Integer.MAX_VALUE) + 1));
            map.put("ul", localCulture);
            map.put("av", appVersion);
            map.put("tid", trackingId);
            map.put("aid", appId);
            // aip=1 asks Google Analytics to anonymize the sender's IP address.
            map.put("aip", "1");
            map.put("ua", AGENT);
        }
    }



}
