/*
 * Turns a feature's cached JSON array into Android list rows, with an optional second text line,
 * thumbnail, first-letter section headers, text filtering and tap handling. The constructor reads
 * the module config by feature name and loads the items from CacheUtil, sorting them by the text
 * field when grouping is on; getView then binds each row from the current items. The filter swaps
 * items for a matching subset or back to origData, the unfiltered array, and reinit also restores
 * it. Taps on GroupedTable_Web rows open a web view, and other rows open the detail activity that
 * AppRouter returns.
 */
package de.rennemex.mlfbase.features.generic.list_features.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.webapp.WebAppActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AppRouter;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.LoadImageUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.RenderUtils;
import de.rennemex.mlfbase.utility.config.AppConfig;

import java.util.List;

public class ListActivityAdapter extends BaseAdapter implements
        SectionIndexer, Filterable {
    protected String featureName;
    protected Class detailsActivity;
    protected List<String> searchFields;
    protected JsonArray items;
    /**
     * Holds the accessory arrow of the most recently inflated row only; it is tinted once, when
     * that row is created.
     */
    protected ImageView arrowImage;
    /**
     * The unfiltered array, kept so that an empty filter constraint and reinit can restore it; it
     * starts as the same array as items.
     */
    protected JsonArray origData;
    /**
     * The JSON field that holds each row's main text, read from the config under the key in
     * configItemTextField.
     */
    private String itemTextFieldName;
    protected Feature featureType;
    /**
     * Holds a config key name, "ListTextField" or "ItemTextField", rather than a field value;
     * getPositionForSection passes this key on.
     */
    private String configItemTextField;
    private Drawable thumbnailFallback;
    private LoadImageUtil loadImageUtil;
    boolean isListImageEnabled;
    private int listItemAccessoryColor;

    /**
     * Looks the module up again on every call, and getView calls it several times per row.
     */
    private ConfigModule getModule() {
        return PEConfigReader.getModuleByString(featureName);
    }

    public ListActivityAdapter(Feature featureType, String featureName) throws NoDataException {
        this.featureType = featureType;
        this.featureName = featureName;

        searchFields = getModule().getStringList("ListSearchFields");


        // ListTextField wins over ItemTextField whenever the module defines it.
        if (getModule().hasKey("ListTextField"))
            configItemTextField = "ListTextField";
        else
            configItemTextField = "ItemTextField";

        itemTextFieldName = getModule().getString(configItemTextField);
        // Grouping needs the items ordered by text, because getView decides on headers by
        // comparing each row with the row before it.
        if (getModule().getBoolOrDefault("ListIndexAndGroupingEnabled", false)) {
            items = CacheUtil.getFeature(featureType, featureName);
            items = JsonUtils.sort(items, itemTextFieldName);
            origData = items;
        } else {
            items = CacheUtil.getFeature(featureType, featureName);
            origData = items;
        }

        loadImageUtil = new LoadImageUtil();
        thumbnailFallback = DrawableUtil.getDrawable(R.drawable.blank);
        isListImageEnabled = getModule().getBoolOrDefault("ListImageEnabled");

        listItemAccessoryColor = new AppConfig().getListItemAccessoryColor();

    }

    @Override
    public int getCount() {
        // A null items array counts as an empty list.
        return items == null ? 0 : items.size();
    }

    /**
     * Rows are read straight from items by position, so getItem and getItemId return no real data.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // New rows are inflated and their child views cached in a ViewHolder tag, while recycled
        // rows reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(App.getInstance());
            convertView = inflater.inflate(R.layout.activity_list_rowlayout, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.thumbnail = convertView.findViewById(R.id.thumbnail);
            viewHolder.textView = convertView.findViewById(R.id.mainText);
            viewHolder.textView2 = convertView.findViewById(R.id.subText);
            viewHolder.image2 = convertView.findViewById(R.id.image2);
            viewHolder.header = convertView.findViewById(R.id.section);
            convertView.setTag(viewHolder);

            arrowImage = convertView.findViewById(R.id.image1);
            // The tint is applied only at inflation, and recycled rows keep it.
            arrowImage.setColorFilter(listItemAccessoryColor, PorterDuff.Mode.MULTIPLY);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DrawableUtil.processTableItemsTextColor(convertView);

        // The position indexes the current items, so after filtering it refers to the filtered
        // array.
        JsonObject item = items.get(position).getAsJsonObject();

        String itemText = JsonUtils.getString(item, itemTextFieldName, "");
        viewHolder.textView.setText(itemText);
        if (getModule().getBoolOrDefault("ListText2Enabled")) {
            String text2 = JsonUtils.getString(item.getAsJsonObject(),
                    getModule().getString("ListText2Field"), "");
            viewHolder.textView2.setText(text2);
        } else {
            // With the second line off, the main text is centred vertically and the subtext is
            // removed from layout.
            viewHolder.textView.setGravity(Gravity.CENTER_VERTICAL);
            viewHolder.textView2.setVisibility(View.GONE);
        }

        // A header is shown when the uppercased first letter differs from the previous row's. For
        // example, "Apfel", "apple", "Birne" get headers at rows 0 and 2. Empty texts share one
        // section of their own.
        if (getModule().getBoolOrDefault("ListIndexAndGroupingEnabled", false)) {
            char firstLetter = itemText.isEmpty() ? 0 : itemText.toUpperCase().charAt(0);

            // The first row always starts a section.
            if (position == 0) {
                RenderUtils.setSection(viewHolder.header, itemText);
                viewHolder.header.setVisibility(View.VISIBLE);
            } else {
                // The previous row is also read from the current items, so after filtering the
                // headers follow the filtered order.
                String prevContent = JsonUtils.getString(items.get(position - 1), itemTextFieldName, "");

                if (firstLetter != (prevContent.isEmpty() ? 0 : prevContent.toUpperCase().charAt(0))) {
                    RenderUtils.setSection(viewHolder.header, itemText);
                    viewHolder.header.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.header.setVisibility(View.GONE);
                }
            }
        } else
            viewHolder.header.setVisibility(View.GONE);

        // The second image is hidden on every row.
        viewHolder.image2.setVisibility(View.GONE);

        if (isListImageEnabled) {
            String imageUrl = PEImageUrlGenerator.getListItemImageUrl(featureType, featureName, item);
            // The fallback drawable is passed along with the URL for rows whose image cannot be
            // shown.
            loadImageUtil.loadImage(imageUrl, viewHolder.thumbnail, thumbnailFallback);
        } else {
            viewHolder.thumbnail.setVisibility(View.GONE);
        }

        // A fresh listener is attached on every bind, so a recycled view always carries its
        // current position.
        convertView.setOnClickListener(getOnclickListener(position));
        return convertView;
    }

    private View.OnClickListener getOnclickListener(final int position) {
      return new View.OnClickListener() {

           @Override
           public void onClick(View view) {

                // Web rows open the URL stored under the module's UrlField, and an empty or missing
                // URL does nothing. Other features route through AppRouter by article number, and a
                // null activity does nothing.
                if(featureType == Feature.GroupedTable_Web){
                    // The row is looked up in items when the tap happens, by the position captured
                    // at bind time.
                    JsonObject clickedObj =  items.get(position).getAsJsonObject();
                    String urlField   = PEConfigReader.getModuleByString(featureName).getString("UrlField");
                    String url        = JsonUtils.getString(clickedObj, urlField);
                    if(!TextUtils.isEmpty(url)){
                        Intent intent = new Intent(App.getInstance(), WebAppActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("CALLER_FEATURENAME", featureName);
                        intent.putExtra("URL", url);
                        // The web view's title is the row's main text, or empty if the row has
                        // none.
                        intent.putExtra("TITLE", JsonUtils.getString(items, position, itemTextFieldName, ""));
                        App.getInstance().startActivity(intent);
                    }
                } else {
                    Activity detailActivity = AppRouter.getDetailActivity(featureType, featureName,
                            JsonUtils.getArticleNumber(items, position));

                    if (detailActivity != null) {
                        Intent intent = new Intent(App.getInstance(), detailActivity.getClass());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Rows on this path must contain an ArticleGuid field, which is read as a
                        // string.
                        intent.putExtra("ARTICLEGUID", items.get(position).getAsJsonObject().get("ArticleGuid").getAsString());
                        intent.putExtra("CALLER_FEATURENAME", featureName);
                        App.getInstance().startActivity(intent);
                    }
                }
           }
        };
    }
    /**
     * Every position is reported as section 0, and getSections returns null, so only jumping to a
     * section by index is supported.
     */
    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Section lookup is delegated with the config key name, not the resolved field name.
        return RenderUtils.getPositionForSection(items, featureName, sectionIndex, configItemTextField);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    public static class ViewHolder {
        public TextView textView;
        public TextView textView2;
        public LinearLayout header;
        public ImageView thumbnail;
        public ImageView image2;
    }

    @Override
    public Filter getFilter() {

        // A new Filter is created on each call. Results replace items on the UI side, and
        // notifyDataSetChanged redraws the list.
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                items = (JsonArray) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Both the constraint and the field values are lowercased, so matching is a
                // case-insensitive substring test: "app" matches "Apple".
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                if (constraint.toString().length() > 0) {
                    JsonArray filtObj = new JsonArray();
                    // The search runs over the array currently shown, so each non-empty constraint
                    // narrows the previous result; only an empty constraint returns origData.
                    for (JsonElement element : items) {

                        for (String searchField : searchFields) {

                            JsonElement fieldValue = null;
                            // Items without a search field are skipped for that field.
                            if (element.getAsJsonObject().has(searchField))
                                fieldValue = element.getAsJsonObject().get(searchField);

                            if (fieldValue != null && fieldValue.getAsString().toLowerCase().contains(constraint)) {
                                filtObj.add(element);
                                // Stops at the first matching field, so an element is added once
                                // even if several fields match.
                                break;
                            }
                        }
                    }

                    result.values = filtObj;
                    result.count = filtObj.size();

                } else {
                    // An empty constraint restores the full, unfiltered array.
                    result.values = origData;
                    result.count = origData.size();
                }

                return result;
            }
        };

        return filter;
    }

    /**
     * Resets items without calling notifyDataSetChanged, so the list shows the change only when it
     * is next refreshed.
     */
    public void reinit() {
        items = origData;
    }

}
