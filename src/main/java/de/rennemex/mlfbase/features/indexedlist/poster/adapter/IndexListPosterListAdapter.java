/*
 * Shows a cached JSON array of poster entries as list rows, labelled by the field that the feature
 * module's "Name" setting points to. Rows are grouped under a letter header, which is shown only
 * when the upper-cased first character differs from the previous row's. The array is loaded once
 * in the constructor and is then shared by getView, the click listeners and getPositionForSection.
 * Tapping a row starts IndexListPosterDetailActivity with that entry's ArticleGuid and the feature
 * name, and fast-scroll jumps go to RenderUtils using the same "Name" key.
 */
package de.rennemex.mlfbase.features.indexedlist.poster.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonArray;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.indexedlist.poster.IndexListPosterDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.RenderUtils;

public class IndexListPosterListAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Keeps the row's label and section header so a recycled row does not need findViewById again.
     */
    public static class ViewHolder {
        public TextView textView;
        public LinearLayout header;
    }

    /**
     * Refers to the arrow of the row inflated most recently; each arrow is tinted once when its
     * row is inflated, and recycled rows keep that tint.
     */
    private ImageView arrowImage;
    JsonArray items;
    String featureName;

    /**
     * Can propagate NoDataException from the cache lookup, so whoever creates the adapter must
     * handle a feature that has no cached data yet.
     */
    public IndexListPosterListAdapter(String featureName) throws NoDataException {
        this.featureName = featureName;
        items = CacheUtil.getFeature(Feature.IndexedList_Poster, featureName);
    }

    @Override
    public int getCount() {
        // The row count comes straight from the cached array, so items has to be set before the
        // list asks for a count.
        return items.size();
    }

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
        ViewHolder holder = null;
        // New rows are inflated and get a holder stored as their tag; recycled rows read that
        // holder back from the tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_indexlistposter_rowlayout, parent, false);
            holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.mainText);
            holder.header = convertView.findViewById(R.id.section);
            convertView.setTag(holder);
            arrowImage = convertView.findViewById(R.id.image1);
            // MULTIPLY mode tints the arrow image with the app-wide ListItemAccessoryColor.
            arrowImage.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        // Text colours are applied on every bind, so recycled rows get them too.
        DrawableUtil.processTableItemsTextColor(convertView);

        // The JSON key is itself configurable: the module's "Name" value names the field to read,
        // and "" is the fallback.
        String itemName = JsonUtils.getString(items, position, PEConfigReader.getModuleByString(featureName).getString("Name"), "");
        if (itemName != null && !itemName.equals("")) {
            holder.textView.setText(itemName);
        } else {
            holder.textView.setText("");
        }

        // The section key is the upper-cased first character, e.g. "apple" and "Avocado" both fall
        // under 'A'; empty names share a section of their own.
        char section = itemName.isEmpty() ? 0 : itemName.toUpperCase().charAt(0);

        // The first row always shows its header because there is no earlier row to compare with.
        if(position == 0) {
            RenderUtils.setSection(holder.header, itemName);
            holder.header.setVisibility(View.VISIBLE);
        } else {
            // The header depends only on the previous entry. For example, "Cherry" after "Banana"
            // shows a 'C' header, while "Cherry" after "Coconut" hides it, so each letter gets one
            // header only when the array is ordered by that field.
            String lastString = JsonUtils.getString(items, position - 1, PEConfigReader.getModuleByString(featureName).getString("Name"), "");
            char lastSection = lastString.isEmpty() ? 0 : lastString.toUpperCase().charAt(0);

            if(section != lastSection) {
                RenderUtils.setSection(holder.header, itemName);
                holder.header.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the hidden header takes up no space in the row.
                holder.header.setVisibility(View.GONE);
            }
        }


        // A new listener is set on every bind, so a recycled view opens the entry it currently
        // shows and not the one it showed before.
        convertView.setOnClickListener(getOnclickListener(position));
        return convertView;
    }

    private View.OnClickListener getOnclickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchPoster;
                launchPoster = new Intent(App.getInstance(),
                        IndexListPosterDetailActivity.class);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an Activity.
                launchPoster.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The GUID is read from items at click time, using the position captured when the
                // row was bound.
                launchPoster.putExtra("ARTICLEGUID", items.get(position).getAsJsonObject().get("ArticleGuid").getAsString());
                launchPoster.putExtra("CALLER_FEATURENAME", featureName);
                App.getInstance().startActivity(
                        launchPoster);
            }
        };
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // The section jump is worked out by RenderUtils from the same array and the same "Name"
        // key that getView uses.
        return RenderUtils.getPositionForSection(items, featureName, sectionIndex, "Name");
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
