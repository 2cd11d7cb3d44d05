/*
 * Collects the image URLs of a treasure hunt feature, for example so they can be loaded ahead of
 * time. It reads the feature's cached JSON through BeaconUtil, keeps the items returned by
 * JsonUtils.cleanUpExpiredItems and checks each item for several image fields named in
 * TreasureHuntConfig. Each field present becomes an image-service URL via PEModulesUrlHelper, and
 * duplicates are dropped.
 */
package de.rennemex.mlfbase.utility;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.utility.beacons.BeaconUtil;
import de.rennemex.mlfbase.utility.config.TreasureHuntConfig;

import java.util.ArrayList;
import java.util.List;

public class FeatureImageUtil {

    /**
     * Returns null when no cached model or value exists. Otherwise it returns a list in first-seen
     * order without duplicates. Any exception is logged and the URLs gathered so far are returned.
     */
    public List<String> getTreasureImageUrls(String featureId) {
        TreasureHuntConfig treasureHuntConfig = new TreasureHuntConfig(featureId);

        List<String> urls = new ArrayList<>();

        CacheModel chacheModel;
        JsonArray jsonArray = null;
        try {
            chacheModel = BeaconUtil.getCacheModel(featureId);
            if(chacheModel != null && chacheModel.getValue() != null){
                jsonArray = new JsonParser()
                        .parse(chacheModel.getValue())
                        .getAsJsonObject()
                        .get("articles").getAsJsonArray();
            }else{
                return null;
            }

            // The two strings name the config keys for the validity-start and validity-end fields
            // that JsonUtils.cleanUpExpiredItems reads for this feature.
            JsonArray cleanUpJsonArray = JsonUtils.cleanUpExpiredItems(jsonArray, featureId
                    , "ValidFromField"
                    , "ValidUntilField");

            for (JsonElement item : cleanUpJsonArray) {
                String imageSerivce = treasureHuntConfig.getImageService();
                JsonObject jsonObject = item.getAsJsonObject();
                String url = null;
                // Fields are checked in a fixed order per item, and urls.contains keeps only the
                // first occurrence of each URL; this list lookup is linear, which is fine for
                // small lists.
                url = getUrl(imageSerivce, jsonObject, treasureHuntConfig.getFinalImageField());
                if(url != null && !urls.contains(url)) {
                    urls.add(url);
                }
                url = getUrl(imageSerivce, jsonObject, treasureHuntConfig.getFoundDefaultImage());
                if(url != null && !urls.contains(url)) {
                    urls.add(url);
                }
                url = getUrl(imageSerivce, jsonObject, treasureHuntConfig.getFoundImageField());
                if(url != null && !urls.contains(url)) {
                    urls.add(url);
                }
                url = getUrl(imageSerivce, jsonObject, treasureHuntConfig.getSearchingImageField());
                if(url != null && !urls.contains(url)) {
                    urls.add(url);
                }
                url = getUrl(imageSerivce, jsonObject, treasureHuntConfig.getSearchingDefaultImage());
                if(url != null && !urls.contains(url)) {
                    urls.add(url);
                }
                url = getUrl(imageSerivce, jsonObject, treasureHuntConfig.getFoundDefaultImage());
                if(url != null && !urls.contains(url)) {
                    urls.add(url);
                }
            }
        }catch (Exception e){
            Logger.LogDebug("ERROR in getTreasureImageUrls():" + e.getMessage());
        }
        return urls;
    }

    /**
     * Returns null when no image service is configured or the item lacks the field. The display
     * width is passed for both of the helper's size arguments.
     */
    private String getUrl(String imageSerivce, JsonObject jsonObject,String name) {
        String url = null;
        if(!TextUtils.isEmpty(imageSerivce) && jsonObject.has(name)) {
              url = PEModulesUrlHelper.getImageUrlForPEImageService(imageSerivce,
                    jsonObject.get(name).getAsString(),
                    App.getInstance().DisplayWidth, App.getInstance().DisplayWidth);
        }
        return url;
    }

}
