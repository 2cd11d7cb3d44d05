package de.rennemex.mlfbase.features.filteredlist_article;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.list_features.ListActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * List of the cached FilteredList_Article items.
 */
public class FilteredListArticleActivity extends ListActivity {

    public FilteredListArticleActivity() {
        super(Feature.FilteredList_Article);
    }

    /**
     * Otto only looks at the registered class itself, so the inherited handler is subscribed here.
     */
    @Subscribe
    @Override
    public void dataLoaded(ModuleDataLoadEvent event) {
        super.dataLoaded(event);
    }
}
