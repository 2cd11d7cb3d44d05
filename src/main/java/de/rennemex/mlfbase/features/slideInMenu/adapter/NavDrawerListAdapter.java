/*
 * Adapts the caller's list of NavDrawerItem to a list view, with positions as row ids and recycled
 * row views reused.
 */
package de.rennemex.mlfbase.features.slideInMenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rennemex.mlfbase.R;

import java.util.ArrayList;

/**
 * Rows of the slide-in menu; each shows the title of its NavDrawerItem.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        // The caller's list is stored, not copied, so later changes to it reach this adapter.
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id is not stable when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The root of the inflated layout must be a TextView,
        // because of the cast below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        }
        ((TextView) convertView).setText(navDrawerItems.get(position).getTitle());
        return convertView;
    }
}
