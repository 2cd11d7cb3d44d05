/*
 * Shows one article of a grouped-table details feature: its title, HTML detail text with links, an
 * optional image with caption, and sponsor text and icon. The article is read from the cached
 * GroupedTable_Details entry for the feature name in the intent. It is taken at the SELECTEDINDEX
 * position (default 0) of that entry's "articles" array. Field names for title, text, caption and
 * sponsor come from the feature's module config. A page view including the article number is
 * tracked when the activity restarts.
 */
package de.rennemex.mlfbase.features.groupedtable.details;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.ScreenHelper;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.regex.Pattern;

public class GroupedTableDetailsDetailActivity extends BaseActivity {

    private TextView textTitle;
    private ImageView mainImageView;
    private TextView textContent;
    private TextView textimagetitle;
    private String featureName;
    private JsonObject item;
    private TextView sponsorText;
    private ImageView sponsorImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_detail);


        getActionBar().setDisplayHomeAsUpEnabled(true);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        textTitle = findViewById(R.id.textMaintitle);
        mainImageView = findViewById(R.id.imageView);
        textContent = findViewById(R.id.textView);
        textimagetitle = findViewById(R.id.textImageTitle);
        sponsorText = findViewById(R.id.sponsorText);
        sponsorImage = findViewById(R.id.imageSponsorIcon);

        // Takes the first cached row that matches both feature type and name; such a row must
        // exist for this screen to open.
        CacheModel cacheModel = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                .where(CacheModelDao.Properties.FeatureType.eq(Feature.GroupedTable_Details.name()))
                .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
        JsonObject jObject = new JsonParser().parse(cacheModel.getValue()).getAsJsonObject();

        // The intent index must lie inside the stored "articles" array; the same index also picks
        // the image URL below.
        item = jObject.get("articles").getAsJsonArray().get(getIntent().getIntExtra("SELECTEDINDEX", 0)).getAsJsonObject();

        textTitle.setText(item.get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString());

        // Set Detail description if not null or empty
        if (processDetailText(featureName, item) != null && !processDetailText(featureName, item).isEmpty()) {
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
            textContent.setText(HtmlUtil.fromHtml(processDetailText(featureName, item)));

            // Regular expression to Check all content marked as links
            Pattern linkPattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");

            // Find all links
            Linkify.addLinks(textContent, linkPattern, "http://");
        }

        // The image URL list is indexed in step with the articles; an empty URL hides the image
        // view.
        String selectedImageUrl = PEImageUrlGenerator.getImageUrlsForModel(cacheModel).get(getIntent().getIntExtra("SELECTEDINDEX", 0));
        if (!selectedImageUrl.equals("")) {
            PEImageLoader.getInstance().displayImage(selectedImageUrl, mainImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure, both the image and its caption are hidden, so no caption is left
                    // without an image.
                    mainImageView.setVisibility(View.GONE);
                    textimagetitle.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The caption is set only when the configured field is present in the item and
                    // not empty.
                    if (item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")) != null && !item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")).getAsString().isEmpty()) {
                        textimagetitle.setText(item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")).getAsString());
                    }
                    // A width of zero or less leaves the layout's own width unchanged.
                    int imageWidth = ScreenHelper.getPortraitImageWidth(loadedImage);
                    if (imageWidth > 0) {
                        mainImageView.getLayoutParams().width = imageWidth;
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            mainImageView.setVisibility(View.GONE);


        }

        // An empty SponsorText value hides the sponsor text view.
        if (!PEConfigReader.getModuleByString(featureName).getString("SponsorText").isEmpty()) {
            sponsorText.setText(PEConfigReader.getModuleByString(featureName).getString("SponsorText"));
        } else {
            sponsorText.setVisibility(View.GONE);
        }

        if (!PEConfigReader.getModuleByString(featureName).getString("SponsorIcon").isEmpty()) {
            int resId = this.getResources().getIdentifier(PEConfigReader.getModuleByString(featureName).getString("SponsorIcon").replace(".png", ""), "drawable", this.getPackageName());
            String uri = "drawable://" + resId;
            ImageLoader.getInstance().displayImage(uri, sponsorImage);
        } else {
            sponsorImage.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ConfigModuleWrapper mw = new ConfigModuleWrapper(featureName);
        // Each restart tracks the view under the feature title, with the screen suffix and the
        // item's ArticleNumber appended.
        GA.trackView(mw.getTitleAnalytics(), mw.getTitleAnalytics() + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix,
                mw.getTitle() + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix + "-" + item.get("ArticleNumber").getAsString());
    }

    /**
     * Concatenates, without separators, the values of the comma-separated field names in
     * "DetailsTextFields". E.g. "Intro,Body" with "A" and "B" gives "AB". Names are not trimmed.
     * Names missing from the item are skipped.
     */
    private String processDetailText(String featureName, JsonObject item) {
        String content = null;
        String detailField = PEConfigReader.getModuleByString(featureName).getString("DetailsTextFields");
        String[] detailFields = detailField.split(",");
        // This happens when the config holds only commas: ",,".split(",") drops trailing empty
        // strings and returns an empty array, so the result is "".
        if (detailFields.length == 0) {
            return "";
        }
        if (detailFields.length == 1) {
            // With a single name, a field missing from the item gives "" rather than null.
            content = item.has(detailFields[0]) ? item.get(detailFields[0]).getAsString() : "";
        } else if (detailFields.length > 1) {
            if (item.has(detailFields[0])) {
                content = item.get(detailFields[0]).getAsString();
            }
            // A missing first field starts the result at "", so later fields still append. For
            // example, with "Intro,Body" and only Body "B" present, the result is "B".
            if (content == null) {
                content = "";
            }
            for (int i = 1; i < detailFields.length; i++) {
                if (detailFields[i] != null && item.has(detailFields[i]) && item.get(detailFields[i]).getAsString() != null) {
                    content = content + item.get(detailFields[i]).getAsString();
                }
            }
        } else {
            content = "";
        }
        return content;
    }

}
