package de.rennemex.mlfbase.features.groupedtable.recipe;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.list_features.ListActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * List of the cached GroupedTable_Recipe items; a row opens GroupedTableRecipeDetailActivity
 * through AppRouter.
 */
public class GroupedTableRecipeActivity extends ListActivity {

    public GroupedTableRecipeActivity() {
        super(Feature.GroupedTable_Recipe);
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
