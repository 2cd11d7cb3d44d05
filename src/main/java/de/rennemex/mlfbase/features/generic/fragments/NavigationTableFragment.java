/*
 * List fragment that shows the entries for one sub-menu item through NavigationTableAdapter. The
 * list dividers take their colour and height from the app module's config. getInstance stores the
 * sub-menu item in the arguments, onCreate reads it back to build the adapter, and onViewCreated
 * styles the dividers once the list view exists.
 */
package de.rennemex.mlfbase.features.generic.fragments;

import android.app.ListFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import de.rennemex.mlfbase.features.generic.adapters.NavigationTableAdapter;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

public class NavigationTableFragment extends ListFragment {

    private static final String ARG_SUB_MENU_ITEM = "subMenuItem";

    // Factory method
    public static NavigationTableFragment getInstance(String subMenuItem) {
        NavigationTableFragment instance = new NavigationTableFragment();

        // The argument is kept in the fragment's own arguments, so each instance, also one that
        // the system recreates, lists its own sub-menu item.
        Bundle args = new Bundle();
        args.putString(ARG_SUB_MENU_ITEM, subMenuItem);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set a color
        getListView().setDivider(new ColorDrawable(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemSeperatorColor")));
        // setDividerHeight takes pixels, so the configured value is used as a pixel count.
        getListView().setDividerHeight(PEConfigReader.getModule(Feature.App).getInt("ListItemSeperatorHeight"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is null for an instance not made by getInstance, so this step relies on the
        // factory.
        setListAdapter(new NavigationTableAdapter(getArguments().getString(ARG_SUB_MENU_ITEM)));
    }

    /**
     * Callback a hosting component can implement to receive an id string.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }
}
