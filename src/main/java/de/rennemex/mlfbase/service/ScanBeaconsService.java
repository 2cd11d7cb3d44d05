/*
 * Runs a background Android service that scans for the beacons listed in the cached beacon feature
 * data and turns sightings into user notifications. onStartCommand loads the configured items,
 * builds the beacon list and hands a listener to the shared scanner. Ranging and region-exit
 * callbacks then pass through getNewBeaconModelOrNull, which records a BeaconState per formatted
 * key in allStates and yields a model only for keys not yet present. fillModel then picks the
 * matching item and the message fields for the proximity state, and SendPushNotification stores a
 * PushModel and posts the notification. allStates, items, conf and dashboardFeatureName are set in
 * onStartCommand and must be in place before the scanner calls back.
 */
package de.rennemex.mlfbase.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.BeaconModel;
import de.rennemex.mlfbase.PushModel;
import de.rennemex.mlfbase.PushModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.access.AccessControlHelper;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.CheckUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PushUtils;
import de.rennemex.mlfbase.utility.beacons.BeaconScannerListener;
import de.rennemex.mlfbase.utility.beacons.BeaconState;
import de.rennemex.mlfbase.utility.beacons.BeaconUtil;
import de.rennemex.mlfbase.utility.beacons.PEBeaconScanner;
import de.rennemex.mlfbase.utility.beacons.PeBeacon;
import de.rennemex.mlfbase.utility.beacons.ProximityState;
import de.rennemex.mlfbase.utility.config.BeaconsConfig;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public class ScanBeaconsService extends Service {

    /**
     * Static so isRunning can be read without a service instance; it is set only from the
     * scanner's start result when beacons exist, and cleared in onDestroy.
     */
    private static boolean _isRunning;
    private String featureName;
    private BeaconsConfig conf;
    /**
     * Keyed by BeaconState.getFormatted(); the listener's prefix and suffix tests expect each key
     * to begin with the beacon's id1 and end with the proximity state name. A key already present
     * suppresses a repeat notification until that key is removed.
     */
    private ConcurrentHashMap<String, BeaconState> allStates;
    private String dashboardFeatureName;
    /**
     * Feature items left after expired ones are dropped; both the scan list and the per-beacon
     * message lookup read from this array.
     */
    private JsonArray items;
    private Bitmap notificationIcon;

    public static boolean isRunning() {
        return _isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cleared here so isRunning reports false once the service is gone, and the scanner
        // stops calling the listener of this service.
        _isRunning = false;
        PEBeaconScanner.getInstance().stop();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.featureName = Feature.Beacons.name();
        this.dashboardFeatureName = getDefaultFeatureName();
        // An empty array here leaves the beacon list empty, so the scanner is never started.
        this.items = getJsonElements(this.featureName);
        this.conf = new BeaconsConfig(this.featureName);
        // A new map on each start command drops every recorded state, so beacons seen before can
        // notify again.
        this.allStates = new ConcurrentHashMap<String, BeaconState>();

        // Decoded once per start and reused as the large icon of every notification.
        this.notificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.appicon);
        List<PeBeacon> beaconList = loadBeacons();

        // Scanning starts only when at least one beacon is configured; otherwise _isRunning keeps
        // its previous value because the assignment is skipped.
        if (!beaconList.isEmpty()) {
            PEBeaconScanner.getInstance().Initialize(App.getInstance(), beaconScannerListenerImpl, beaconList, true);
            _isRunning = PEBeaconScanner.getInstance().start();
            GA.trackView(this.conf.getTitleAnalytics(), this.conf.getTitleAnalytics(), this.conf.getTitle());
        }

        // START_STICKY lets the system restart the service after killing it; the restart runs
        // onStartCommand again, which rebuilds all state from the cache.
        return START_STICKY;
    }

    private BeaconScannerListener beaconScannerListenerImpl = new BeaconScannerListener() {

        @Override
        public void didEnterRegion(org.altbeacon.beacon.Region region) {
        }

        @Override
        public void didExitRegion(org.altbeacon.beacon.Region region) {
            // Picks the stored state whose beacon id1 matches the exited region's id1, ignoring
            // case, with the largest last value; if the beacon never produced a state, nothing is
            // sent.
            BeaconState regionBeacon = null;

            for (BeaconState state : allStates.values()) {
                if (state.getBeacon().getId1().equalsIgnoreCase(region.getId1().toString()) && (regionBeacon == null || regionBeacon.last < state.last)) {
                    regionBeacon = state;
                }
            }

            if (regionBeacon != null) {
                // Calls reSetExpired on every state with that id1, the same refresh used when a
                // state key repeats.
                for (BeaconState state : allStates.values()) {
                    if (state.getId1().equals(regionBeacon.getId1())) {
                        state.reSetExpired();
                    }
                }

                // The minor is dropped so the exit is keyed by id1 and id2 like entry states; a
                // second exit with the same key returns null and sends nothing.
                PeBeacon peBeacon = new PeBeacon(regionBeacon.getId1(), regionBeacon.getId2(), "");
                BeaconModel beaconModel = getNewBeaconModelOrNull(peBeacon, ProximityState.OUTSIDE);
                SendPushNotification(beaconModel);
            }
        }

        @Override
        public void didDetermineStateForRegion(int state, org.altbeacon.beacon.Region region) {
        }

        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> collection, org.altbeacon.beacon.Region region) {
            // Keeps the nearest beacon by reported distance; only that one is handled per
            // callback.
            Beacon beacon = collection.iterator().next();

            for (Beacon b : collection) {
                if (b.getDistance() < beacon.getDistance()) {
                    beacon = b;
                }
            }

            PeBeacon peBeacon = new PeBeacon(beacon);
            // INSIDE stays the result only when no state for this id1 is stored, so the first
            // sighting counts as a region entry.
            ProximityState newState = ProximityState.INSIDE;
            BeaconState lastState = null;
            // A stored OUTSIDE key for the id1 means the beacon left earlier; only then is expiry
            // checked.
            for (String key : allStates.keySet()) {
                if (key.endsWith(ProximityState.OUTSIDE.toString()) && key.startsWith(peBeacon.getId1())) {
                    lastState = allStates.get(key);
                    break;
                }
            }

            if (lastState != null) {
                // If any state for the id1 has expired, all of them are removed so the next pass
                // treats the beacon as newly entered; otherwise every one is refreshed. Removing
                // while iterating the key set is allowed for ConcurrentHashMap.
                boolean isExpired = false;
                for (String key : allStates.keySet()) {
                    // The assignment inside the condition records the flag and stops at the first
                    // expired state.
                    if (key.startsWith(peBeacon.getId1()) && (isExpired = allStates.get(key).isExpired())) {
                        break;
                    }
                }

                if (isExpired) {
                    for (String key : allStates.keySet()) {
                        if (key.startsWith(peBeacon.getId1())) {
                            allStates.remove(key);
                        }
                    }
                } else {
                    for (String key : allStates.keySet()) {
                        if (key.startsWith(peBeacon.getId1())) {
                            allStates.get(key).reSetExpired();
                        }
                    }
                }
            }

            // Any remaining state for the id1 switches the result to the distance-based state from
            // BeaconUtil.
            for (String key : allStates.keySet()) {
                if (key.startsWith(peBeacon.getId1())) {
                    newState = BeaconUtil.getProximityState(beacon.getDistance());
                    break;
                }
            }

            // Entry is keyed without the minor, so one entry state is recorded per id1 and id2.
            if (newState == ProximityState.INSIDE) {
                peBeacon = new PeBeacon(peBeacon.getId1(), peBeacon.getId2(), "");
            }

            BeaconModel beaconModel = getNewBeaconModelOrNull(peBeacon, newState);
            SendPushNotification(beaconModel);
        }
    };

    /**
     * Returns a model only for a state key not yet stored. Example: the first NEAR for a beacon
     * stores its key and returns the filled model; a second NEAR with the same key only refreshes
     * the stored state's expiry and returns null, so no notification follows.
     */
    private BeaconModel getNewBeaconModelOrNull(PeBeacon peBeacon, ProximityState state) {
        BeaconState newBeaconState = new BeaconState(peBeacon, state);

        if (!allStates.keySet().contains(newBeaconState.getFormatted())) {

            // Expiry minutes come from the matched item's discovery period field. The state is
            // stored before fillModel so getCheckedProximityState already sees it.
            int minutesToSetExpired = getDiscoverInterval(peBeacon);
            newBeaconState.setExpired(minutesToSetExpired);
            allStates.put(newBeaconState.getFormatted(), newBeaconState);

            BeaconModel beaconModel = fillModel(newBeaconState.getBeacon(), state);
            // The event uses the requested state; a model whose state fillModel turned into
            // UNKNOWN has an empty message, so nothing is logged.
            trackEventGA(beaconModel, state);

            return beaconModel;
        } else {
            BeaconState oldState = allStates.get(newBeaconState.getFormatted());
            oldState.reSetExpired();
        }

        return null;
    }

    private void SendPushNotification(BeaconModel beaconModel) {
        // Nothing is posted when there is no model or no message, as with UNKNOWN states, or when
        // the user has turned beacons off in the settings.
        if (beaconModel == null || TextUtils.isEmpty(beaconModel.getMessage())) {
            return;
        }

        boolean isBeaconsEnabled = App.preferences.getBoolean(App.Setting_BeaconsEnabledKey, false);

        if (!isBeaconsEnabled) {
            return;
        }

        // Tapping the notification opens the splash screen with the feature name and parameter
        // plus the flag to show a dialog.
        Intent resultIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        resultIntent.putExtra("SHOW_DIALOG", true);
        resultIntent.putExtra("CALLER_FEATURENAME", beaconModel.getFeatureName());
        resultIntent.putExtra("ARTICLENUMBER", beaconModel.getFeatureParam());

        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PushModel newPushModel = new PushModel();
        PushModelDao dao = App.getInstance().daoSession.getPushModelDao();
        // Older push records are tidied first: those with no feature name, or already opened with
        // the module marked opened, are deleted, and every other record gets dialogOpened set to
        // true.
        List<PushModel> pmList = dao.queryBuilder().list();
        for (PushModel pm : pmList) {
            if (pm.getFeatureName() == null) {
                dao.delete(pm);
            } else if (pm.getDialogOpened()) {
                if (pm.getModuleWithMarkOpened()) {
                    dao.delete(pm);
                } else {
                    pm.setDialogOpened(true);
                    dao.update(pm);
                }
            } else {
                pm.setDialogOpened(true);
                dao.update(pm);
            }
        }

        // UNKNOWN here logs the message-received event rather than a proximity change.
        trackEventGA(beaconModel, ProximityState.UNKNOWN);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_message_white)
                .setLargeIcon(notificationIcon)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLights(Color.RED, 0, 1)
                .setAutoCancel(true);

        mBuilder.setContentTitle(App.getInstance().AppName);
        mBuilder.setContentText(beaconModel.getMessage());

        newPushModel.setFeatureName(beaconModel.getFeatureName());
        newPushModel.setFeatureParam(beaconModel.getFeatureParam());
        newPushModel.setTitle(beaconModel.getTitle());
        newPushModel.setMessage(beaconModel.getMessage());
        newPushModel.setCloseButtonText(beaconModel.getCloseButtonText());
        newPushModel.setModuleWithMarkOpened(false);
        newPushModel.setDialogOpened(false);
        newPushModel.setIsBeaconNotification(true);
        newPushModel.setDateTimeReceived(System.currentTimeMillis());

        // Only one record per feature name is kept: earlier records for the same feature are
        // deleted before the insert.
        List<PushModel> sameFeatureModels = dao.queryBuilder().where(PushModelDao.Properties.FeatureName.eq(newPushModel.getFeatureName())).list();
        for (PushModel deleteModel : sameFeatureModels) {
            dao.delete(deleteModel);
        }

        dao.insert(newPushModel);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating a channel with an existing id again does
        // no harm, so it is done on each post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The fixed id 0 means each new beacon notification replaces the previous one.
        mNotificationManager.notify(0,
                mBuilder.build());

        // With the screen on, the content is also shown at once: dashboard messages go through a
        // broadcast, while other features are opened directly after an access check.
        if (CheckUtil.isScreenOn(getApplicationContext())) {
            if (newPushModel.getFeatureName().equals(dashboardFeatureName)) {
                PushUtils.startPushBroadcast(getApplicationContext());
            } else {
                AccessControlHelper helper = new AccessControlHelper();
                helper.startActivityWithCheckedAccess(App.getInstance().getApplicationContext(), beaconModel.getFeatureName(), beaconModel.getFeatureParam());
            }
        }
    }

    /**
     * Each item with a non-empty proximity id becomes one beacon, and major and minor may be
     * empty. An exception stops the loop, and the beacons gathered so far are returned.
     */
    public List<PeBeacon> loadBeacons() {
        List<PeBeacon> beaconList = new ArrayList<PeBeacon>();

        try {

            for (JsonElement item : this.items) {
                JsonObject json = item.getAsJsonObject();

                String proximityId = getJsonAsString(json, this.conf.getProximityIdField());

                if (!TextUtils.isEmpty(proximityId)) {
                    String major = getJsonAsString(json, this.conf.getMajorField());
                    String minor = getJsonAsString(json, this.conf.getMinorField());
                    beaconList.add(new PeBeacon(proximityId, major, minor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return beaconList;
    }

    /**
     * Fills ids, penalty minutes, the analytics title and the close button text, falling back to
     * OK when unset. Returns null only for a null or JSON-null object; on an exception it returns
     * the partly filled model.
     */
    public BeaconModel initModel(JsonObject json) {
        BeaconModel beaconModel = new BeaconModel();

        if (json == null || json.isJsonNull()) {
            return null;
        }

        try {
            String proximityId = getJsonAsString(json, this.conf.getProximityIdField());
            String major = getJsonAsString(json, this.conf.getMajorField());
            String minor = getJsonAsString(json, this.conf.getMinorField());
            PeBeacon peBeacon = new PeBeacon(proximityId, major, minor);
            beaconModel.setId1(peBeacon.getId1());
            beaconModel.setId2(peBeacon.getId2());
            beaconModel.setId3(peBeacon.getId3());
            beaconModel.setPenaltyInMinutes(getDiscoveryPeriodMin(json));
            beaconModel.setTitleAnalytics(this.conf.getTitleAnalytics());
            beaconModel.setCloseButtonText(!TextUtils.isEmpty(this.conf.getCloseButtonText()) ? this.conf.getCloseButtonText() : "OK");
        } catch (Exception e) {
            Logger.LogError(e.getMessage());
        }

        return beaconModel;
    }

    /**
     * Returns null when no item matches or initModel fails. Each state reads its own message,
     * feature and parameter fields, INSIDE and OUTSIDE also read a sound field, and UNKNOWN leaves
     * them all blank. An empty feature name falls back to the dashboard feature.
     */
    public BeaconModel fillModel(PeBeacon peBeacon, ProximityState state) {
        BeaconModel beaconModel = null;

        try {
            JsonObject json = getPeBeaconJsonObject(peBeacon);

            if (json == null || json.isJsonNull()) {
                return null;
            }

            beaconModel = initModel(json);

            if (beaconModel == null) {
                return null;
            }

            // The requested state can be turned into UNKNOWN here, which leaves the message empty
            // and stops the notification.
            ProximityState actualState = getCheckedProximityState(peBeacon, state);
            beaconModel.setMessage("");
            beaconModel.setFeatureName("");
            beaconModel.setFeatureParam("");
            beaconModel.setRegionEntrySound("");
            beaconModel.setRegionExitSound("");

            switch (actualState) {
                case UNKNOWN:
                    break;
                case IMMEDIATE:
                    beaconModel.setMessage(getJsonAsString(json, this.conf.getProximityImmediateMessageField()));
                    beaconModel.setFeatureName(getJsonAsString(json, this.conf.getProximityImmediateFeatureField()));
                    beaconModel.setFeatureParam(getJsonAsString(json, this.conf.getProximityImmediateFeatureParamField()));
                    break;
                case NEAR:
                    beaconModel.setMessage(getJsonAsString(json, this.conf.getProximityNearMessageField()));
                    beaconModel.setFeatureName(getJsonAsString(json, this.conf.getProximityNearFeatureField()));
                    beaconModel.setFeatureParam(getJsonAsString(json, this.conf.getProximityNearFeatureParamField()));
                    break;
                case FAR:
                    beaconModel.setMessage(getJsonAsString(json, this.conf.getProximityFarMessageField()));
                    beaconModel.setFeatureName(getJsonAsString(json, this.conf.getProximityFarFeatureField()));
                    beaconModel.setFeatureParam(getJsonAsString(json, this.conf.getProximityFarFeatureParamField()));
                    break;
                case INSIDE:
                    beaconModel.setMessage(getJsonAsString(json, this.conf.getRegionEntryMessageField()));
                    beaconModel.setFeatureName(getJsonAsString(json, this.conf.getRegionEntryFeatureField()));
                    beaconModel.setFeatureParam(getJsonAsString(json, this.conf.getRegionEntryFeatureParamField()));
                    beaconModel.setRegionEntrySound(getJsonAsString(json, this.conf.getRegionEntrySound()));
                    break;
                case OUTSIDE:
                    beaconModel.setMessage(getJsonAsString(json, this.conf.getRegionExitMessageField()));
                    beaconModel.setFeatureName(getJsonAsString(json, this.conf.getRegionExitFeatureField()));
                    beaconModel.setFeatureParam(getJsonAsString(json, this.conf.getRegionExitFeatureParamField()));
                    beaconModel.setRegionExitSound(getJsonAsString(json, this.conf.getRegionExitSound()));
                    break;
            }

            if (TextUtils.isEmpty(beaconModel.getFeatureName())) {
                beaconModel.setFeatureName(dashboardFeatureName);
            }
        } catch (Exception e) {
            Logger.LogError(e.getMessage());
        }

        return beaconModel;
    }

    /**
     * Compares the state's ordinal with those of all stored states sharing id1 and id2. A region
     * state passes if its ordinal is no greater than the largest stored one; a proximity state
     * passes only if no stored state has a smaller ordinal; anything else becomes UNKNOWN.
     * Example: with stored ordinals 2 and 4, a proximity state of ordinal 3 fails because 3 > 2.
     * With no stored states, region states become UNKNOWN and proximity states pass.
     */
    @NonNull
    private ProximityState getCheckedProximityState(PeBeacon peBeacon, ProximityState state) {

        int minOrdinal = Integer.MAX_VALUE;
        int maxOrdinal = Integer.MIN_VALUE;

        for (BeaconState existState : allStates.values()) {
            if (existState.getId1().equals(peBeacon.getId1()) && existState.getId2().equals(peBeacon.getId2())) {
                minOrdinal = Math.min(minOrdinal, existState.getProximityState().ordinal());
                maxOrdinal = Math.max(maxOrdinal, existState.getProximityState().ordinal());
            }
        }

        if (state == ProximityState.INSIDE || state == ProximityState.OUTSIDE) {
            return state.ordinal() <= maxOrdinal ? state : ProximityState.UNKNOWN;
        } else {
            return state.ordinal() <= minOrdinal ? state : ProximityState.UNKNOWN;
        }
    }

    /**
     * Finds the item for a beacon, whose id1 must equal the proximity id ignoring case. An empty
     * id2, an equal major with an empty id3, or an equal major and minor ends the search.
     * Otherwise the first item with an equal major is kept, or else the first with any major.
     * Example: searching A/5/7 over A/6/1, A/5/2, A/5/7 keeps A/6/1, then A/5/2, then returns
     * A/5/7; without the last item, A/5/2 is returned.
     */
    @Nullable
    private JsonObject getPeBeaconJsonObject(PeBeacon peBeacon) {
        JsonObject foundMatchingObject = null;

        String id1 = peBeacon.getId1();
        String id2 = peBeacon.getId2();
        String id3 = peBeacon.getId3();

        int lastMatch = 0;

        for (JsonElement item : this.items) {
            JsonObject json = item.getAsJsonObject();

            String proximityId = getJsonAsString(json, this.conf.getProximityIdField());

            if (!id1.equalsIgnoreCase(proximityId)) {
                continue;
            }

            String major = getJsonAsString(json, this.conf.getMajorField());
            String minor = getJsonAsString(json, this.conf.getMinorField());

            // An exact match ends the search; otherwise keep the best partial match
            if (TextUtils.isEmpty(id2)) {
                foundMatchingObject = json;
                break;
            } else if (major.equals(id2)) {
                if (TextUtils.isEmpty(id3)) {
                    foundMatchingObject = json;
                    break;
                } else {
                    int newMatch = 2;

                    if (minor.equals(id3)) {
                        foundMatchingObject = json;
                        break;
                    } else if (newMatch > lastMatch) {
                        foundMatchingObject = json;
                        lastMatch = newMatch;
                    }
                }
            } else {
                int newMatch = 1;

                if (newMatch > lastMatch) {
                    foundMatchingObject = json;
                    lastMatch = newMatch;
                }
            }

            if (lastMatch == 3) {
                break;
            }
        }

        return foundMatchingObject;
    }

    /**
     * Returns an empty array when the cache holds nothing for the feature; otherwise items outside
     * their validity fields are removed.
     */
    private JsonArray getJsonElements(String featureName) {
        JsonArray items;
        JsonArray json = CacheUtil.getFeatureOrNull(Feature.Beacons, featureName);

        if (json == null) {
            items = new JsonArray();
        } else {
            items = JsonUtils.cleanUpExpiredItems(json, featureName, "ValidFromField", "ValidUntilField");
        }

        return items;
    }

    /**
     * One channel id and name serve every beacon notification.
     */
    private static String channelId = "channelId_1";
    private static String channelName = "Channel 1";

    /**
     * Returns an empty string for a null object, an empty field name or a missing key, so callers
     * can compare and test results without null checks.
     */
    private static String getJsonAsString(JsonObject json, String field) {
        if (json == null || TextUtils.isEmpty(field) || !json.has(field)) {
            return "";
        }

        return json.get(field).getAsString();
    }

    /**
     * Logs nothing for a null model or an empty message. Region states log in or out with id1,
     * UNKNOWN logs receipt with the analytics title if one is set, and proximity states log the
     * message with all three ids.
     */
    private void trackEventGA(BeaconModel model, ProximityState state) {
        if (model == null || TextUtils.isEmpty(model.getMessage())) {
            return;
        }

        switch (state) {
            case INSIDE:
                GA.trackEvent(MLFGaIntStrings.BeaconNotification_Event_Category,
                        MLFGaIntStrings.BeaconNotification_Event_Action_Region_In,
                        String.format("ID: %s", model.getId1()));
                break;
            case OUTSIDE:
                GA.trackEvent(MLFGaIntStrings.BeaconNotification_Event_Category,
                        MLFGaIntStrings.BeaconNotification_Event_Action_Region_Out,
                        String.format("ID: %s", model.getId1()));
                break;
            case UNKNOWN:
                if (!TextUtils.isEmpty(model.getTitleAnalytics()))
                    GA.trackEvent(MLFGaIntStrings.BeaconNotification_Event_Category,
                            MLFGaIntStrings.BeaconNotification_Event_Action_MessageRecieved,
                            model.getTitleAnalytics());
                break;
            case IMMEDIATE:
            case NEAR:
            case FAR:
                // Fallback action text; each of the three proximity cases replaces it.
                String eventAction = "Aktion";
                if (state == ProximityState.NEAR) {
                    eventAction = MLFGaIntStrings.BeaconNotification_Event_Action_Near;
                } else if (state == ProximityState.FAR) {
                    eventAction = MLFGaIntStrings.BeaconNotification_Event_Action_Far;
                } else if (state == ProximityState.IMMEDIATE) {
                    eventAction = MLFGaIntStrings.BeaconNotification_Event_Action_Immediately;
                }

                GA.trackEvent(MLFGaIntStrings.BeaconNotification_Event_Category,
                        eventAction,
                        String.format("%s (ID: %s, Major: %s, Minor: %s)", model.getMessage(), model.getId1(), model.getId2(), model.getId3()));
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the beacon's item so the stored state's expiry uses that item's discovery period.
     */
    private int getDiscoverInterval(PeBeacon peBeacon) {
        JsonObject json = getPeBeaconJsonObject(peBeacon);
        return getDiscoveryPeriodMin(json);
    }

    /**
     * Returns 0 when conf or json is null or the test device setting is on. Otherwise the period
     * field is parsed only when it is all digits, so 15 gives 15, while -5 or 1.5 give 0.
     */
    private int getDiscoveryPeriodMin(JsonObject json) {
        if (this.conf == null || json == null) {
            Logger.LogError("getDiscoveryPeriodMin conf or json is null");
            return 0;
        } else if (App.preferences.getBoolean(App.TestDeviceEnabledKey, false)) {
            return 0;
        }

        int interval = 0;
        String value = getJsonAsString(json, this.conf.getDiscoveryPeriodField());

        if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
            interval = Integer.parseInt(value);
        }

        return interval;
    }

    /**
     * Returns the name of the first configured module of type Dashboard, or Dashboard when there
     * is none or reading the modules throws.
     */
    private String getDefaultFeatureName() {
        String defaultFeatureName = "Dashboard";

        try {
            for (PEConfigReader.ACKFeaturePair module : PEConfigReader.allModules) {
                if (module.FeatureType == Feature.Dashboard) {
                    defaultFeatureName = module.FeatureName;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultFeatureName;
    }
}
