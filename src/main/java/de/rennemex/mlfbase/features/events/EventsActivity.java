package de.rennemex.mlfbase.features.events;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.list_features.ListActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * List of the cached events; a row opens EventsDetailActivity through AppRouter.
 */
public class EventsActivity extends ListActivity {

    public EventsActivity() {
        super(Feature.Events);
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
