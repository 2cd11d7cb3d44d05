/*
 * Shows one recipe from a cached grouped-table feature as two tabs, preparation and ingredients,
 * and lets the user share it by mail or add all its ingredients to the shopping list. onCreate
 * reads the feature name and article GUID from the launching intent, finds the recipe JSON in the
 * cache and gives both tab fragments the same argument bundle. Every label, colour, placeholder
 * and menu switch comes from the feature's config module, so most behaviour changes through
 * config, not code. The options menu carries a shopping-list badge that is recounted from the
 * database each time the menu is prepared.
 */
package de.rennemex.mlfbase.features.groupedtable.recipe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.BaseFragmentActivity;
import de.rennemex.mlfbase.bus.events.ShoppingListChangeEvent;
import de.rennemex.mlfbase.features.groupedtable.recipe.adapter.GroupedTableRecepieIngredientsListAdapter;
import de.rennemex.mlfbase.features.groupedtable.recipe.fragment.GroupedTableRecipeIngredientsFragment;
import de.rennemex.mlfbase.features.groupedtable.recipe.fragment.GroupedTableRecipePreparationFragment;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.RecipesHelper;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.List;

public class GroupedTableRecipeDetailActivity extends BaseFragmentActivity {

    /**
     * Hosts the two recipe tabs; tab order (0 = preparation, 1 = ingredients) is the index that
     * setActiveTab and setBottomLine work with.
     */
    private FragmentTabHost mTabHost;

    /**
     * Key for both the config module lookup and the cached feature data; set from the
     * CALLER_FEATURENAME extra before anything else reads it.
     */
    protected String featureName;

    /**
     * Recipe JSON found by article GUID; read by trackViewGA, so it must be set before the first
     * tracking call.
     */
    protected JsonObject detailItem;

    /**
     * Badge text view in the action bar; stays null until onPrepareOptionsMenu binds it, and
     * setBadgeCounterValue does nothing before then.
     */
    private Button badgeCounter;

    private View actionBarCustomView;

