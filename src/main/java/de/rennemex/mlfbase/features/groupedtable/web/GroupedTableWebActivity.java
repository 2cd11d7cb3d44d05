package de.rennemex.mlfbase.features.groupedtable.web;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.list_features.ListActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * List of the cached GroupedTable_Web items; a row opens its URL in WebAppActivity.
 */
public class GroupedTableWebActivity extends ListActivity {

    public GroupedTableWebActivity() {
        super(Feature.GroupedTable_Web);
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
