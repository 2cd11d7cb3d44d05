/*
 * Shows one cached item of a feature on a detail screen. onCreate reads "CALLER_FEATURENAME",
 * loads that module's config, then calls findItem, which subclasses may override. A null or empty
 * item swaps in NoDataFragment and returns before tracking or filling views. Otherwise fields
 * named in the config fill the title, text, image with caption and sponsor views. onCreate sets
 * featureName and item, and onRestart and trackViewGA later read them.
 */
package de.rennemex.mlfbase.features.generic;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.LoadImageUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.NoDataFragment;

import java.util.regex.Pattern;

/**
 * Detail screen for one cached item of a feature, picked by the "ARTICLEGUID" extra: title
 * (ItemTextField), HTML text (DetailsTextFields), image with caption (DetailsImageText) and the
 * optional sponsor text and icon. Subclasses fix the feature through the constructor.
 */
public class BasicDetailActivity extends BaseActivity {

    /**
     * Set once by the subclass constructor; it picks which cache findItem reads.
     */
    protected Feature featureType;
    protected String featureName;
    /**
     * Null until onCreate runs findItem; later lifecycle calls check it before tracking.
     */
    protected JsonObject item;

    public BasicDetailActivity(Feature featureType) {
        this.featureType = featureType;
    }

    /**
     * The item shown; null or empty shows the no-data view.
     */
    protected JsonObject findItem() {
        // With no cache for the feature this gives null; otherwise the "ARTICLEGUID" extra selects
        // the item, so findItem must only run after featureName is set in onCreate.
        JsonArray items = CacheUtil.getFeatureOrNull(featureType, featureName);
        return items == null ? null : JsonUtils.findItemByArticleGuid(items, getIntent().getStringExtra("ARTICLEGUID"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        ConfigModule module = PEConfigReader.getModuleByString(featureName);
        setTitle(module.getString("Title"));

        item = findItem();
        // An empty JsonObject counts as no data just as null does.
        if (item == null || item.size() == 0) {
            getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            return;
        }
        trackViewGA();

        ((TextView) findViewById(R.id.textMaintitle)).setText(JsonUtils.getString(item, module.getString("ItemTextField"), ""));

        TextView textContent = findViewById(R.id.textView);
        String text = "";
        // The configured fields are joined in config order with no separator, e.g. fields "Intro"
        // and "Body" holding "a" and "b" give "ab"; missing fields add "".
        for (String field : module.getStringListOrNew("DetailsTextFields")) {
            text += JsonUtils.getString(item, field, "");
        }
        if (!text.isEmpty()) {
            // Needed so the link spans in the text react to taps.
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
            textContent.setText(HtmlUtil.fromHtml(text));
            Linkify.addLinks(textContent, Pattern.compile("(?i)<a([^>]+)>(.+?)</a>"), "http://");
        }

        // The image URL is built from the item and its ArticleGuid; LoadImageUtil gets both the
        // image view and the caption view with the DetailsImageText value.
        String imageUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(featureType, featureName, item, JsonUtils.getString(item, "ArticleGuid"));
        new LoadImageUtil().loadImage(imageUrl, (ImageView) findViewById(R.id.imageView),
                (TextView) findViewById(R.id.textImageTitle), JsonUtils.getString(item, module.getString("DetailsImageText")), false);

        TextView sponsorText = findViewById(R.id.sponsorText);
        if (!TextUtils.isEmpty(module.getString("SponsorText"))) {
            sponsorText.setText(module.getString("SponsorText"));
        } else {
            sponsorText.setVisibility(View.GONE);
        }

        ImageView sponsorImage = findViewById(R.id.imageSponsorIcon);
        if (!TextUtils.isEmpty(module.getString("SponsorIcon"))) {
            // Config names the icon by file name, e.g. "logo.png" is drawable "logo".
            int resId = getResources().getIdentifier(module.getString("SponsorIcon").replace(".png", ""), "drawable", getPackageName());
            ImageLoader.getInstance().displayImage("drawable://" + resId, sponsorImage);
        } else {
            sponsorImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Tracks the view again when the stopped screen comes back, but only when an item was
        // shown, matching the no-data branch of onCreate, which never tracks.
        if (item != null && item.size() > 0) {
            trackViewGA();
        }
    }

    private void trackViewGA() {
        ConfigModuleWrapper mw = new ConfigModuleWrapper(featureName);
        // Three values go to GA: the analytics title, that title plus DetailsSuffix, and the
        // display title plus DetailsSuffix, "-" and the item's ArticleNumber, which is empty when
        // absent.
        GA.trackView(mw.getTitleAnalytics(), mw.getTitleAnalytics() + MLFGaIntStrings.DetailsSuffix,
                mw.getTitle() + MLFGaIntStrings.DetailsSuffix + "-" + JsonUtils.getString(item, "ArticleNumber", ""));
    }
}
