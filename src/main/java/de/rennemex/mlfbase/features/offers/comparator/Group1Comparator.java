package de.rennemex.mlfbase.features.offers.comparator;

import de.rennemex.mlfbase.features.offers.OffersDataModel;

import java.util.Comparator;

/**
 * Ascending by sortLvl1. Equal items keep their order, as Collections.sort is stable.
 */
public class Group1Comparator implements Comparator<OffersDataModel> {
    @Override
    public int compare(OffersDataModel a, OffersDataModel b) {
        return Integer.compare(a.sortLvl1, b.sortLvl1);
    }
}
