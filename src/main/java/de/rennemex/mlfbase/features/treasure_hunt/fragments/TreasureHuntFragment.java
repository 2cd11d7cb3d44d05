/*
 * Fills up to three image slots of a treasure hunt screen from cached article JSON, choosing each
 * picture by whether that article has been found. onCreateView inflates the layout, records
 * connectivity once and calls initialize, which reads the cache for featureName, drops expired
 * articles and walks them in order, one slot per article. Found state and the last found time come
 * from BeaconSharedPref. Online, the picture is an image service URL loaded through PEImageLoader;
 * offline, a bundled default drawable is used. A shared instance carries featureName from
 * getInstance to initialize.
 */
package de.rennemex.mlfbase.features.treasure_hunt.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.utility.BeaconSharedPref;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.beacons.BeaconUtil;
import de.rennemex.mlfbase.utility.config.TreasureHuntConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class TreasureHuntFragment extends BaseFragment {

    /**
     * One fragment is shared by every getInstance caller, and each call overwrites featureName, so
     * initialize reads the last name passed.
     */
    private static TreasureHuntFragment instance;
    private String featureName;
    private View root;
    /**
     * Set once per onCreateView and used by initialize for both slot visibility and the choice
     * between remote and bundled images, so a connection change takes effect only when the view is
     * recreated.
     */
    private boolean isOnline;
    private BeaconSharedPref prefs;

    public static TreasureHuntFragment getInstance(String featureName) {
        if (instance == null)
            instance = new TreasureHuntFragment();

        instance.featureName = featureName;

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isOnline = NetworkStateUtil.isOnline(getActivity());
        root = inflater.inflate(R.layout.fragment_treasure_hunt, container, false);

        initialize();

        return root;
    }

    public void initialize() {
        // Before onCreateView has inflated a view there is nothing to fill, so the call does
        // nothing.
        if (root == null) {
            return;
        }

        TreasureHuntConfig config = new TreasureHuntConfig(featureName);
        prefs = new BeaconSharedPref(App.getInstance());

        try {
            CacheModel treasureCache = BeaconUtil.getCacheModel(featureName);
            // Without cached data the slots stay as the layout inflated them.
            if (treasureCache == null || treasureCache.getValue() == null)
                return;

            JsonParser parser = new JsonParser();
            JsonObject jsonResult = parser.parse(treasureCache.getValue()).getAsJsonObject();
            // A missing "articles" key or a value that is not a JSON object throws here and lands
            // in the outer catch, so every slot is left unchanged.
            JsonArray jsonArray = JsonUtils.cleanUpExpiredItems(jsonResult.get("articles").getAsJsonArray(), featureName, "ValidFromField", "ValidUntilField");

            // The index is 1-based. A value of 2 maps to treasure_image2 and 3 maps to
            // treasure_image3. The loop ends after the third slot.
            int index = 1;
            boolean isAllArticlesFound = prefs.isAllAriclesFound();

            // With all articles found and online, the first article fills slot 1. The continue
            // below skips index++, so index stays 2 and every later article is skipped too.
            for (JsonElement element : jsonArray) {
                if (index > 3)
                    break;
                String image = "";
                String imgService = config.getImageService();
                JsonObject jsonObject = element.getAsJsonObject();

                // once everything is found only the final image is shown online
                if (isAllArticlesFound && isOnline)
                    if(index > 1)
                        continue;

                int searchedImageID = R.id.treasure_image1;
                switch (index) {
                    case 2:
                        searchedImageID = R.id.treasure_image2;
                        break;
                    case 3:
                        searchedImageID = R.id.treasure_image3;
                        break;
                    default:
                        searchedImageID = R.id.treasure_image1;
                        break;
                }

                // Applied again on every pass with the same result. Offline the slots keep their
                // layout visibility, so all three show default images.
                if(isOnline) {
                    (root.findViewById(R.id.treasure_image2)).setVisibility(isAllArticlesFound ? View.GONE : View.VISIBLE);
                    (root.findViewById(R.id.treasure_image3)).setVisibility(isAllArticlesFound ? View.GONE : View.VISIBLE);
                }

                (root.findViewById(R.id.treasure_found_date)).setVisibility(isAllArticlesFound ? View.VISIBLE : View.GONE);
                if (isAllArticlesFound) {
                    // SimpleDateFormat uses the device's default time zone, and the pattern gives
                    // day, month and four-digit year separated by dots.
                    long date = prefs.getLastFoundArticle();
                    ((TextView) root.findViewById(R.id.treasure_found_date))
                            .setText(new SimpleDateFormat("dd.MM.yyyy").format(new Date(date)));
                }

                String articleNr = jsonObject.get("ArticleNumber").getAsString();
                // A stored date of zero or less counts as not found.
                boolean found = prefs.getArticleDate(articleNr) > 0;

                String imageField = "";
                String defaultImage = "";
                // When all are found, every processed slot uses the final image field online and
                // the found default picture offline.
                if (isAllArticlesFound) {
                    imageField = config.getFinalImageField();
                    defaultImage = config.getFoundDefaultImage();
                } else {
                    if (found) {
                        imageField = config.getFoundImageField();
                    } else {
                        imageField = config.getSearchingImageField();
                    }
                    defaultImage = found ? config.getFoundDefaultImage() : config.getSearchingDefaultImage();
                }

                // Without an image service, or when the article lacks the chosen field, image
                // stays empty and LoadImage leaves the view as it was.
                if (!TextUtils.isEmpty(imgService) && jsonObject.has(imageField)) {
                    // Width and height are both the display width, so the requested image is
                    // square.
                    image = PEModulesUrlHelper.getImageUrlForPEImageService(imgService, jsonObject.get(imageField).getAsString(),
                            App.getInstance().DisplayWidth, App.getInstance().DisplayWidth);
                }

                ImageView imgView = root.findViewById(searchedImageID);

                if (isOnline) {
                    LoadImage(imgView, image);
                } else {
                    try {
                        // A failure here is caught locally, so the loop still goes on to the next
                        // slot.
                        Drawable d = DrawableUtil.getDrawable(defaultImage);
                        if(d != null)
                            imgView.setImageDrawable(d);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only counted for articles that got this far, which keeps slots filled in order.
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null view or an empty URL returns early. Otherwise the URL goes to the shared
     * PEImageLoader, and the listener reacts only to cancellation, which it logs.
     */
    private static void LoadImage(ImageView imageView, String image) {
        if (imageView == null || TextUtils.isEmpty(image))
            return;

        PEImageLoader.getInstance().displayImage(image, imageView, new ImageLoadingListener() {

            @Override public void onLoadingStarted(String imageUri, View view) {}
            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
            @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.LogDebug("---> Canceled: " + imageUri);
            }
        });
    }
}
