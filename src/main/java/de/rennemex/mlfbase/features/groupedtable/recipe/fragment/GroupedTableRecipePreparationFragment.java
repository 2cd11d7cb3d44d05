/*
 * Reuses RecipesPreparationFragment unchanged except that getFeatureType answers
 * GroupedTable_Recipe for the inherited code that asks for the feature.
 */
package de.rennemex.mlfbase.features.groupedtable.recipe.fragment;

import de.rennemex.mlfbase.features.recipes.fragment.RecipesPreparationFragment;
import de.rennemex.mlfbase.types.Feature;

/**
 * The preparation tab for a GroupedTable_Recipe item.
 */
public class GroupedTableRecipePreparationFragment extends RecipesPreparationFragment {
    @Override
    protected Feature getFeatureType() {
        return Feature.GroupedTable_Recipe;
    }
}
