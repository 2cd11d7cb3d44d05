/*
 * Reuses the parent's item lookup and feature type, but inflates its own layout and fills its list
 * from an ingredients adapter built for that item.
 */
package de.rennemex.mlfbase.features.recipes.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.groupedtable.recipe.adapter.GroupedTableRecepieIngredientsListAdapter;

/**
 * Ingredients tab of a recipe: one row per ingredient, each of which can go on the shopping list.
 */
public class RecipesIngredientsFragment extends RecipesPreparationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipe_ingredients, container, false);
        // The adapter gets the module name and the same cached item that the preparation tab
        // shows.
        GroupedTableRecepieIngredientsListAdapter adapter = new GroupedTableRecepieIngredientsListAdapter(getArguments().getString("featureName"), getItem());
        // Takes this fragment's feature type, so a subclass that overrides getFeatureType passes
        // its own.
        adapter.origin = getFeatureType();
        ((ListView) view.findViewById(R.id.ingredientsList)).setAdapter(adapter);
        return view;
    }
}
