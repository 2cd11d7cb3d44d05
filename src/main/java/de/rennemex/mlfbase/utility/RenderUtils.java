package de.rennemex.mlfbase.utility;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;

/**
 * Letter headers and A-Z index lookups for alphabetical lists.
 */
public class RenderUtils {

    /**
     * The index letters, shared with the list sidebar: index 0 ('#') stands for every text that does
     * not start with A-Z.
     */
    public static final String SECTIONS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Shows the upper-cased first letter of text in the header's first TextView child, adding one
     * when the header has none. Visibility is left to the caller.
     */
    public static void setSection(LinearLayout header, String text) {
        TextView label = null;
        for (int i = 0; i < header.getChildCount() && label == null; i++) {
            if (header.getChildAt(i) instanceof TextView)
                label = (TextView) header.getChildAt(i);
        }
        if (label == null) {
            label = new TextView(header.getContext());
            header.addView(label);
        }
        label.setText(text == null || text.isEmpty() ? "" : text.substring(0, 1).toUpperCase());
    }

    /**
     * Index of the first item whose text, the field named by the module's configKeyOfTextField,
     * starts with the section's letter (case-insensitive), or -1 when none does.
     */
    public static int getPositionForSection(JsonArray items, String featureName, int section, String configKeyOfTextField) {
        if (items == null || section < 0 || section >= SECTIONS.length())
            return -1;
        String field = PEConfigReader.getModuleByString(featureName).getString(configKeyOfTextField);
        for (int i = 0; i < items.size(); i++) {
            String text = JsonUtils.getString(items.get(i), field, "");
            if (getSectionIndex(text) == section)
                return i;
        }
        return -1;
    }

    private static int getSectionIndex(String text) {
        if (text.isEmpty())
            return 0;
        int index = SECTIONS.indexOf(Character.toUpperCase(text.charAt(0)));
        return index < 0 ? 0 : index;
    }
}