    /**
     * App-wide config module that supplies the tab colours.
     */
    private ConfigModule appModule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupedtable_recipes);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        // Looks the recipe up in the cached feature data by the ARTICLEGUID extra; the same lookup
        // runs again in onOptionsItemSelected.
        detailItem = JsonUtils.findItemByArticleGuid(CacheUtil.getFeatureOrNull(Feature.GroupedTable_Recipe,featureName), getIntent().getStringExtra("ARTICLEGUID"));

        trackViewGA();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        appModule = PEConfigReader.getAppModule();

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // One bundle goes to both fragments; position defaults to -1 when the SELECTEDINDEX extra
        // is absent.
        Bundle bundle = new Bundle();
        bundle.putString("featureName", featureName);
        bundle.putInt("position", getIntent().getIntExtra("SELECTEDINDEX",-1));
        bundle.putString("ARTICLEGUID", getIntent().getStringExtra("ARTICLEGUID"));

        TabHost.TabSpec tab1 = mTabHost.newTabSpec("tab1").setIndicator(PEConfigReader.getModuleByString(featureName).getString("TextPreparation"));
        mTabHost.addTab(tab1, GroupedTableRecipePreparationFragment.class, bundle);

        TabHost.TabSpec tab2 = mTabHost.newTabSpec("tab2").setIndicator(PEConfigReader.getModuleByString(featureName).getString("TextIngredients"));
        mTabHost.addTab(tab2, GroupedTableRecipeIngredientsFragment.class, bundle);

        // The listener fires after the switch, so getCurrentTab already returns the new tab and
        // setBottomLine places the underline under it.
        mTabHost.setOnTabChangedListener(tabId -> setActiveTab(mTabHost.getCurrentTab()));

        // Colours the tabs once at start-up, when the first added tab is already current.
        setActiveTab(0);

        RelativeLayout wrapper = findViewById(R.id.wrapper);
        // The wrapper is only made visible after the tabs and their colours are set up.
        wrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Recolours every tab indicator, then moves the underline and selects the tab. Each tab gets
     * the same background; only the title colour differs between the active tab and the rest.
     */
    private void setActiveTab(int activePosition) {
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(appModule.getColorAsInt("TabBackgroundColor"));

            TextView tv = mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);

            if(i == activePosition) {
                tv.setTextColor(appModule.getColorAsInt("SelectedTabFontColor"));
            } else {
                tv.setTextColor(appModule.getColorAsInt("TabFontColor"));
            }
        }

        // setBottomLine reads mTabHost.getCurrentTab(), so the underline follows whatever tab is
        // current when this runs; in both callers that is already activePosition.
        setBottomLine(appModule.getColorAsInt("TabBackgroundColor"), appModule.getColorAsInt("SelectedTabBackgroundColor"));
        mTabHost.setCurrentTab(activePosition);
    }

    /**
     * Draws the underline as one tab width of foreground colour inside a bar of background colour,
     * shifted left-to-right by the current tab index.
     */
    private void setBottomLine(int backgroundColor, int forgroundColor) {
        findViewById(R.id.tab_bottomline_container).setBackgroundColor(backgroundColor);
        ImageView tab_bottomline = findViewById(R.id.tab_bottomline);
        tab_bottomline.setBackgroundColor(forgroundColor);
        // Splits the display width evenly across the tabs, e.g. a width of 1080 with 2 tabs gives
        // 540, and the cast truncates any fraction.
        int tabWidth = (int)((double) App.getInstance().DisplayWidth / (double)mTabHost.getTabWidget().getTabCount());
        tab_bottomline.getLayoutParams().width = tabWidth;
        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) tab_bottomline.getLayoutParams());
        // Left margin is index times width: with the width 540 above, tab 1 starts at 540 and tab
        // 0 at 0.
        lp.setMargins(mTabHost.getCurrentTab()*tabWidth, 0, 0, 0);
        tab_bottomline.setLayoutParams(lp);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forces onPrepareOptionsMenu to run again each time the activity becomes visible, so the
        // badge count is rebuilt from the database.
        invalidateOptionsMenu();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // onCreate already tracks the first view, so only a return to this stopped activity tracks
        // it again here.
        trackViewGA();
    }

    /**
     * Reports the screen view, labelled with the recipe value from the field named by the module's
     * Name setting, or "" when the recipe lacks it.
     */
    private void trackViewGA() {
        ConfigModuleWrapper moduleWrapper = new ConfigModuleWrapper(featureName);
        GA.trackView(MLFGaIntStrings.MainMenuTimer_MainMenuVisibleCategory, moduleWrapper.getTitleAnalytics(), JsonUtils.getString(detailItem, PEConfigReader.getModuleByString(featureName).getString("Name"), ""));
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.recipes, menu);

        // The second item of the recipes menu carries the custom action view that holds the
        // shopping-list link and the badge.
        actionBarCustomView = menu.getItem(1).getActionView();

        ImageView gotoShoppingList = actionBarCustomView.findViewById(R.id.actionbar_linktoshoppinglist);

        // The link is only wired when a shopping list feature is configured; otherwise the icon is
        // hidden.
        if (!TextUtils.isEmpty(PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName"))) {
            gotoShoppingList.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ShoppingListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("CALLER_FEATURENAME", PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName"));
                    // The shopping list opens for the configured shopping list feature, with
                    // DONOTLINKITEMS set to true.
                    intent.putExtra("DONOTLINKITEMS", true);
                    startActivity(intent);
                }
            });
            DrawableUtil.setMenuItemColor(menu.findItem(R.id.action_share));
            DrawableUtil.setMenuItemColor(menu.findItem(R.id.action_gotoshoppinglist));
        } else {
            gotoShoppingList.setVisibility(View.GONE);
        }

        return true;
    }

    @Override public boolean onPrepareOptionsMenu(final Menu menu) {
        // Hidden when no shopping list feature is configured or when the launching intent asks for
        // it with HIDESHOPPINGLIST.
        if (PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName").isEmpty() || getIntent().getBooleanExtra("HIDESHOPPINGLIST", false)) {
            menu.findItem(R.id.action_gotoshoppinglist).setVisible(false);
        }

        // Add-all needs both a shopping list feature and the AddAllIngredientsEnabled switch.
        if (PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName").isEmpty() || !PEConfigReader.getModuleByString(featureName).getBool("AddAllIngredientsEnabled")) {
            menu.findItem(R.id.action_addalltoshoppinglist).setVisible(false);
        }

        if (!PEConfigReader.getModuleByString(featureName).getBool("MailEnabled")) {
            menu.findItem(R.id.action_share).setVisible(false);
        }

        // Fetches the action view again and rebinds the badge on every prepare, so the count shown
        // always comes from the current menu.
        actionBarCustomView = menu.getItem(1).getActionView();
        badgeCounter = actionBarCustomView.findViewById(R.id.actionbar_notifcation_textview);

        setBadgeCounterValue();

        DrawableUtil.setMenuItemsColor(menu);

        return true;
    }

    /**
     * Counts every shopping list row, from any origin. A count of zero leaves the badge as it
     * already is, so it is only ever shown here, never hidden.
     */
    private void setBadgeCounterValue() {
        if (badgeCounter != null) {
            int badgeCount = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list().size();

            if (badgeCount > 0) {
                badgeCounter.setText(String.valueOf(badgeCount));
                badgeCounter.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        // A local lookup of the recipe by GUID that hides the field of the same name; both menu
        // actions use this copy.
        JsonObject detailItem = JsonUtils.findItemByArticleGuid(CacheUtil.getFeatureOrNull(Feature.GroupedTable_Recipe,featureName), getIntent().getStringExtra("ARTICLEGUID"));

        if (item.getItemId() == R.id.action_share) {
            ConfigModuleWrapper moduleWrapper = new ConfigModuleWrapper(featureName);
            GA.trackView(moduleWrapper.getTitleAnalytics(), moduleWrapper.getTitleAnalytics() + MLFGaIntStrings.GroupedTableRecipesSuffixShare, moduleWrapper.getTitle() + MLFGaIntStrings.GroupedTableRecipesSuffixShare + " - " +JsonUtils.getString(detailItem, PEConfigReader.getModuleByString(featureName).getString("ItemTextField"), ""));

            String subject = PEConfigReader.getModuleByString(featureName).getString("MailSubject");
            // Fills a {field} placeholder in the subject, e.g. ItemTextField "Name", subject
            // "Recipe: {Name}" and recipe Name "Pasta" give "Recipe: Pasta"; without the
            // placeholder or the field the subject stays as it is.
            if (PEConfigReader.getModuleByString(featureName).getString("ItemTextField") != null && subject.contains("{"+PEConfigReader.getModuleByString(featureName).getString("ItemTextField")+"}") && detailItem.has(PEConfigReader.getModuleByString(featureName).getString("ItemTextField"))) {
                subject = subject.replace("{"+PEConfigReader.getModuleByString(featureName).getString("ItemTextField")+"}", detailItem.get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString());
            }

            final Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The body is built as HTML by processMailContent and converted to styled text for the
            // mail app.
            mailIntent.putExtra(Intent.EXTRA_TEXT, HtmlUtil.fromHtml(processMailContent(detailItem)));

            // The message/rfc822 type limits the chooser to apps that take mail; the chooser title
            // comes from the App module.
            mailIntent.setType("message/rfc822");
            mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(mailIntent, PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));
            return true;
        } else if (item.getItemId() == R.id.action_addalltoshoppinglist) {
            GA.trackEvent(MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllCategory, MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllAction, MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllValue);

            // Adding only happens when the user confirms; the negative button has no listener and
            // just closes the dialog.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setPositiveButton(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredientsYes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    List<GroupedTableRecepieIngredientsListAdapter.Ingredient> ingredients = new GroupedTableRecepieIngredientsListAdapter(featureName, detailItem).getIngredientsList(featureName, detailItem);
                    for (GroupedTableRecepieIngredientsListAdapter.Ingredient ingredient : ingredients) {
                        // Ingredients already on the list from this recipe feature (same origin
                        // and article GUID) grow by their own step, e.g. quantity 2 with step 2
                        // becomes 4, instead of being added twice.
                        ShoppingListModel shoppingListModel = getShoppingListItemByArticleGuid(ingredient.articleGuid);
                        if (shoppingListModel != null) {
                            shoppingListModel.setQuantity(shoppingListModel.getQuantity() + shoppingListModel.getQuantityStep());
                            App.getInstance().getDaoSession().getShoppingListModelDao().update(shoppingListModel);
                        } else {
                            shoppingListModel = new ShoppingListModel();
                            shoppingListModel.setItemName(ingredient.text);
                            // A new row takes the parsed recipe quantity as its quantity, its
                            // minimum and its step, so each later add-all adds one more recipe's
                            // worth, capped at a maximum of 9999.
                            shoppingListModel.setQuantity(RecipesHelper.getQuantityFromString(ingredient.quantity));
                            shoppingListModel.setMinQuantity(RecipesHelper.getQuantityFromString(ingredient.quantity));
                            shoppingListModel.setMaxQuantity(9999);
                            shoppingListModel.setQuantityStep(RecipesHelper.getQuantityFromString(ingredient.quantity));
                            shoppingListModel.setQuantityUnit(ingredient.unit);
                            shoppingListModel.setOrigin(Feature.GroupedTable_Recipe.name());
                            shoppingListModel.setCellMode(1);
                            shoppingListModel.setArticleGuid(ingredient.articleGuid);
                            shoppingListModel.setFromModule(featureName);

                            App.getInstance().getDaoSession().getShoppingListModelDao().insert(shoppingListModel);
                        }
                    }

                    // Refreshes the badge right away; it only updates if the menu has already been
                    // prepared.
                    setBadgeCounterValue();

                    Toast.makeText(getApplicationContext(), PEConfigReader.getModuleByString(featureName).getString("AddAllIngredientsSuccessMsg"), Toast.LENGTH_LONG).show();
                }
            });
            alertDialogBuilder.setNegativeButton(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredientsNo"), null);
            alertDialogBuilder.setMessage(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredients"));

            // The dialog is shown and the method still returns true; the add happens later in the
            // positive button listener.
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the {Ingredients} HTML by walking the three parallel config lists by index. The
     * quantity and unit lists must have at least as many entries as the text list, since each
     * index is read from all three.
     */
    private String processIngredients(JsonObject itemObj) {
        List<String> configQuantityAttributes = PEConfigReader.getModuleByString(featureName).getStringList("IngredientQuantityFields");
        List<String> configTextAttributes = PEConfigReader.getModuleByString(featureName).getStringList("IngredientTextFields");
        List<String> configUnitAttributes = PEConfigReader.getModuleByString(featureName).getStringList("IngredientUnitFields");

        String processedIngredients = "";

        for (int i = 0; i < configTextAttributes.size(); i++) {
            String tempIngredient = "";
            int condCount = 0;

            // process quantity
            if (itemObj.has(configQuantityAttributes.get(i))) {
                // Parts are joined with single spaces, e.g. quantity "200", unit "g" and text
                // "flour" give "200 g flour"; when the quantity is missing the string starts with
                // a space.
                tempIngredient += itemObj.get(configQuantityAttributes.get(i)).getAsString();
                condCount++;
            }
            // process unit
            if (itemObj.has(configUnitAttributes.get(i))) {
                tempIngredient += " " + itemObj.get(configUnitAttributes.get(i)).getAsString();
                condCount++;
            }
            // process text
            if (itemObj.has(configTextAttributes.get(i))) {
                tempIngredient += " " + itemObj.get(configTextAttributes.get(i)).getAsString();
                condCount++;
            }

            // handle ingredient end (there are still some to check + just added a attribute)
            if (i + 1 < configTextAttributes.size() && condCount > 0) {
                // A line break goes after each ingredient that had at least one part, except the
                // last one, so there is no trailing break.
                tempIngredient += "<br/>";
            }

            processedIngredients += tempIngredient;
        }

        return processedIngredients;
    }

    /**
     * Fills the configured mail body template: the subject placeholder, the {Ingredients} block
     * and each preparation field. String.replace swaps every occurrence of a placeholder, not just
     * the first.
     */
    String processMailContent(JsonObject itemObj) {
        List<String> configPreparationAttributes = PEConfigReader.getModuleByString(featureName).getStringList("PreparationFields");
        String title = PEConfigReader.getModuleByString(featureName).getString("MailSubject");
        String body = PEConfigReader.getModuleByString(featureName).getString("MailBody");

        // process title
        if (body.contains(title)) {
            // The whole MailSubject string is the placeholder and the JSON key is that string with
            // all braces removed, e.g. subject "{Name}" becomes key "Name"; a missing field puts
            // in "".
            body = body.replace(title, JsonUtils.getString(itemObj, title.replace("{", "").replace("}", ""), ""));
        }

        // process ingredients
        if (body.contains("{Ingredients}")) {
            // processIngredients is only called when the template actually contains the
            // {Ingredients} placeholder.
            body = body.replace("{Ingredients}", processIngredients(itemObj));
        }

        // process preparation
        for (String attr : configPreparationAttributes) {
            // A configured preparation field missing from the recipe is replaced with "", so no
            // raw {field} text is left in the mail.
            if (body.contains("{" + attr + "}")) {
                if (itemObj.has(attr) && itemObj.get(attr).getAsString() != null && body.contains("{" + attr + "}")) {
                    body = body.replace("{" + attr + "}", itemObj.get(attr).getAsString());
                } else {
                    body = body.replace("{" + attr + "}", "");
                }
            }
        }
        return body;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Workaround for bug 19917
        String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        // Puts a constant entry into outState before the superclass saves its own state, so the
        // bundle is never empty.
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the first recipe-origin row with this article GUID, or null. An empty result makes
     * get(0) throw, which the catch turns into null, along with any query error.
     */
    private ShoppingListModel getShoppingListItemByArticleGuid(String articleGuid) {
        try {
            return App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder()
                    .where(ShoppingListModelDao.Properties.Origin.eq(Feature.GroupedTable_Recipe.name()))
                    .where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGuid)).list().get(0);
        } catch (Exception e) {
            return null;
        }
    }

    @Subscribe
    public void updateBadge(ShoppingListChangeEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Invalidating the menu reruns onPrepareOptionsMenu, which rebinds the badge and
                // recounts the list.
                invalidateOptionsMenu();
            }
        });
    }
}
