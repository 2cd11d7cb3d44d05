/*
 * Turns the cached items of one feature into list rows and routes taps to a detail activity class
 * chosen by the caller. The constructor loads the array once through CacheUtil.getFeature and lets
 * its NoDataException through. getView inflates a row on first use and tints its accessory image
 * with the App module's ListItemAccessoryColor, then on every bind resets text colors, the
 * ItemTextField text and the click listener. BasicDetailActivity reads the "CALLER_FEATURENAME"
 * and "ARTICLEGUID" extras written in onClick.
 */
package de.rennemex.mlfbase.features.generic.adapters;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Lists the cached items of one feature in their cached order, one ItemTextField text per row. A
 * tap opens the detail screen with "CALLER_FEATURENAME", "SELECTEDINDEX" (the index in the cached
 * array) and "ARTICLEGUID".
 */
public class BasicListAdapter extends BaseAdapter {
    private final String featureName;
    private final JsonArray items;
    /**
     * The activity class started on tap; any subclass passes its own detail screen here.
     */
    private final Class detailActivity;

    public BasicListAdapter(Feature featureType, String featureName, Class detailActivity) throws NoDataException {
        this.featureName = featureName;
        this.detailActivity = detailActivity;
        this.items = CacheUtil.getFeature(featureType, featureName);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null; rows are addressed by position, and the click listener reads the cached
        // array directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_groupedtabledetails_rowlayout, parent, false);
            ((ImageView) convertView.findViewById(R.id.image1)).setColorFilter(
                    PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
        }
        // Text colors are reapplied on every bind, unlike the tint, so recycled rows pick them up
        // each time.
        DrawableUtil.processTableItemsTextColor(convertView);
        // The config lookup runs on each bind, so a missing ItemTextField value shows "" instead
        // of failing.
        String textField = PEConfigReader.getModuleByString(featureName).getString("ItemTextField");
        ((TextView) convertView.findViewById(R.id.mainText)).setText(JsonUtils.getString(items, position, textField, ""));

        // Replaced on every bind, so a recycled row opens its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(App.getInstance(), detailActivity);
                // Started from the application context, so a new task is required.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("CALLER_FEATURENAME", featureName);
                // "SELECTEDINDEX" is the index in the cached array, which matches the row position
                // because rows follow cached order one to one.
                i.putExtra("SELECTEDINDEX", position);
                i.putExtra("ARTICLEGUID", JsonUtils.getArticleGuid(items, position));
                App.getInstance().startActivity(i);
            }
        });
        return convertView;
    }
}
