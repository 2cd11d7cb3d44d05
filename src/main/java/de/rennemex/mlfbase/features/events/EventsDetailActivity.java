package de.rennemex.mlfbase.features.events;

import de.rennemex.mlfbase.features.generic.BasicDetailActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * Detail of one event, picked by "ARTICLEGUID".
 */
public class EventsDetailActivity extends BasicDetailActivity {

    public EventsDetailActivity() {
        super(Feature.Events);
    }
}
