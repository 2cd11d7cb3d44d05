package de.rennemex.mlfbase.features.ask_the_expert;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.list_features.ListActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * Kiosk list of the experts of an AskTheExpertDashboard feature; a tap opens the expert's incoming
 * questions (AskTheExpertDashboardDetailActivity) through the router.
 */
public class AskTheExpertDashboardListActivity extends ListActivity {

    public AskTheExpertDashboardListActivity() {
        super(Feature.AskTheExpertDashboard);
    }

    /**
     * Otto only sees subscribers declared on the registered class itself.
     */
    @Subscribe
    @Override
    public void dataLoaded(ModuleDataLoadEvent event) {
        super.dataLoaded(event);
    }
}
