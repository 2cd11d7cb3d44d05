/*
 * Builds image URLs for cached feature data by reading which JSON field holds the image for each
 * feature type and passing that field's value to PEModulesUrlHelper. generateImageUrlsForCacheData
 * walks every CacheModel in ascending priority, and getImageUrlsForModel parses each cached JSON
 * and yields one URL per article. getImageIdentifier decides, per feature, which config key names
 * the image field. Poster lists are the exception: they are addressed by article GUID through the
 * poster service instead of by a file name.
 */
package de.rennemex.mlfbase.utility;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.config.Settings;

import java.util.ArrayList;
import java.util.List;

public class PEImageUrlGenerator {

    public static List<String> generateImageUrlsForCacheData() {
        CacheModelDao cacheModelDao = App.getInstance().getDaoSession().getCacheModelDao();
        List<CacheModel> cacheModels;
        List<String> urls = new ArrayList<>();

        // Lower Priority values come first, so their image URLs lead the returned list.
        cacheModels = cacheModelDao.queryBuilder().orderAsc(CacheModelDao.Properties.Priority).list();

        for (CacheModel cacheModel : cacheModels) {
            List<String> currentModelUrls = getImageUrlsForModel(cacheModel);

            // A null result, from a model that failed to parse, is skipped.
            if (currentModelUrls != null && currentModelUrls.size() > 0)
                urls.addAll(currentModelUrls);
        }

        return urls;
    }

    /**
     * Returns the URL of one article's image, or an empty string when the feature has no image
     * field or the article lacks it. Image service URLs ask for a square with the display width on
     * both sides.
     */
    public static String getImageUrlForModelWithArticleGuid(Feature secondLevelFeature, String featureName, JsonObject articleObject, String articleGuid) {
        ConfigModule module = PEConfigReader.getModuleByString(featureName);
        // usesImageService is true for every feature except IndexedList_Poster. Only
        // IndexedList_Poster goes to the poster service by article GUID.
        boolean usesImageService = secondLevelFeature != Feature.IndexedList_Poster;
        String imageIdentifier = getImageIdentifier(module, secondLevelFeature);
        String url = "";

        if (TextUtils.isEmpty(imageIdentifier)) {
            return url;
        }

        if (usesImageService) {
            if (!articleObject.has(imageIdentifier)) {
                return url;
            }

            // The field is read as a JSON primitive, and its string value is passed on as the file
            // name.
            String filename = articleObject.getAsJsonPrimitive(imageIdentifier).getAsString();

            url = PEModulesUrlHelper.getImageUrlForPEImageService(module.getString("ImageService"), filename, App.getInstance().DisplayWidth, App.getInstance().DisplayWidth);
        } else {
            String vorlage = module.getString("Vorlage");
            url = PEModulesUrlHelper.getImageUrlForPEPosterService(module.getString("PosterService"), articleGuid, vorlage);
        }

        if (url != null)
            Logger.LogDebug("PEImageUrlGenerator: Adding image for " + secondLevelFeature.name() + "(" + url + ")");

        return url;
    }

