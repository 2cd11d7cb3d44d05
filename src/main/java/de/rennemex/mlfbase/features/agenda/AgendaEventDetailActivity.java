/*
 * Shows one agenda entry in detail. onCreate reads the module name and ARTICLEGUID extras, finds
 * the cached JSON entry, and fills in the title, start date, an optional room row, the HTML detail
 * text and either an image or an embedded web page. The room row appears only when both room
 * config fields are set, the rooms cache and rooms feature are available, and a room matches the
 * entry; tapping it opens AgendaRoomDetailActivity unless that room has neither image nor text.
 * processDetailText joins the configured text fields with <br>. runWebView keeps the page hidden
 * behind a progress bar until loading finishes.
 */
package de.rennemex.mlfbase.features.agenda;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.agenda.bl.AgendaItem;
import de.rennemex.mlfbase.features.agenda.bl.AgendaUtils;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AdvancedWebView;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.LoadImageUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.config.AgendaConfig;
import de.rennemex.mlfbase.utility.config.AppConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.config.RoomsConfig;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.regex.Pattern;

public class AgendaEventDetailActivity extends BaseActivity {

    /**
     * Module name from the CALLER_FEATURENAME extra; it keys the config, the cache lookup and
     * analytics.
     */
    private String featureName;
    private TextView textTitle;
    private TextView textContent;
    private ImageView mainImageView;
    private TextView textDate;
    private TextView textRoom;
    private ImageView arrowImage;
    private View roomContainer;
    /**
     * Cached JSON entry for this screen; the title, room, text, image and analytics steps all read
     * it.
     */
    private JsonObject item;
    private LoadImageUtil loadImageUtil;
    private int backColor;
    private int fontColor;
    private ImageView roomImage, clockImage;
    private JsonArray roomItems;
    /**
     * Kept as a field because the room row's click listener reads its ArticleGuid later.
     */
    private JsonObject roomItem;
    private AdvancedWebView webView;
    private AgendaConfig config;
    private RoomsConfig roomsConfig;
    private AgendaItem agendaItem;
    /**
     * Created only on the web page path and hidden once the page finishes loading.
     */
    private ProgressBarHandler progressDialog;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda_event_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        config = new AgendaConfig(featureName);

        loadImageUtil = new LoadImageUtil();
        // The screen title comes from the module config's Title value, not from the entry.
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        // get all views
        textTitle = findViewById(R.id.textMaintitle);
        mainImageView = findViewById(R.id.imageView);
        textContent = findViewById(R.id.textView);
        textDate = findViewById(R.id.textViewDate);
        textRoom = findViewById(R.id.textView2);
        arrowImage = findViewById(R.id.image1);
        roomContainer = findViewById(R.id.room_container);
        roomImage = findViewById(R.id.thumbnail_room);
        clockImage = findViewById(R.id.thumbnail_clock);
        webView = findViewById(R.id.webView);
        AppConfig appConfig = new AppConfig();
        // get colors from config
        backColor = appConfig.getDetailsBackColor();
        fontColor = appConfig.getDetailsFontColor();

