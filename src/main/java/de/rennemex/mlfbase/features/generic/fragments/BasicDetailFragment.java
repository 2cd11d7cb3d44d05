/*
 * Shows one item from a feature's cached data as a detail screen: a title, a linkified HTML
 * description, an optional image with caption, and optional sponsor text and icon. newInstance
 * looks the item up by article number in the cached feature array and throws NoDataException when
 * there is none. When the system recreates the fragment without the factory, onCreate repeats the
 * lookup from the saved arguments. onCreateView reads the module configuration for the field names
 * of the title, description and caption, then fills the layout, with processDetailText joining the
 * description fields.
 */
package de.rennemex.mlfbase.features.generic.fragments;

import android.app.Fragment;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Also acts as a gesture listener, but recognition does anything only when gestureLib is non-null.
 */
public class BasicDetailFragment extends Fragment implements GestureOverlayView.OnGesturePerformedListener {
    private Feature feature;
    protected String featureName;
    private GestureLibrary gestureLib;

    /**
     * The JSON object of the shown article, set by newInstance or by onCreate and read throughout
     * onCreateView, which needs it non-null.
     */
    private JsonObject item;

    /**
     * Looks the item up at once, so a caller learns of a missing article before the fragment is
     * ever shown.
     */
    public static BasicDetailFragment newInstance(String featureName, Feature feature, String articleNumber) throws NoDataException {
        BasicDetailFragment f = new BasicDetailFragment();

        f.feature = feature;
        f.featureName = featureName;

        // Kept in the arguments too, so a fragment that the system recreates finds its item again.
        Bundle args = new Bundle();
        args.putString("CALLER_FEATURENAME", featureName);
        args.putSerializable("FEATURE", feature);
        args.putString("ARTICLENUMBER", articleNumber);
        f.setArguments(args);

        JsonArray features = CacheUtil.getFeature(feature, featureName);

        try {
            f.item = JsonUtils.findItemByArticleNumber(features, articleNumber);

            // A null result goes through the same catch, so the caller gets one exception type for
            // both "not found" and a failed lookup.
            if (f.item == null) throw new Exception();
        }
        catch (Exception e) {
            throw new NoDataException();
        }

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are plain instance fields, so a recreated fragment starts with item null, and the
        // arguments stored by newInstance are the only way back to its item.
        if (item == null && getArguments() != null) {
            featureName = getArguments().getString("CALLER_FEATURENAME");
            feature = (Feature) getArguments().getSerializable("FEATURE");
            item = JsonUtils.findItemByArticleNumber(CacheUtil.getFeatureOrNull(feature, featureName), getArguments().getString("ARTICLENUMBER"));
        }
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // No gesture library is loaded, so there is nothing to recognize.
        if (gestureLib == null) return;
        ArrayList<Prediction> predictions = gestureLib.recognize(gesture);

        // Each prediction scoring above 1.0 shows its own toast, so one gesture can produce
        // several toasts or none.
        for (Prediction prediction : predictions) {
            // We want at least some confidence in the result
            if (prediction.score > 1.0) {
                Toast.makeText(getActivity(), prediction.name, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_basic_detail, container, false);

        final TextView titleText = rootView.findViewById(R.id.textMaintitle);
        final ImageView mainImageView = rootView.findViewById(R.id.imageView);
        final TextView detailView = rootView.findViewById(R.id.textView);
        final TextView textimagetitle = rootView.findViewById(R.id.textImageTitle);
        TextView sponsorTextView = rootView.findViewById(R.id.sponsorText);
        ImageView sponsorIconView = rootView.findViewById(R.id.imageSponsorIcon);

        // The module config names the item field that holds the title, so one layout serves every
        // feature; with DetailsTitleField "Name", item.get("Name") supplies the title.
        String titleFieldName = PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField");

        String detailTitle = item.get(titleFieldName).getAsString();
        titleText.setText(detailTitle);

        String detailDescription = processDetailText(featureName, item);
        // The description view is filled only for a non-null, non-empty text; otherwise it keeps
        // whatever the layout gives it.
        if (processDetailText(featureName, item) != null && !processDetailText(featureName, item).isEmpty()) {
            // LinkMovementMethod makes the link spans in the text react to taps.
            detailView.setMovementMethod(LinkMovementMethod.getInstance());
            detailView.setText(HtmlUtil.fromHtml(detailDescription));
            Pattern pattern =
                    Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
            String scheme = "http://";
            // Linkify turns each match of the anchor pattern in the shown text into a link,
            // prefixing the scheme to matched text that lacks it.
            Linkify.addLinks(detailView, pattern, scheme);
        }

        //Load image
        String aktItemImageUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(feature, featureName, item, item.get("ArticleGuid").getAsString());
        // An empty URL means the item has no image, so only the image view is hidden and the
        // caption view stays.
        if (!aktItemImageUrl.equals("")) {
            // The image loads asynchronously, so the caption and the failure handling happen
            // later, in these callbacks.
            PEImageLoader.getInstance().displayImage(aktItemImageUrl, mainImageView, new ImageLoadingListener() {

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The caption comes from the item field named by DetailsImageText and is set
                    // only after the image has loaded and that field is present and non-empty.
                    if (item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")) != null && !item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")).getAsString().isEmpty())
                        textimagetitle.setText(item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")).getAsString());
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure both the image and its caption are hidden, so no empty frame is
                    // left.
                    mainImageView.setVisibility(View.GONE);
                    textimagetitle.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

            });
        } else {
            mainImageView.setVisibility(View.GONE);
        }

        // Sponsor text and icon come from the module config, not from the item, and each view is
        // hidden when its value is empty.
        if (!PEConfigReader.getModuleByString(featureName).getString("SponsorText").isEmpty()) {
            sponsorTextView.setText(PEConfigReader.getModuleByString(featureName).getString("SponsorText"));
        } else {
            sponsorTextView.setVisibility(View.GONE);
        }

        if (!PEConfigReader.getModuleByString(featureName).getString("SponsorIcon").isEmpty()) {
            ImageLoader.getInstance().displayImage("drawable://" + getResources().getIdentifier(PEConfigReader.getModuleByString(featureName).getString("SponsorIcon").replace(".png", ""), "drawable", getActivity().getPackageName()), sponsorIconView);
        } else {
            sponsorIconView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Joins the item values of the comma-separated "DetailsTextFields" list with no separator. For
     * fields "Intro,Body" with values "A" and "B" the result is "AB". A missing or null first
     * field starts the result at "" and missing or null later fields are skipped.
     */
    private String processDetailText(String featureName, JsonObject item) {
        String[] detailsTextFields = PEConfigReader.getModuleByString(featureName).
                getString("DetailsTextFields").split(",");

        // split drops trailing empty strings, so a value made only of commas yields zero entries
        // and an empty description.
        if (detailsTextFields.length == 0) return "";

        // A single field uses the default-taking getString, so a missing field gives "".
        if (detailsTextFields.length == 1)
            return JsonUtils.getString(item, detailsTextFields[0], "");

        if (detailsTextFields.length > 1) {
            String result = null;

            if (item.has(detailsTextFields[0])) {
                result = JsonUtils.getString(item, detailsTextFields[0]);
            }

            if (result == null) {
                result = "";
            }

            for (int i = 1; i < detailsTextFields.length; i++) {
                if (detailsTextFields[i] != null) {
                    // Both the key check and the non-null check must pass before a later field is
                    // appended.
                    if (item.has(detailsTextFields[i]) && JsonUtils.getString(item, detailsTextFields[i]) != null) {
                        result = result + JsonUtils.getString(item, detailsTextFields[i]);
                    }
                }
            }
            return result;
        }
        return "";
    }

}
