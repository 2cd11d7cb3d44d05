/*
 * Builds the ingredient rows for one recipe item and lets each row put itself on the shopping list
 * stored through the app's DAO session. The constructor turns the item into Ingredient objects
 * with getIngredientsList, using field names from the config module of featureName. getView shows
 * quantity with unit and the text, and shows the add button only when the module names a
 * ShoppingListFeatureName. addToShoppingList finds a row by origin and key, updates it or inserts
 * one, then posts ShoppingListChangeEvent so subscribers can refresh. origin is public and is read
 * when a row is tapped, so setting it after construction still takes effect.
 */
package de.rennemex.mlfbase.features.groupedtable.recipe.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ShoppingListChangeEvent;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.RecipesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The ingredients of one recipe item, each with a button that puts it on the shopping list.
 */
public class GroupedTableRecepieIngredientsListAdapter extends BaseAdapter {

    /**
     * A plain value holder; getIngredientsList fills every field, with "" where data is missing.
     */
    public static class Ingredient {
        public String text;
        public String quantity;
        public String unit;
        /** The recipe's ArticleGuid, "###", then the ingredient text. */
        public String articleGuid;
    }

    /** Origin of new shopping list rows; the grouped-table fragments set GroupedTable_Recipe. */
    public Feature origin = Feature.Recipes;

    private final String featureName;
    private final List<Ingredient> ingredients;

    public GroupedTableRecepieIngredientsListAdapter(String featureName, JsonObject item) {
        this.featureName = featureName;
        this.ingredients = getIngredientsList(featureName, item);
    }

    /**
     * Reads the parallel config lists IngredientQuantityFields, IngredientUnitFields and
     * IngredientTextFields by index. An index whose text field the item lacks or leaves empty gives
     * no ingredient; a missing quantity or unit becomes "".
     */
    public List<Ingredient> getIngredientsList(String featureName, JsonObject item) {
        ConfigModule module = PEConfigReader.getModuleByString(featureName);
        List<String> quantityFields = module.getStringListOrNew("IngredientQuantityFields");
        List<String> unitFields = module.getStringListOrNew("IngredientUnitFields");
        List<String> textFields = module.getStringListOrNew("IngredientTextFields");
        // A missing ArticleGuid gives "", so the keys then start with "###".
        String recipeGuid = JsonUtils.getString(item, "ArticleGuid", "");

        List<Ingredient> list = new ArrayList<Ingredient>();
        // The text list alone sets the loop bound; shorter quantity or unit lists are tolerated,
        // e.g. texts [T1, T2] with quantities [Q1] give T2 the quantity "".
        for (int i = 0; i < textFields.size(); i++) {
            String text = JsonUtils.getString(item, textFields.get(i), "").trim();
            if (text.isEmpty()) {
                continue;
            }
            Ingredient ingredient = new Ingredient();
            ingredient.text = text;
            ingredient.quantity = i < quantityFields.size() ? JsonUtils.getString(item, quantityFields.get(i), "").trim() : "";
            ingredient.unit = i < unitFields.size() ? JsonUtils.getString(item, unitFields.get(i), "").trim() : "";
            // For example, recipe "abc" with text "flour" gives "abc###flour"; two indexes with
            // the same text in one recipe share a key and so add to one shopping list row.
            ingredient.articleGuid = recipeGuid + "###" + text;
            list.add(ingredient);
        }
        return list;
    }

    @Override
    public int getCount() {
        return ingredients.size();
    }

    @Override
    public Object getItem(int position) {
        return ingredients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recipe_ingredient_rowlayout, parent, false);
        }
        // Quantity and unit are joined and trimmed, so an empty quantity with unit "g" shows "g",
        // and both empty show "".
        final Ingredient ingredient = ingredients.get(position);
        ((TextView) convertView.findViewById(R.id.ingredientQuantity)).setText((ingredient.quantity + " " + ingredient.unit).trim());
        ((TextView) convertView.findViewById(R.id.ingredientText)).setText(ingredient.text);

        ImageButton addButton = convertView.findViewById(R.id.ingredientAdd);
        // Without a shopping list feature there is nowhere to add to.
        addButton.setVisibility(TextUtils.isEmpty(PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName")) ? View.GONE : View.VISIBLE);
        // The listener is replaced on every bind, so a recycled row adds the ingredient it now
        // shows.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToShoppingList(ingredient);
            }
        });
        return convertView;
    }

    /**
     * A row of the same origin and key grows by its step; otherwise a new row starts with the
     * parsed quantity as quantity, minimum and step.
     */
    private void addToShoppingList(Ingredient ingredient) {
        ShoppingListModelDao dao = App.getInstance().getDaoSession().getShoppingListModelDao();
        // The lookup uses origin and key together, so the same key under another origin gets a row
        // of its own.
        List<ShoppingListModel> existing = dao.queryBuilder()
                .where(ShoppingListModelDao.Properties.Origin.eq(origin.name()))
                .where(ShoppingListModelDao.Properties.ArticleGuid.eq(ingredient.articleGuid))
                .list();
        if (!existing.isEmpty()) {
            // Only the first match grows when several rows share origin and key.
            ShoppingListModel model = existing.get(0);
            // For example, quantity 200 with step 200 becomes 400; the maximum is not checked
            // here.
            model.setQuantity(model.getQuantity() + model.getQuantityStep());
            dao.update(model);
        } else {
            // The value parsed from the quantity text is used three times, as starting quantity,
            // minimum and step, with the maximum at 9999.
            int quantity = RecipesHelper.getQuantityFromString(ingredient.quantity);
            ShoppingListModel model = new ShoppingListModel();
            model.setItemName(ingredient.text);
            model.setQuantity(quantity);
            model.setMinQuantity(quantity);
            model.setMaxQuantity(9999);
            model.setQuantityStep(quantity);
            model.setQuantityUnit(ingredient.unit);
            model.setOrigin(origin.name());
            model.setCellMode(1);
            model.setArticleGuid(ingredient.articleGuid);
            model.setFromModule(featureName);
            dao.insert(model);
        }
        // Posted after both the update and the insert, so listeners hear about every tap.
        BusProvider.getInstance().post(new ShoppingListChangeEvent());
    }
}
