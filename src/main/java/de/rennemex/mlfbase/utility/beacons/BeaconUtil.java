/*
 * Turns cached treasure-hunt data into beacon articles and monitoring regions, and maps proximity
 * text or distance values to ProximityState. getCacheModel loads the first cache entry for a
 * feature and returns it only if its "articles" array still holds items once expired ones are
 * removed. getArticleMap parses that JSON again into Articles keyed by formatted beacon ID,
 * reading field names from the feature's TreasureHuntConfig.
 */
package de.rennemex.mlfbase.utility.beacons;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.config.TreasureHuntConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.apache.commons.collections4.CollectionUtils;

public class BeaconUtil {

    /**
     * Query errors are swallowed and treated as no data. If several rows match, only the first is
     * used. The JSON parsing below sits outside the try, so malformed cached JSON throws to the
     * caller.
     */
    public static CacheModel getCacheModel(String featureName){
        CacheModelDao modelDao = App.getInstance().getDaoSession().getCacheModelDao();
        List<CacheModel> cacheModels = null;
        try {
            cacheModels = modelDao.queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.TreasureHunt.name()))
                    .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list();
        }catch (Exception e) {
            e.printStackTrace();
        }
        CacheModel cacheModel = !CollectionUtils.isEmpty(cacheModels)? cacheModels.get(0) : null;

        if(cacheModel!= null && cacheModel.getValue() != null) {
            JsonElement jsonElement = new JsonParser().parse(cacheModel.getValue());
            JsonArray jsonArray  = (jsonElement.getAsJsonObject()).get("articles").getAsJsonArray();
            jsonArray = JsonUtils.cleanUpExpiredItems(jsonArray, featureName, "ValidFromField", "ValidUntilField");
            if(jsonArray != null && jsonArray.size() != 0) {
                return cacheModel;
            }
        }
        return null;
    }

    /**
     * A null cache model gives an empty list. An exception while parsing ends the loop, so
     * articles read before a bad entry are kept and later ones are dropped.
     */
    private static List<Article> GetArticles(CacheModel cacheModel, String featureName) {
        List<Article> articles = new ArrayList<>();

        if(cacheModel == null){
            return articles;
        }

        try {
            JsonElement jsonElement = new JsonParser().parse(cacheModel.getValue());

            JsonArray jsonArray  = (jsonElement.getAsJsonObject()).get("articles").getAsJsonArray();
            TreasureHuntConfig config = new TreasureHuntConfig(featureName);
            jsonArray = JsonUtils.cleanUpExpiredItems(jsonArray, featureName, "ValidFromField", "ValidUntilField");

            for(JsonElement article: jsonArray) {
                JsonObject articleObject = article.getAsJsonObject();
                String articleNumber = articleObject.get("ArticleNumber").getAsString();
                String beaconId1 = articleObject.get(config.getProximityIdField()).getAsString();
                String beaconId2 = articleObject.get(config.getMajorField()).getAsString();
                String beaconId3 = articleObject.get(config.getMinorField()).getAsString();
                String proximity = articleObject.get(config.getFoundProximityField()).getAsString();
                String foundMessage = articleObject.get(config.getFoundMessageField()).getAsString();
                // Unknown proximity wording becomes UNKNOWN through mapProximityState.
                articles.add(new Article(articleNumber, mapProximityState(proximity), beaconId1, beaconId2, beaconId3, foundMessage));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return articles;
    }

    /**
     * Articles that share a beacon ID overwrite each other, so the last one in array order wins.
     */
    public static HashMap<String, Article> getArticleMap(CacheModel cacheModel, String featureName){
        HashMap<String, Article> articleHashMap = new HashMap<>();
        List<Article> articles = BeaconUtil.GetArticles(cacheModel, featureName);
        if (articles != null) {
            for (Article article: articles){
                articleHashMap.put(article.getFormatedBeacon(), article);
            }
        }
        return articleHashMap;
    }

    private static Identifier getIdentifier(String beaconId) {
        // An empty ID becomes null, which a Region treats as a wildcard for that identifier.
        return !TextUtils.isEmpty(beaconId)? Identifier.parse(beaconId) : null;
    }

    /**
     * The region's unique ID is the beacon's formatted ID. For example, a beacon with only id1 set
     * yields a region that matches any major and minor.
     */
    public static Region createRegion(PeBeacon beacon){
        return new Region(beacon.getIdFormatted(),
                getIdentifier(beacon.getId1()),
                getIdentifier(beacon.getId2()),
                getIdentifier(beacon.getId3()));
    }

    public static ProximityState mapProximityState(String proximity) {
        if(TextUtils.isEmpty(proximity))
            return ProximityState.UNKNOWN;
        // Lower-casing makes English and German labels match without regard to case. For example,
        // "Sehr Nah" gives IMMEDIATE, and anything not listed gives UNKNOWN.
        switch (proximity.toLowerCase()) {
            case "immediate":
            case "sehr nah":
            case "unmittelbar":
            case "direct":
                return ProximityState.IMMEDIATE;
            case "near":
            case "nah":
                return ProximityState.NEAR;
            case "far":
            case "weit":
                return ProximityState.FAR;
            default:
                return ProximityState.UNKNOWN;
        }
    }

    /**
     * Zero or negative values give UNKNOWN. Below 0.2 gives IMMEDIATE, below 2.5 gives NEAR, and
     * anything else gives FAR. For example, 0.1 gives IMMEDIATE, 1.0 gives NEAR, and exactly 2.5
     * gives FAR.
     */
    public static ProximityState getProximityState(double accuracy) {
        if (accuracy <= 0.0) {
            return ProximityState.UNKNOWN;
        }
        else
        if (accuracy < 0.2) {
            return ProximityState.IMMEDIATE;
        }
        if (accuracy < 2.5) {
            return ProximityState.NEAR;
        }
        return ProximityState.FAR;
    }
}