    /**
     * Returns the image URLs for all articles of a cached model, in article order. It returns an
     * empty list when the feature has no image field. It returns null when the value is not JSON,
     * the feature type is unknown or there is no "articles" array.
     */
    public static List<String> getImageUrlsForModel(CacheModel model) {
        try {
            JsonParser parser = new JsonParser();

            List<String> urls = new ArrayList<>();
            JsonObject rootObject = parser.parse(model.getValue()).getAsJsonObject();
            Feature secondLevelFeature = Feature.valueOf(model.getFeatureType());
            String featureName = model.getFeatureName();
            ConfigModule module = PEConfigReader.getModuleByString(featureName);
            String url = null;
            boolean usesImageService = secondLevelFeature != Feature.IndexedList_Poster;
            String imageIdentifier = getImageIdentifier(module, secondLevelFeature);
            Logger.LogDebug("Adding images for feature " + secondLevelFeature.name() + " to queue.");

            // Ignore modules that do not support images
            if (TextUtils.isEmpty(imageIdentifier)) {
                return urls;
            }

            String filename;

            JsonArray articlesArray = rootObject.get("articles").getAsJsonArray();

            // Flyers also get their list item image
            for (JsonElement article : articlesArray) {
                try {
                    if (usesImageService) {
                        // If an article lacks the field, getAsJsonPrimitive returns null and the
                        // next call throws; the catch below turns that into an empty entry.
                        filename = article.getAsJsonObject().getAsJsonPrimitive(imageIdentifier).getAsString();
                        url = PEModulesUrlHelper.getImageUrlForPEImageService(module.getString("ImageService"), filename, App.getInstance().DisplayWidth, App.getInstance().DisplayWidth);
                    } else {
                        filename = article.getAsJsonObject().get("ArticleGuid").getAsString();
                        String vorlage = module.getString("Vorlage");
                        url = PEModulesUrlHelper.getImageUrlForPEPosterService(module.getString("PosterService"), filename, vorlage);
                    }

                    if (url != null) {
                        Logger.LogDebug("PEImageUrlGenerator: Adding image for " + model.getFeatureType() + "(" + url + ")");
                        urls.add(url);

                        // For a Flyer, the list-item thumbnail URL follows right after the main
                        // image, so each flyer article adds two entries.
                        if(secondLevelFeature == Feature.Flyer) {
                            urls.add(getListItemImageUrl(secondLevelFeature, featureName, article.getAsJsonObject()));
                        }
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException adds an empty string instead of skipping the article.
                    // Other exceptions escape to the outer catch and end the whole model with
                    // null.
                    urls.add("");
                }
            }

            return urls;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a thumbnail URL for a list row, or an empty string when there is no field name, the
     * article lacks the field or the section has no "ImageService".
     */
    public static String getListItemImageUrl(Feature secondLevelFeature, String featureName, JsonObject articleObject) {
        String listItemImageIdentifier;
        int targetWidth = Settings.THUMBNAIL_SIZE;
        ConfigModule module = PEConfigReader.getModuleByString(featureName);

        switch (secondLevelFeature) {
            case Flyer:
                listItemImageIdentifier = getImageIdentifier(module, secondLevelFeature);
                // Flyer thumbnails are a quarter of the display width; for example, 1080 pixels
                // gives 270. Other features use Settings.THUMBNAIL_SIZE and read their field name
                // from "ListImageField".
                targetWidth = (int) (App.getInstance().DisplayWidth / 4.0);
                break;
            default:
                listItemImageIdentifier = module.getString("ListImageField");
        }

        if (!TextUtils.isEmpty(listItemImageIdentifier) && articleObject.has(listItemImageIdentifier) && !TextUtils.isEmpty(module.getString("ImageService"))) {
            String filename = articleObject.getAsJsonPrimitive(listItemImageIdentifier).getAsString();
            String listItemImageUrl = PEModulesUrlHelper.getImageUrlForPEImageService(module.getString("ImageService"), filename, targetWidth, targetWidth);

            Logger.LogDebug("PEImageUrlGenerator: Adding a list item image for " + secondLevelFeature.name() + "(" + listItemImageUrl + ")");

            return listItemImageUrl;
        } else {
            return "";
        }

    }

    /**
     * Maps a feature type to the config key whose value names the article's image field; for
     * example, Offers reads "ItemImageField". Types not listed get an empty string.
     */
    public static String getImageIdentifier(ConfigModule module, Feature secondLevelFeature) {
        String imageIdentifier = "";

        switch (secondLevelFeature) {
            case GroupedTable_Recipe:
            case Recipes:
                imageIdentifier = module.getString("Picture");
                break;
            case GroupedTable_Details:
            case IndexedList_Details:
            case AskTheExpert:
            case AskTheExpertDashboard:
            case MealOfTheDay:
            case Agenda:
            case Events:
            case Rooms:
            case Contacts:
                imageIdentifier = module.getString("DetailsImageField");
                break;
            case Offers:
                imageIdentifier = module.getString("ItemImageField");
                break;
            case Branches:
            case Flyer:
                imageIdentifier = module.getString("Abbildung");
                break;
            case IndexedList_Poster:
                // Posters are found by their ArticleGuid; the poster service stands for the field.
                imageIdentifier = module.getString("PosterService");
                break;
        }

        // A null from the config becomes an empty string, so callers only need an isEmpty check.
        return TextUtils.isEmpty(imageIdentifier) ? "" : imageIdentifier;
    }

}
