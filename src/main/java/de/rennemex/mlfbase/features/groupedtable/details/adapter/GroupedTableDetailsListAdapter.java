package de.rennemex.mlfbase.features.groupedtable.details.adapter;

import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.generic.adapters.BasicListAdapter;
import de.rennemex.mlfbase.features.groupedtable.details.GroupedTableDetailsDetailActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * The cached GroupedTable_Details items in cached order; a tap opens
 * GroupedTableDetailsDetailActivity, which reads the item at "SELECTEDINDEX".
 */
public class GroupedTableDetailsListAdapter extends BasicListAdapter {

    public GroupedTableDetailsListAdapter(String featureName) throws NoDataException {
        super(Feature.GroupedTable_Details, featureName, GroupedTableDetailsDetailActivity.class);
    }
}
