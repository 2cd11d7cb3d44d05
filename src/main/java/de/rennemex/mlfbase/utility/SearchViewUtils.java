package de.rennemex.mlfbase.utility;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;

public class SearchViewUtils {

    /**
     * Shows the search bar expanded and hands its query changes to the activity when it listens
     * for them.
     */
    public static void initSearch(Activity activity, LinearLayout container, SearchView searchView) {
        container.setVisibility(View.VISIBLE);
        searchView.setIconifiedByDefault(false);
        if (activity instanceof SearchView.OnQueryTextListener)
            searchView.setOnQueryTextListener((SearchView.OnQueryTextListener) activity);
    }
}
