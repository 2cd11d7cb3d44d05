/*
 * Fills two kinds of agenda-detail rows, a speaker row and a document row, from data the caller
 * passes in, and makes each row open another screen when clicked. Each public method hides the row
 * and returns it unchanged when required input is missing. Otherwise it looks up child views by
 * fixed ids, tints them with the given color, sets the texts and attaches a click listener. The
 * intents are started from the application object rather than an activity, so each one carries
 * FLAG_ACTIVITY_NEW_TASK.
 */
package de.rennemex.mlfbase.features.agenda.bl;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.contacts.ContactsDetailActivity;
import de.rennemex.mlfbase.features.webapp.WebAppActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.LoadImageUtil;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.config.ContactsConfig;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class AgendaDetailUtils {
    /**
     * Binds a speaker row from a contact record; the ContactsConfig of featureName decides which
     * JSON keys hold the name and the company line, and a missing key yields an empty text. The
     * thumbnail URL is built from the same record, with the anonymous-chat drawable as placeholder
     * image. Returns the same view it was given, so callers can chain it.
     */
    public static View setSpeaker(String featureName, View view, JsonObject jsonObject, int color){
        if (TextUtils.isEmpty(featureName) || jsonObject == null){
            view.setVisibility(View.GONE);
            return view;
        }
        ContactsConfig config = new ContactsConfig(featureName);
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        TextView name = view.findViewById(R.id.mainText);
        TextView company = view.findViewById(R.id.subText);
        ImageView docIcon = view.findViewById(R.id.image1);
        name.setTextColor(color);
        company.setTextColor(color);
        docIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        String nameField = config.getItemTextField();
        String companyField = config.getListText2Field();
        String nameValue = JsonUtils.getString(jsonObject, nameField, "");
        String companyValue = JsonUtils.getString(jsonObject, companyField, "");
        name.setText(nameValue);
        company.setText(companyValue);
        Drawable emptyPicture = DrawableUtil.getDrawable(R.drawable.chat_anonym);
        String requestUrl = PEImageUrlGenerator.getListItemImageUrl(Feature.Contacts, featureName, jsonObject);
        LoadImageUtil loadImageUtil = new LoadImageUtil();
        loadImageUtil.loadImage(requestUrl, thumbnail, emptyPicture);

        // a click opens the contact's detail view
        final View.OnClickListener clickListener = getOnclickListener(featureName, jsonObject);
        view.setOnClickListener(clickListener);
        return view;
    }

    /**
     * The record is captured here, and its ArticleGuid is read only when the row is clicked. The
     * detail screen receives the guid and the calling feature name, while both after-login extras
     * are passed as empty strings.
     */
    private static View.OnClickListener getOnclickListener(final String featureName, final JsonObject jsonObject) {
        return (View v) -> {
            Intent detailsIntent = new Intent(App.getInstance(), ContactsDetailActivity.class);
            // Needed because the activity is started from the application context, which has no
            // task of its own.
            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detailsIntent.putExtra("ARTICLEGUID", jsonObject.getAsJsonObject().get("ArticleGuid").getAsString());
            detailsIntent.putExtra("CALLER_FEATURENAME", featureName);
            detailsIntent.putExtra("CALLER_FEATURENAME_AFTER_LOGIN", "");
            detailsIntent.putExtra("CALLER_ARTICLENUMBER_AFTER_LOGIN", "");
            App.getInstance().startActivity(detailsIntent);
        };
    }

    /**
     * Binds a document row; featureName, name and url must all be non-empty or the row is hidden.
     * A click first tracks a view under the feature's analytics title plus the agenda-document
     * suffix, then opens url in the web-app screen with name as its title.
     */
    public static View setDocument(String featureName, View view, int color, String name, String url){
        if (TextUtils.isEmpty(featureName) || TextUtils.isEmpty(name) || TextUtils.isEmpty(url)){
            view.setVisibility(View.GONE);
            return view;
        }
        ImageView thumbnail = null;

        // The suffix test runs on the lowercased url, so a url ending in .PDF also picks the PDF
        // icon. Exactly one of the two thumbnails stays visible, and that one is the one tinted
        // below.
        if(url.toLowerCase().endsWith("pdf")){
            thumbnail = view.findViewById(R.id.thumbnail_pdf);
            View thumbnailOthers = view.findViewById(R.id.thumbnail_others);
            thumbnailOthers.setVisibility(View.GONE);
        }else{
            thumbnail = view.findViewById(R.id.thumbnail_others);
            View thumbnailPdf = view.findViewById(R.id.thumbnail_pdf);
            thumbnailPdf.setVisibility(View.GONE);
        }
        TextView docName = view.findViewById(R.id.mainText);
        ImageView moreIcon = view.findViewById(R.id.image1);
        docName.setTextColor(color);
        // The one-argument setColorFilter uses SRC_ATOP and paints the whole icon in the color,
        // while the more icon uses MULTIPLY and keeps its shading.
        thumbnail.setColorFilter(color);
        moreIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        docName.setText(name);
        view.setOnClickListener((View v) -> {
            final ConfigModuleWrapper configModuleWrapper = new ConfigModuleWrapper(featureName);
            final String analyticsTag = configModuleWrapper.getTitleAnalytics() + MLFGaIntStrings.AgendaDocumentScreenSuffix;
            GA.trackView(configModuleWrapper.getTitleAnalytics(), analyticsTag,  name);
            Intent agendaDetailIntent = new Intent(App.getInstance(), WebAppActivity.class);
            agendaDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            agendaDetailIntent.putExtra("CALLER_FEATURENAME", featureName);
            agendaDetailIntent.putExtra("URL", url);
            agendaDetailIntent.putExtra("TITLE", name);
            App.getInstance().startActivity(agendaDetailIntent);
        });
        return view;
    }
}
