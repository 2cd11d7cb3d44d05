package de.rennemex.mlfbase.features.indexedlist.details;

import de.rennemex.mlfbase.features.generic.BasicDetailActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * Detail of one IndexedList_Details item, picked by "ARTICLEGUID".
 */
public class IndexListDetailsDetailActivity extends BasicDetailActivity {

    public IndexListDetailsDetailActivity() {
        super(Feature.IndexedList_Details);
    }
}
