/*
 * Shows the detail screen for one rooms entry: it reads the feature name and article GUID from the
 * launching intent, finds that entry in the cached Rooms data, and fills title, HTML body and
 * image from it. Colors come from AppConfig, while field names and the screen title come from
 * RoomsConfig. processDetailText builds the body from the fields listed in the module's
 * DetailsTextFields setting. A view is tracked on creation and on every restart, which needs item
 * and config to be set first.
 */
package de.rennemex.mlfbase.features.agenda;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.LoadImageUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.config.AppConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.config.RoomsConfig;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.regex.Pattern;

public class AgendaRoomDetailActivity extends BaseActivity {

    private TextView textTitle;
    private TextView textContent;
    private String featureName;
    private int backColor;
    private int fontColor;
    private LoadImageUtil loadImageUtil;
    private ImageView mainImageView;
    private JsonObject item;
    private RoomsConfig config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda_room_detail);
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The feature name selects both the config module and the cached data set used below.
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        config = new RoomsConfig(featureName);

        loadImageUtil = new LoadImageUtil();
        mainImageView = findViewById(R.id.imageView);

        textContent = findViewById(R.id.textView);
        textTitle = findViewById(R.id.textMaintitle);

        final AppConfig appConfig = new AppConfig();
        backColor = appConfig.getDetailsBackColor();
        fontColor = appConfig.getDetailsFontColor();

        textContent.setTextColor(fontColor);
        textTitle.setTextColor(fontColor);
        findViewById(R.id.scrollView).setBackgroundColor(backColor);

        JsonArray array = CacheUtil.getFeatureOrNull(Feature.Rooms, featureName);
        // The same ARTICLEGUID extra is used again for the image URL, so title, text and image all
        // refer to one entry.
        item = JsonUtils.findItemByArticleGuid(array, getIntent().getStringExtra("ARTICLEGUID"));
        textTitle.setText(JsonUtils.getString(item, config.getDetailsTitleField()));
        // Tracking runs only after item is resolved, because the tracked label is the entry's
        // title field.
        trackViewGA();
        // Set up the action bar.
        setTitle(config.getTitle());

        String detailText = processDetailText(featureName, item);
        if (!TextUtils.isEmpty(detailText)) {
            // Without LinkMovementMethod the links in the spanned text would show but not react to
            // taps.
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
            textContent.setText(HtmlUtil.fromHtml(detailText));
            Pattern p = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
            Linkify.addLinks(textContent, p, "http://");
        }
        else {
            // With no detail text the body view is removed from the layout instead of leaving an
            // empty gap.
            textContent.setVisibility(View.GONE);
        }
        String imgUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(Feature.Rooms, featureName, item, getIntent().getStringExtra("ARTICLEGUID"));
        loadImageUtil.loadImage(imgUrl, mainImageView);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        trackViewGA();
    }
    private void trackViewGA(){
        final ConfigModuleWrapper wrapper = new ConfigModuleWrapper(featureName);
        GA.trackView(wrapper.getTitleAnalytics(), wrapper.getTitleAnalytics() + MLFGaIntStrings.DetailsSuffix, JsonUtils.getString(item, config.getDetailsTitleField()));
    }
    /**
     * Erzeugt HTMLFormatierten Text aus den in der Config im Feld DetailsTextFields angegebenen Items.
     */
    private String processDetailText(final String featureName, final JsonObject detailsItem) {
        // Field names are used exactly as split, without trimming, so "Text, Room" looks up the
        // key " Room".
        String detailsTextFields = PEConfigReader.getModuleByString(featureName).getString("DetailsTextFields");
        String[] textFields = detailsTextFields.split(",");

        String toReturn = "";

        // split drops trailing empty strings, so a setting made only of commas yields length zero.
        if(textFields.length == 0) {
            return "";
        }
        else if(textFields.length == 1){
            // A missing single field gives an empty string, which hides the body view in onCreate.
            if (!detailsItem.has(textFields[0])) {
                return "";
            }
            return JsonUtils.getString(detailsItem, textFields[0], "");
        }
        else if(textFields.length > 1){
            // The first value starts the text even when null (then empty), and each later field
            // that exists and is non-null follows a <br>; e.g. "Text,Room" with both present gives
            // the Text value, "<br>", then the Room value.
            toReturn = JsonUtils.getString(detailsItem, textFields[0]);
            if(toReturn == null){
                toReturn = "";
            }
            for (int counter = 1; counter < textFields.length; counter++) {
                if (textFields[counter] != null && detailsItem.has(textFields[counter]) && JsonUtils.getString(detailsItem, textFields[counter]) != null) {
                    toReturn += "<br>";
                    toReturn += JsonUtils.getString(detailsItem, textFields[counter]);
                }
            }
        }

        return toReturn;
    }

}
