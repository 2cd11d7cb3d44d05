/*
 * Binds the tiles of one dashboard page to their first-level features. getView maps the local
 * position to a global feature index, resolves the icon with a fallback to the default icon, sets
 * both texts in the feature's colour, shows an unread badge for a chat feature and routes taps
 * through AccessControlHelper. iconNames must hold this page's icon names in feature order,
 * because its size sets getCount and its positions select the features.
 */
package de.rennemex.mlfbase.features.dashboard.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.access.AccessControlHelper;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.ChatMessage;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.config.DashboardConfig;

import java.util.List;

/**
 * The tiles of one dashboard page. Tile i shows the feature at position pageIndex * 6 + i of
 * PEConfigReader.firstLevelModulesWithDashboardIcons, with the drawable named iconNames.get(i)
 * (or the dashboard's default icon) and the feature's DashboardText1/2. A chat tile carries the
 * number of unread cached messages. A tap opens the feature through the access check.
 */
public class DashboardPageImagesAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> iconNames;
    private final int pageIndex;

    public DashboardPageImagesAdapter(Context context, List<String> iconNames, int pageIndex) {
        this.context = context;
        this.iconNames = iconNames;
        this.pageIndex = pageIndex;
    }

    @Override
    public int getCount() {
        return iconNames.size();
    }

    @Override
    public Object getItem(int position) {
        return iconNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_dashboard_tile, parent, false);
        }

        // Global index from page and position, e.g. pageIndex 1 and position 2 with a page size of
        // 6 give feature 8.
        final String featureName = PEConfigReader.firstLevelModulesWithDashboardIcons.get(pageIndex * DashboardConfig.DASHBOARD_MAX_ITEMS + position);

        int iconId = DrawableUtil.getDrawableIntByName(iconNames.get(position));
        // An id of 0 is treated as no drawable with that name, and the default icon name is tried
        // instead.
        if (iconId == 0) {
            iconId = DrawableUtil.getDrawableIntByName(DashboardConfig.getDashboardDefaultIcon());
        }
        ImageView icon = convertView.findViewById(R.id.dashboard_tile_icon);
        icon.setImageResource(iconId);

        int textColor = DashboardConfig.getDashboardTextColor(featureName);
        TextView text1 = convertView.findViewById(R.id.dashboard_tile_text1);
        text1.setText(DashboardConfig.getDashboardText1(featureName));
        text1.setTextColor(textColor);
        TextView text2 = convertView.findViewById(R.id.dashboard_tile_text2);
        text2.setText(DashboardConfig.getDashboardText2(featureName));
        text2.setTextColor(textColor);

        TextView badge = convertView.findViewById(R.id.dashboard_tile_badge);
        // Only a Chat feature tile counts, and it counts unread cached messages across every
        // partner.
        int unread = PEConfigReader.getFeature(featureName) == Feature.Chat ? countUnreadMessages() : 0;
        if (unread > 0) {
            badge.setText(String.valueOf(unread));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

        // The listener is set on each bind so a recycled tile opens its current feature, not the
        // one it showed before.
        convertView.setOnClickListener(v -> new AccessControlHelper().startActivityWithCheckedAccess(context, featureName));

        return convertView;
    }

    private int countUnreadMessages() {
        int unread = 0;
        // Each bind of a chat tile scans the whole message cache.
        for (ChatMessage message : new ChatUtil().getCachedMessages()) {
            if (message.isUnread()) {
                unread++;
            }
        }
        return unread;
    }
}
