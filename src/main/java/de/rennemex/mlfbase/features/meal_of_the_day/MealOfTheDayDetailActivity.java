package de.rennemex.mlfbase.features.meal_of_the_day;

import de.rennemex.mlfbase.features.generic.BasicDetailActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * Detail of one meal of the day, picked by "ARTICLEGUID".
 */
public class MealOfTheDayDetailActivity extends BasicDetailActivity {

    public MealOfTheDayDetailActivity() {
        super(Feature.MealOfTheDay);
    }
}
