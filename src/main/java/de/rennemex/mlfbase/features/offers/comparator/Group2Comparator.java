package de.rennemex.mlfbase.features.offers.comparator;

import de.rennemex.mlfbase.features.offers.OffersDataModel;

import java.util.Comparator;

/**
 * Ascending by sortLvl2. Equal items keep their order, as Collections.sort is stable.
 */
public class Group2Comparator implements Comparator<OffersDataModel> {
    @Override
    public int compare(OffersDataModel a, OffersDataModel b) {
        return Integer.compare(a.sortLvl2, b.sortLvl2);
    }
}
