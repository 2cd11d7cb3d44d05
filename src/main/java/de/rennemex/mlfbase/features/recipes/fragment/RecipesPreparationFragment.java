/*
 * Looks up one cached item by feature type and the ARTICLEGUID argument. It then fills the layout
 * from that item, using field names taken from the module's config: the image, the title and the
 * preparation text. getFeatureType and getItem are the hooks that subclasses reuse or override, so
 * the same lookup serves other tabs. Both onCreateView and getItem read the "featureName" and
 * "ARTICLEGUID" arguments, so these must be set before the view is created.
 */
package de.rennemex.mlfbase.features.recipes.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;

/**
 * Preparation tab of a recipe: picture, name and the PreparationFields values as HTML. Reads the
 * arguments "featureName" and "ARTICLEGUID".
 */
public class RecipesPreparationFragment extends Fragment {

    /** The cache the recipe item is looked up in. */
    protected Feature getFeatureType() {
        return Feature.Recipes;
    }

    /**
     * The item with the ARTICLEGUID argument in this feature's cache; an empty object when it is
     * not cached.
     */
    protected JsonObject getItem() {
        // A null array means nothing is cached for this feature and module, so the item search is
        // skipped.
        JsonArray items = CacheUtil.getFeatureOrNull(getFeatureType(), getArguments().getString("featureName"));
        return items == null ? new JsonObject() : JsonUtils.findItemByArticleGuid(items, getArguments().getString("ARTICLEGUID"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipe_preparation, container, false);
        String featureName = getArguments().getString("featureName");
        ConfigModule module = PEConfigReader.getModuleByString(featureName);
        JsonObject item = getItem();

        ImageView image = view.findViewById(R.id.recipeImage);
        String imageUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(getFeatureType(), featureName, item, getArguments().getString("ARTICLEGUID"));
        // An empty URL hides the image view rather than loading nothing into it.
        if (TextUtils.isEmpty(imageUrl)) {
            image.setVisibility(View.GONE);
        } else {
            PEImageLoader.getInstance().displayImage(imageUrl, image);
        }

        // Uses the field named by the config's "Name" entry, with the value of the "ItemTextField"
        // field as its default and an empty string as the last default.
        String title = JsonUtils.getString(item, module.getString("Name"), JsonUtils.getString(item, module.getString("ItemTextField"), ""));
        ((TextView) view.findViewById(R.id.recipeTitle)).setText(title);

        StringBuilder preparation = new StringBuilder();
        // Field names are trimmed before lookup, and empty values are skipped. For example, values
        // "x", "" and "y" become "x<br/>y", with no separator at either end.
        for (String field : module.getStringListOrNew("PreparationFields")) {
            String value = JsonUtils.getString(item, field.trim());
            if (!TextUtils.isEmpty(value)) {
                if (preparation.length() > 0) {
                    preparation.append("<br/>");
                }
                preparation.append(value);
            }
        }
        ((TextView) view.findViewById(R.id.recipePreparation)).setText(HtmlUtil.fromHtml(preparation.toString()));
        return view;
    }
}
