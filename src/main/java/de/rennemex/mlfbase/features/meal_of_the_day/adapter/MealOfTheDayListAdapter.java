/*
 * Binds the MealOfTheDay feature type and its detail screen to the generic list adapter, which
 * does the loading and row handling.
 */
package de.rennemex.mlfbase.features.meal_of_the_day.adapter;

import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.generic.adapters.BasicListAdapter;
import de.rennemex.mlfbase.features.meal_of_the_day.MealOfTheDayDetailActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * The cached meals of the day; a tap opens MealOfTheDayDetailActivity.
 */
public class MealOfTheDayListAdapter extends BasicListAdapter {

    /**
     * The base constructor can throw NoDataException, so callers must handle a module with no
     * cached data.
     */
    public MealOfTheDayListAdapter(String featureName) throws NoDataException {
        super(Feature.MealOfTheDay, featureName, MealOfTheDayDetailActivity.class);
    }
}
