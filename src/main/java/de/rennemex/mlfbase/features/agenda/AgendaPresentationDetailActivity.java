/*
 * Shows the detail screen for one agenda entry, found in the cached Agenda feature by the
 * ARTICLEGUID and CALLER_FEATURENAME intent extras. onCreate reads the config, applies the detail
 * colours, and then fills the title, track, date, room, detail text, image or web page, speakers
 * and documents. Each optional block starts hidden and is shown only when its feature and field
 * are configured and a matching cached record exists. The item, agendaItem and config fields set
 * in onCreate are read later by the menu callbacks, so onPrepareOptionsMenu and
 * onOptionsItemSelected rely on onCreate having completed first.
 */
package de.rennemex.mlfbase.features.agenda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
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
import de.rennemex.mlfbase.features.agenda.bl.AgendaDetailUtils;
import de.rennemex.mlfbase.features.agenda.bl.AgendaItem;
import de.rennemex.mlfbase.features.agenda.bl.AgendaUtils;
import de.rennemex.mlfbase.features.ask_the_expert.AskTheExpertDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AdvancedWebView;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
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
import de.rennemex.mlfbase.utility.config.TracksConfig;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.Date;
import java.util.regex.Pattern;

public class AgendaPresentationDetailActivity extends BaseActivity {

    /**
     * Module name passed by the caller; it keys the agenda config, the cache lookup, the screen
     * title and the analytics view.
     */
    private String featureName;

    private TextView textTitle;
    private ImageView mainImageView;
    private TextView textDate;
    private TextView textContent;
    private TextView textRoom;
    private TextView textTrack;
    private ImageView roomImage;
    private ImageView clockImage;
    private ImageView trackImage;
    private ImageView arrowImage;
    private View trackContainer;
    private View roomContainer;


    /**
     * The room and track config and cache fields are assigned only when the agenda config names
     * both a feature and a field; otherwise they stay null, and the null checks in setTrackStyles,
     * getTrackName and the room block rely on that.
     */
    private RoomsConfig roomsConfig;
    /**
     * Matched room record; the room click listener reads it at click time to pass its ArticleGuid.
     */
    private JsonObject roomItem;
    private TracksConfig tracksConfig;
    private JsonArray tracksItems;
    /**
     * Filled only inside setSpeakers, and stays null when no speaker feature and field are
     * configured.
     */
    private JsonArray contactsItems;

    private LoadImageUtil loadImageUtil;
    /**
     * Created in runWebView and hidden from onPageFinished, so it exists only when the detail
     * image is a web URL.
     */
    private ProgressBarHandler progressDialog;
    private AdvancedWebView webView;

    private AgendaConfig config;
    private JsonArray roomItems;
    /**
     * Mapped form of item, used for the dates, the image-or-URL value and the ask-the-expert id,
     * both here and in the menu callbacks.
     */
    private AgendaItem agendaItem;
    /**
     * Raw JSON of the entry; the title, track, room, speaker and document lookups all read their
     * configured field names from it.
     */
    private JsonObject item;

    /**
     * Detail colours from AppConfig, read once in onCreate and reused for the speaker and document
     * rows.
     */
    private int fontColor;
    private int backColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda_presentation_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        loadImageUtil = new LoadImageUtil();

        // The action bar title comes from the module's raw "Title" entry, not from AgendaConfig.
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        textTitle = findViewById(R.id.textMaintitle);
        mainImageView = findViewById(R.id.imageView);
        textContent = findViewById(R.id.textView);
        textDate = findViewById(R.id.textViewDate);
        textRoom = findViewById(R.id.textView2);
        textTrack = findViewById(R.id.textViewTrack);
        arrowImage = findViewById(R.id.image1);
        roomContainer = findViewById(R.id.room_container);
        trackContainer = findViewById(R.id.track_container);
        roomImage = findViewById(R.id.thumbnail_room);
        clockImage = findViewById(R.id.thumbnail_clock);
        trackImage = findViewById(R.id.thumbnail_track);
        webView = findViewById(R.id.webView);

