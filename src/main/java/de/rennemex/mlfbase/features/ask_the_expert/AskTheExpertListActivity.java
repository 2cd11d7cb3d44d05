package de.rennemex.mlfbase.features.ask_the_expert;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.list_features.ListActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * The experts of an AskTheExpert feature; a tap opens AskTheExpertDetailActivity through the
 * router.
 */
public class AskTheExpertListActivity extends ListActivity {

    public AskTheExpertListActivity() {
        super(Feature.AskTheExpert);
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
