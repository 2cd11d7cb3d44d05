/*
 * Reuses RecipesIngredientsFragment unchanged except that getFeatureType answers
 * GroupedTable_Recipe for the inherited code that asks for the feature.
 */
package de.rennemex.mlfbase.features.groupedtable.recipe.fragment;

import de.rennemex.mlfbase.features.recipes.fragment.RecipesIngredientsFragment;
import de.rennemex.mlfbase.types.Feature;

/**
 * The ingredients tab for a GroupedTable_Recipe item.
 */
public class GroupedTableRecipeIngredientsFragment extends RecipesIngredientsFragment {
    @Override
    protected Feature getFeatureType() {
        return Feature.GroupedTable_Recipe;
    }
}