        // apply color to views
        textTitle.setTextColor(fontColor);
        textContent.setTextColor(fontColor);
        textDate.setTextColor(fontColor);
        textRoom.setTextColor(fontColor);
        arrowImage.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
        clockImage.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
        roomImage.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.scrollView).setBackgroundColor(backColor);

        // find the item by the article guid from the intent extra
        item = JsonUtils.findItemByArticleGuid(
                CacheUtil.getFeatureOrNull(Feature.Agenda, featureName)
                , getIntent().getStringExtra("ARTICLEGUID"));
        // Runs after the lookup because the tracked label is the entry's title field.
        trackViewGA();
        // fill title with text from field mapped in AgendaConfig
        textTitle.setText(JsonUtils.getString(item, config.getDetailsTitleField()));
        // Maps the raw JSON through the config's field mapping, so the date and image choice below
        // use mapped values.
        agendaItem = AgendaUtils.mapJsonToItem(item, config);
        textDate.setText(AgendaUtils.getFormattedStartDate(agendaItem));
        // Stays hidden unless a matching room is found below.
        roomContainer.setVisibility(View.GONE);

        // Try to find only if both fields are set
        if (!TextUtils.isEmpty(config.getRoomsFeature())
                && !TextUtils.isEmpty(config.getRoomField())) {

            roomsConfig = new RoomsConfig(config.getRoomsFeature());

            roomItems = CacheUtil.getFeatureOrNull(Feature.Rooms, config.getRoomsFeature());

            // A room is looked up only when the rooms cache exists and the rooms feature is
            // enabled.
            if (roomItems != null && roomsConfig.isEnabled()) {

                String articleNumber = JsonUtils.getString(item, config.getRoomField());
                // The entry's room field holds the article number that links it to a room.
                roomItem = JsonUtils.findItemByArticleNumber(roomItems, articleNumber);

                if (roomItem != null) {
                    roomContainer.setVisibility(View.VISIBLE);
                    textRoom.setText(JsonUtils.getString(roomItem, roomsConfig.getListTextField()));

                    // Both the details image and the details text must be empty to disable the
                    // tap; for example, an empty image with text present keeps the row clickable.
                    boolean disableClick =
                            TextUtils.isEmpty(JsonUtils.getString(roomItem, roomsConfig.getDetailsImageField()))
                                    && TextUtils.isEmpty(JsonUtils.getString(roomItem, roomsConfig.getDetailsTextFields()));

                    if (!disableClick) {

                        roomContainer.setOnClickListener(v -> {
                            Intent intent = new Intent(getApplicationContext(), AgendaRoomDetailActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The room screen gets the rooms module name and the room's
                            // ArticleGuid, the same extras this screen reads for itself.
                            intent.putExtra("CALLER_FEATURENAME", config.getRoomsFeature());
                            intent.putExtra("ARTICLEGUID", JsonUtils.getString(roomItem, "ArticleGuid"));
                            startActivity(intent);
                        });
                    } else {
                        // INVISIBLE rather than GONE keeps the arrow's space, so the row layout
                        // does not shift.
                        arrowImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // load text content
        String detailText = processDetailText(featureName, item);

        // extract links and apply to content text view
        if (!TextUtils.isEmpty(detailText)) {
            // LinkMovementMethod makes the link spans in the rendered HTML respond to taps.
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
            textContent.setText(HtmlUtil.fromHtml(detailText));
            Pattern pattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
            Linkify.addLinks(textContent, pattern, "http://");
        } else {
            // An empty detail text collapses the view, so it takes no space.
            textContent.setVisibility(View.GONE);
        }

        // A details value starting with http in any case is loaded as a page; any other value goes
        // to the image loader.
        if (agendaItem.getDetailsImageOrUrl().toLowerCase().startsWith("http")) {
            mainImageView.setVisibility(View.GONE);

            webView.getLayoutParams().width = App.getInstance().DisplayWidth;
            // The page area keeps a 3:2-like ratio of the display width; for example, 1080 px wide
            // gives (int)(1080 × 0.666) = 719 px high.
            webView.getLayoutParams().height = (int) (App.getInstance().DisplayWidth * 0.666);

            runWebView(agendaItem.getDetailsImageOrUrl());
        } else {
            webView.setVisibility(View.GONE);
            String articleGuid = getIntent().getStringExtra("ARTICLEGUID");
            // init of images

            String articleImageUrlParams = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(Feature.Agenda, featureName, item, articleGuid);
            loadImageUtil.loadImage(articleImageUrlParams, mainImageView);
        }
    }

    private void runWebView(String url) {

        // Returning false keeps navigation inside this web view; the client set after loadUrl
        // replaces this one.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return (false);
            }
        });

        this.progressDialog = new ProgressBarHandler(this);
        this.progressDialog.show();

        // Hidden, not removed, until onPageFinished, so the progress bar is all that shows while
        // loading.
        webView.setVisibility(View.INVISIBLE);

        // JavaScript is on for the page; overview mode with a wide viewport fits it to the view
        // width, and zoom is allowed.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Showing the view and hiding the progress bar are both posted to the UI thread.
                AgendaEventDetailActivity.this.runOnUiThread(() -> {
                    webView.setVisibility(View.VISIBLE);
                    progressDialog.hide();
                });

            }
        });
    }

    @Override
    protected void onRestart() {
        // Coming back to this screen counts as a new view in analytics.
        super.onRestart();
        trackViewGA();
    }

    private void trackViewGA() {
        ConfigModuleWrapper configModuleWrapper = new ConfigModuleWrapper(featureName);
        // The view name is the module's analytics title plus the details suffix; the label is the
        // entry's title.
        GA.trackView(configModuleWrapper.getTitleAnalytics(), configModuleWrapper.getTitleAnalytics() + MLFGaIntStrings.DetailsSuffix
                , JsonUtils.getString(item, config.getDetailsTitleField()));
    }

    private String processDetailText(String featureName, final JsonObject item) {

        // Field names are split on commas without trimming, so "A, B" gives " B". String.split
        // drops trailing empty parts, so only a value made solely of commas gives zero names.
        String fieldNames[] = PEConfigReader.getModuleByString(featureName).getString("DetailsTextFields").split(",");

        String detailsText = "";

        if (fieldNames.length == 0) {
            return detailsText;
        }

        // One configured field returns its raw value without any <br>.
        if (fieldNames.length == 1) {
            // A single configured field returns its raw value, or an empty string when the item
            // lacks it or holds null there.
            if (!item.has(fieldNames[0])) return "";
            return JsonUtils.getString(item, fieldNames[0], "");
        }

        if (fieldNames.length > 1) {
            // The first field is read without a has() check; a null result becomes an empty
            // string.
            detailsText = JsonUtils.getString(item, fieldNames[0]);
            if (detailsText == null) detailsText = "";
            for (int i = 1; i < fieldNames.length; i++) {
                // Later fields that are missing or null are skipped, and each kept one is added
                // after a <br>. For example, with "Text,Speaker" and only Speaker present, the
                // result is "<br>" plus the speaker value.
                if (fieldNames[i] != null && item.has(fieldNames[i]) && JsonUtils.getString(item, fieldNames[i]) != null) {
                    detailsText = detailsText + "<br>";
                    detailsText = detailsText + JsonUtils.getString(item, fieldNames[i]);
                }
            }
            return detailsText;
        }
        return detailsText;
    }
}