        final AppConfig appConfig = new AppConfig();
        fontColor = appConfig.getDetailsFontColor();
        backColor = appConfig.getDetailsBackColor();

        textContent.setTextColor(fontColor);
        textDate.setTextColor(fontColor);
        textRoom.setTextColor(fontColor);
        textTrack.setTextColor(fontColor);
        trackImage.setColorFilter(fontColor);
        // The clock, room and arrow icons use MULTIPLY, which scales their existing pixels by the
        // font colour, while the track icon uses the single-argument overload, which applies
        // SRC_ATOP and recolours it flat.
        clockImage.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
        roomImage.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
        arrowImage.setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.scrollView).setBackgroundColor(backColor);

        config = new AgendaConfig(featureName);
        // The entry is located by its GUID in the cached Agenda list for this module, and every
        // later lookup reads from this object.
        item = JsonUtils.findItemByArticleGuid(CacheUtil.getFeatureOrNull(Feature.Agenda, featureName), getIntent().getStringExtra("ARTICLEGUID"));
        textTitle.setText(JsonUtils.getString(item, config.getDetailsTitleField()));
        // Called only after item is set, because trackViewGA reads the entry title from it.
        trackViewGA();

        // Tracks must be loaded before setTrackStyles and getTrackName, since both do nothing
        // while tracksItems is null.
        if (!TextUtils.isEmpty(config.getTracksFeature()) && !TextUtils.isEmpty(config.getTrackField())) {
            tracksConfig = new TracksConfig(config.getTracksFeature());
            tracksItems = CacheUtil.getFeatureOrNull(Feature.Tracks, config.getTracksFeature());
        }

        // The nav-bar colours come first, so that setTrackStyles can then override them with the
        // matched track's own colours.
        textTitle.setTextColor(appConfig.getNavBarFontColor());
        textTitle.setBackgroundColor(appConfig.getNavBarBackColor());
        setTrackStyles(textTitle);
        // The track row is hidden by default and shown only when getTrackName finds a non-empty
        // name.
        trackContainer.setVisibility(View.GONE);
        String trackName = getTrackName();
        if (!TextUtils.isEmpty(trackName)) {
            trackContainer.setVisibility(View.VISIBLE);
            textTrack.setText(trackName);
        }

        roomContainer.setVisibility(View.GONE);
        // agendaItem is mapped here, before the date, image and menu code that depends on it.
        agendaItem = AgendaUtils.mapJsonToItem(item, config);

        textDate.setText(AgendaUtils.getToFormattedStartAndEndDate(agendaItem));

        // The room block runs only when a rooms feature and room field are configured, the cached
        // list exists, and the rooms module is enabled.
        if (!TextUtils.isEmpty(config.getRoomsFeature()) && !TextUtils.isEmpty(config.getRoomField())) {
            roomsConfig = new RoomsConfig(config.getRoomsFeature());
            roomItems = CacheUtil.getFeatureOrNull(Feature.Rooms, config.getRoomsFeature());

            if (roomItems != null && roomsConfig.isEnabled()) {
                String id = JsonUtils.getString(item, config.getRoomField());
                // The room field holds the room's article number, not its GUID.
                roomItem = JsonUtils.findItemByArticleNumber(roomItems, id);
                if (roomItem != null) {
                    roomContainer.setVisibility(View.VISIBLE);
                    textRoom.setText(JsonUtils.getString(roomItem, roomsConfig.getListTextField()));

                    // noDetail is true only when both the room's detail image and detail text are
                    // empty; such rooms get no click handler.
                    boolean noDetail = TextUtils.isEmpty(JsonUtils.getString(roomItem, roomsConfig.getDetailsImageField()))
                            && TextUtils.isEmpty(JsonUtils.getString(roomItem, roomsConfig.getDetailsTextFields()));

                    if (!noDetail) {
                        roomContainer.setOnClickListener(view -> {
                            final Intent detailsIntent = new Intent(getApplicationContext(), AgendaRoomDetailActivity.class);
                            // The new task flag accompanies an intent built from the application
                            // context.
                            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            detailsIntent.putExtra("CALLER_FEATURENAME", config.getRoomsFeature());
                            detailsIntent.putExtra("ARTICLEGUID", JsonUtils.getString(roomItem, "ArticleGuid"));
                            startActivity(detailsIntent);
                        });
                    } else {
                        // INVISIBLE rather than GONE, so the arrow keeps its space and the row
                        // layout does not shift.
                        arrowImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // Combines the configured detail text fields into one HTML string; an empty result hides
        // the text view.
        String detailText = processDetailText(featureName, item);

        if (!TextUtils.isEmpty(detailText)) {
            // LinkMovementMethod makes the spans produced by fromHtml respond to taps.
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
            textContent.setText(HtmlUtil.fromHtml(detailText));

            Pattern pattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
            Linkify.addLinks(textContent, pattern, "http://");
        } else {
            textContent.setVisibility(View.GONE);
        }

        // A value starting with "http" in any case is loaded as a page. The web view is sized to
        // the display width with height width × 0.666, so a 1080-pixel display gives (int) 719.28
        // = 719 pixels.
        if (agendaItem.getDetailsImageOrUrl().toLowerCase().startsWith("http")) {
            mainImageView.setVisibility(View.GONE);
            webView.getLayoutParams().width = App.getInstance().DisplayWidth;
            webView.getLayoutParams().height = (int) (App.getInstance().DisplayWidth * 0.666);
            runWebView(agendaItem.getDetailsImageOrUrl());
        } else {
            webView.setVisibility(View.GONE);

            // Otherwise, the image URL is built from the module, the entry and its GUID, and
            // loaded into the image view.
            String imgUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(Feature.Agenda, featureName, item, getIntent().getStringExtra("ARTICLEGUID"));

            loadImageUtil.loadImage(imgUrl, mainImageView);
        }

        // Speakers and documents run last; they hide their own rows first, so they need no earlier
        // setup beyond item and config.
        setSpeakers();
        setDocuments();

    }

    /**
     * Fills up to three speaker rows from a comma-separated list of contact article numbers in the
     * speaker field. All rows are hidden first, so a row with no match stays hidden.
     */
    private void setSpeakers() {
        if (!TextUtils.isEmpty(config.getSpeakerFeature()) && !TextUtils.isEmpty(config.getSpeakerField())) {
            contactsItems = CacheUtil.getFeatureOrNull(Feature.Contacts, config.getSpeakerFeature());
        }

        findViewById(R.id.speaker_title).setVisibility(View.GONE);
        findViewById(R.id.speaker1).setVisibility(View.GONE);
        findViewById(R.id.speaker2).setVisibility(View.GONE);
        findViewById(R.id.speaker3).setVisibility(View.GONE);

        if (contactsItems != null) {
            String ids = JsonUtils.getString(item, config.getSpeakerField());
            if (!TextUtils.isEmpty(ids)) {
                // The split does no trimming, so "12, 13" looks up "12" and " 13"; for
                // "12,13,14,15", only the first three ids are tried.
                String[] idArray = ids.split(",");

                JsonObject speakerItem = null;
                boolean anySpeaker = false;

                // The row index follows the id's position, not the count of matches, so if the
                // first id has no contact, row 1 stays hidden and the second id fills row 2.
                for (int i = 0; i < idArray.length && i < 3; i++) {
                    speakerItem = JsonUtils.findItemByArticleNumber(contactsItems, idArray[i]);

                    if (speakerItem != null) {
                        anySpeaker = true;
                        switch (i) {
                            case 0:
                                View speaker1 = findViewById(R.id.speaker1);
                                speaker1.setVisibility(View.VISIBLE);
                                AgendaDetailUtils.setSpeaker(config.getSpeakerFeature(), speaker1, speakerItem, fontColor);
                                break;
                            case 1:
                                View speaker2 = findViewById(R.id.speaker2);
                                speaker2.setVisibility(View.VISIBLE);
                                AgendaDetailUtils.setSpeaker(config.getSpeakerFeature(), speaker2, speakerItem, fontColor);
                                break;
                            case 2:
                                View speaker3 = findViewById(R.id.speaker3);
                                speaker3.setVisibility(View.VISIBLE);
                                AgendaDetailUtils.setSpeaker(config.getSpeakerFeature(), speaker3, speakerItem, fontColor);
                                break;
                        }
                    }
                }

                // The title shows when any of the (at most three) ids tried matched a contact.
                if (anySpeaker && !TextUtils.isEmpty(config.getDetailsSpeakerTitle())) {
                    TextView speakerTitle = findViewById(R.id.speaker_title);
                    speakerTitle.setVisibility(View.VISIBLE);
                    speakerTitle.setText(config.getDetailsSpeakerTitle());
                    speakerTitle.setTextColor(fontColor);
                }

            }
        }
    }

    /**
     * Pairs text field names with URL field names by position, from two comma-separated config
     * lists, and fills up to three document rows.
     */
    private void setDocuments() {
        findViewById(R.id.documents_title).setVisibility(View.GONE);
        findViewById(R.id.document1).setVisibility(View.GONE);
        findViewById(R.id.document2).setVisibility(View.GONE);
        findViewById(R.id.document3).setVisibility(View.GONE);

        if (!TextUtils.isEmpty(config.getDetailsLinksTextFields())
                && !TextUtils.isEmpty(config.getDetailsLinksUrlFields())) {
            String[] textFields = config.getDetailsLinksTextFields().split(",");
            String[] urlFields = config.getDetailsLinksUrlFields().split(",");
            // Lists of unequal length show no documents and no title; for example, "A,B" against
            // "U" returns here with everything hidden.
            if (textFields.length != urlFields.length) {
                return;
            }

            String url = null;
            // A row is made visible for every configured pair up to three, whatever values the
            // entry holds for those fields.
            for (int i = 0; i < textFields.length && i < 3; i++) {
                String text = JsonUtils.getString(item, textFields[i]);
                url = JsonUtils.getString(item, urlFields[i]);

                switch (i) {
                    case 0:
                        View document1 = findViewById(R.id.document1);
                        document1.setVisibility(View.VISIBLE);
                        AgendaDetailUtils.setDocument(featureName, document1, fontColor, text, url);
                        break;
                    case 1:
                        View document2 = findViewById(R.id.document2);
                        document2.setVisibility(View.VISIBLE);
                        AgendaDetailUtils.setDocument(featureName, document2, fontColor, text, url);
                        break;
                    case 2:
                        View document3 = findViewById(R.id.document3);
                        document3.setVisibility(View.VISIBLE);
                        AgendaDetailUtils.setDocument(featureName, document3, fontColor, text, url);
                        break;
                }
            }
            // The title's visibility depends only on the URL read in the last loop pass.
            if (url != null && !TextUtils.isEmpty(config.getDetailsLinksTitle())) {
                TextView documentsTitle = findViewById(R.id.documents_title);
                documentsTitle.setVisibility(View.VISIBLE);
                documentsTitle.setText(config.getDetailsLinksTitle());
                documentsTitle.setTextColor(fontColor);
            }
        }
    }

    /**
     * Colours the given view with the matched track's font and background colours, parsed by
     * Color.parseColor, which accepts forms such as "#RRGGBB" or "#AARRGGBB".
     */
    private void setTrackStyles(TextView textView) {
        if (tracksItems != null) {
            String id = JsonUtils.getString(item, config.getTrackField());
            if (!TextUtils.isEmpty(id)) {
                JsonObject trackItem = JsonUtils.findItemByArticleNumber(tracksItems, id);
                if (trackItem != null) {
                    // These locals shadow the fontColor and backColor fields, which stay
                    // unchanged.
                    String backColor = JsonUtils.getString(trackItem, tracksConfig.getBackColorField());
                    String fontColor = JsonUtils.getString(trackItem, tracksConfig.getFontColorField());
                    // The font colour is applied first; if it fails to parse, the exception skips
                    // the background as well, but a valid font colour stays applied when only the
                    // background fails.
                    try {
                        if (!TextUtils.isEmpty(fontColor)) {
                            textView.setTextColor(Color.parseColor(fontColor));
                        }
                        if (!TextUtils.isEmpty(backColor)) {
                            textView.setBackgroundColor(Color.parseColor(backColor));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the matched track's list text, or null when tracks are not configured, the entry has
     * no track id, or no track has that article number.
     */
    private String getTrackName() {
        if (tracksItems != null) {
            String id = JsonUtils.getString(item, config.getTrackField());
            if (!TextUtils.isEmpty(id)) {
                JsonObject trackItem = JsonUtils.findItemByArticleNumber(tracksItems, id);
                if (trackItem != null) {
                    return JsonUtils.getString(trackItem, tracksConfig.getListTextField());
                }
            }
        }
        return null;
    }

    /**
     * Loads the given URL into the web view and keeps it invisible behind a progress indicator
     * until the page finishes.
     */
    private void runWebView(String htmlView) {
        // Returning false lets each clicked link load inside this web view instead of leaving the
        // app.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return false;
            }
        });

        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // loadUrl is asynchronous, and this runs on the UI thread, so page callbacks arrive only
        // after the replacement client below is installed. That client keeps the default link
        // handling.
        webView.loadUrl(htmlView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the page finishes, it is revealed and the progress indicator is hidden.
                runOnUiThread(() -> {
                    webView.setVisibility(View.VISIBLE);
                    progressDialog.hide();
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.agenda_presentation_detail_activity, menu);
        // Returning true lets the inflated items appear; onPrepareOptionsMenu then decides which
        // ones are visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The calendar action asks for confirmation before handing the start time, end time and
        // title to the system calendar editor.
        if (id == R.id.action_calendar) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Date startTime = agendaItem.getStartTime();
                            Date endTime = agendaItem.getEndTime();

                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setData(Uri.parse("content://com.android.calendar/events"));
                            // A missing start or end time falls back to 0 milliseconds;
                            // onPrepareOptionsMenu hides this item when either time is null.
                            intent.putExtra("beginTime", startTime != null ? startTime.getTime() : 0L);
                            intent.putExtra("allDay", false);
                            intent.putExtra("endTime", endTime != null ? endTime.getTime() : 0L);
                            intent.putExtra("title", JsonUtils.getString(AgendaPresentationDetailActivity.this.item, config.getDetailsTitleField()));
                            // Starting an activity from the application context, rather than the
                            // activity, requires the new task flag.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel does nothing more; the dialog dismisses itself.
                            break;
                    }
                }
            };

            final AppConfig appConfig = new AppConfig();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            builder.setMessage(config.getAddToCalText())
                    .setPositiveButton(appConfig.getYesButtonText(), dialogClickListener)
                    .setNegativeButton(appConfig.getCancelButtonText(), dialogClickListener)
                    .setTitle(config.getDetailsAddToCalButtonText())
                    .show();
            return true;
        } else if (id == R.id.action_ask_the_expert) {
            Intent intent = new Intent(App.getInstance(), AskTheExpertDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            JsonObject askTheExpertitem = JsonUtils.findItemByArticleNumber
                    (CacheUtil.getFeatureOrNull(Feature.AskTheExpert, config.getAskTheExpertFeature()),
                            agendaItem.getAskTheExpert());

            if (askTheExpertitem != null) {
                intent.putExtra("ARTICLEGUID", JsonUtils.getString(askTheExpertitem, "ArticleGuid"));
                intent.putExtra("CALLER_FEATURENAME", config.getAskTheExpertFeature());
                App.getInstance().startActivity(intent);
            }
            return true;
        }

        // Other ids, including the home/up arrow, are passed on to BaseActivity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs whenever the menu is prepared, so visibility follows the config and the cache state at
     * that time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem calItem = menu.findItem(R.id.action_calendar);
        MenuItem askTheExpertItem = menu.findItem(R.id.action_ask_the_expert);

        if (config.isAddToCalEnabled()) {
            calItem.setTitle(config.getDetailsAddToCalButtonText());
            DrawableUtil.setMenuItemColor(calItem, PorterDuff.Mode.SRC_IN);
        } else {
            calItem.setVisible(false);
        }

        // The ask-the-expert item is hidden by default and shown only when its feature and field
        // are configured, the entry has an id, and the cached list contains that id; the click
        // handler repeats the lookup.
        askTheExpertItem.setVisible(false);
        if (!TextUtils.isEmpty(config.getAskTheExpertFeature()) && !TextUtils.isEmpty(config.getAskTheExpertField())) {
            String id = agendaItem.getAskTheExpert();
            if (!TextUtils.isEmpty(id)) {
                JsonArray availableItems = CacheUtil.getFeatureOrNull(Feature.AskTheExpert, config.getAskTheExpertFeature());
                if (availableItems != null && JsonUtils.findItemByArticleNumber(availableItems, id) != null) {
                    askTheExpertItem.setTitle(config.getDetailsAskTheExpertButtonText());
                    DrawableUtil.setMenuItemColor(askTheExpertItem, PorterDuff.Mode.SRC_IN);
                    askTheExpertItem.setVisible(true);
                }
            }
        }

        // Checked after the config branch, so a missing start or end time hides the calendar item
        // even when add-to-calendar is enabled.
        if (agendaItem.getStartTime() == null || agendaItem.getEndTime() == null) {
            calItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to this screen records the view again, just as onCreate does.
        trackViewGA();
    }

    /**
     * Records a view using the module's analytics title, that title with the details suffix, and
     * the entry's title.
     */
    private void trackViewGA() {
        ConfigModuleWrapper configModWrapper = new ConfigModuleWrapper(featureName);

        GA.trackView(configModWrapper.getTitleAnalytics(),
                configModWrapper.getTitleAnalytics() + MLFGaIntStrings.DetailsSuffix, JsonUtils.getString(item, config.getDetailsTitleField()));
    }

    /**
     * Concatenates, with no separator, the values of the fields listed in the module's
     * "DetailsTextFields"; for "Abstract,Body", the result is the abstract followed directly by
     * the body.
     */
    private String processDetailText(String featureName, JsonObject item) {
        String detailTextFields = PEConfigReader.getModuleByString(featureName).getString("DetailsTextFields");
        String[] fields = detailTextFields.split(",");
        // split drops trailing empty strings, so "," or ",," yield zero fields and an empty
        // result, while "" yields one empty field name.
        if (0 == fields.length) {
            return "";
        } else if (1 == fields.length) {
            // With a single field, a missing key gives "", and a present key gives its value with
            // "" as the fallback.
            if (!item.has(fields[0])) {
                return "";
            }
            return JsonUtils.getString(item, fields[0], "");
        } else if (fields.length > 1) {
            // The first field is read without a has check, and a null value becomes "" so that
            // later values can be appended.
            String detailText = JsonUtils.getString(item, fields[0]);

            if (detailText == null) {
                detailText = "";
            }

            for (int i = 1, max = fields.length; i < max; i++) {
                // Later fields are appended only when the key exists and its value is not null;
                // missing fields are skipped silently.
                if (fields[i] != null && item.has(fields[i]) && JsonUtils.getString(item, fields[i]) != null) {
                    detailText += JsonUtils.getString(item, fields[i]);
                }
            }
            return detailText;
        } else {
            return "";
        }
    }
}
