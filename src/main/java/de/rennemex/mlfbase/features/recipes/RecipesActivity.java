/*
 * Shows one recipe, read from cached feature data, in two tabs: preparation and ingredients. The
 * recipe only shows once the date in its configured date field has been reached. If init fails,
 * the activity either asks the data service for the module or shows a no-data placeholder. The
 * action bar can mail the recipe, add all of its ingredients to the shopping list and link to that
 * list with an item-count badge. The featureName from the intent keys every config and cache
 * lookup, init sets detailItem, noData suppresses the menu, and listen decides whether the two
 * @Subscribe handlers act on events.
 */
package de.rennemex.mlfbase.features.recipes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.BaseFragmentActivity;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.bus.events.ShoppingListChangeEvent;
import de.rennemex.mlfbase.features.groupedtable.recipe.adapter.GroupedTableRecepieIngredientsListAdapter;
import de.rennemex.mlfbase.features.recipes.fragment.RecipesIngredientsFragment;
import de.rennemex.mlfbase.features.recipes.fragment.RecipesPreparationFragment;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.RecipesHelper;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.NoDataSupportFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity for a single recipe whose content comes from the cache and whose texts, colors and
 * field names come from the config module named by the caller.
 */
public class RecipesActivity extends BaseFragmentActivity {

    /**
     * Module name taken from the CALLER_FEATURENAME extra, used as the key for config lookups, the
     * cache lookup, the service request and event matching.
     */
    protected String featureName;
    private FragmentTabHost mTabHost;
    private View actionBarCustomView;
    private Button badgeCounter;
    private ConfigModule appModule;

    /**
     * First element of the cached feature array, set in init; it stays null if init throws before
     * that line, and the share and add-all actions read it.
     */
    JsonObject detailItem;
    /**
     * Set only by showNoData; while true, onPrepareOptionsMenu returns false so no menu items are
     * shown.
     */
    private boolean noData = false;

    Intent dataServiceIntent;
    /**
     * True from callServiceShowProgress until the first failure or matching load event; dataLoaded
     * ignores every event while this is false.
     */
    boolean listen = false;

    /**
     * Fixed to Recipes; sent to the service as MODULETYPE and compared with the type of incoming
     * load events.
     */
    Feature featureType = Feature.Recipes;

    ProgressBarHandler progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_groupedtable_recipes);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        //Set title
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // App-wide module that supplies the tab background, font and selection colors used by
        // setActiveTab.
        appModule = PEConfigReader.getModule(Feature.App);

        try {
            // Any exception from init lands in the catch below: no cache entry, an empty array, a
            // missing date field, an unparsable date, or a date still in the future.
            init();
        } catch (Exception e) {
            RelativeLayout mainContent = findViewById(R.id.wrapper);
            mainContent.removeAllViews();
            // When online, the data is fetched once and dataLoaded recreates the activity once it
            // arrives (the recreated one has a saved state). Otherwise the no-data placeholder shows.
            if (savedInstanceState == null && NetworkStateUtil.isOnline(RecipesActivity.this) == true) {
                callServiceShowProgress();
            } else {
                showNoData();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilding the menu on every start makes onPrepareOptionsMenu recount the shopping list,
        // so the badge catches up after returning from another screen.
        invalidateOptionsMenu();
    }

    /**
     * noData is set before invalidating, so the rebuilt menu is hidden, then the wrapper content
     * is replaced by the placeholder fragment.
     */
    private void showNoData() {
        noData = true;
        invalidateOptionsMenu();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.wrapper, new NoDataSupportFragment());
        ft.commit();
    }

    /**
     * Throws a bare Exception both when nothing is cached and when the recipe is not yet valid;
     * onCreate treats the two the same way.
     */
    public void init() throws Exception {

        JsonArray array = CacheUtil.getFeatureOrNull(Feature.Recipes, featureName);

        if (array == null) {
            throw new Exception();
        }

        // Only the first cached element is used; Gson's JsonArray.get throws on an empty array,
        // which also ends in onCreate's catch.
        detailItem = array.get(0).getAsJsonObject();

        // The name of the date field comes from the TimeField config entry; if the item lacks that
        // field, get returns null and getAsString throws.
        String validUntil = detailItem.get(PEConfigReader.getModuleByString(featureName).getString("TimeField")).getAsString();

        // The pattern holds no time part, so the parsed date falls at local midnight of that day
        // and the recipe becomes visible from that midnight on.
        Date rezeptdate = new SimpleDateFormat("dd.MM.yyyy").parse(validUntil);

        Calendar todayCal = Calendar.getInstance();
        Calendar targetCal = Calendar.getInstance();

        todayCal.setTime(new Date());
        targetCal.setTime(rezeptdate);

        long today = todayCal.getTimeInMillis();

        long target = targetCal.getTimeInMillis();

        // Both values are epoch milliseconds, so a recipe dated to the current day already counts
        // as reached, while any later day throws and is treated like missing data.
        boolean dateReached = today >= target;
        if (dateReached != true) {
            throw new Exception();
        }

        // One bundle is shared by both tab fragments; position is -1 when the caller sent no
        // SELECTEDINDEX extra.
        Bundle data = new Bundle();
        data.putString("featureName", featureName);
        data.putInt("position", getIntent().getIntExtra("SELECTEDINDEX", -1));
        data.putString("ARTICLEGUID", detailItem.get("ArticleGuid").getAsString());

        // Inflates the layout again, so the tab host and wrapper looked up below come from this
        // fresh view tree.
        setContentView(R.layout.activity_groupedtable_recipes);

        mTabHost = findViewById(android.R.id.tabhost);
        // FragmentTabHost must be set up with the fragment manager and content container before
        // any addTab call.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Tabs are added in order, so preparation is index 0 and ingredients index 1, matching the
        // indices used by setActiveTab.
        TabHost.TabSpec spec = mTabHost.newTabSpec("tab1").setIndicator(PEConfigReader.getModuleByString(featureName).getString("TextPreparation"));
        mTabHost.addTab(spec, RecipesPreparationFragment.class, data);

        spec = mTabHost.newTabSpec("tab2").setIndicator(PEConfigReader.getModuleByString(featureName).getString("TextIngredients"));
        mTabHost.addTab(spec, RecipesIngredientsFragment.class, data);


        // Each tab change re-applies colors and moves the bottom bar under the new tab.
        mTabHost.setOnTabChangedListener(tabId -> {
            setActiveTab(mTabHost.getCurrentTab());
        });

        // Colors the tabs once for the initial state, since adding tabs does not go through the
        // change listener.
        setActiveTab(0);
        RelativeLayout mainContent = findViewById(R.id.wrapper);
        mainContent.setVisibility(View.VISIBLE);
    }

    /**
     * Gives every tab indicator the same background color and the selected tab its own font color,
     * then redraws the bottom bar and selects tabId.
     */
    private void setActiveTab(int tabId) {
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {

            mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(appModule.getColorAsInt("TabBackgroundColor"));

            TextView tv = mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);


            if (i == tabId) {
                tv.setTextColor(appModule.getColorAsInt("SelectedTabFontColor"));
            } else {
                tv.setTextColor(appModule.getColorAsInt("TabFontColor"));
            }

        }
        // setBottomLine positions the bar from mTabHost.getCurrentTab(), not from tabId, so the
        // bar follows whichever tab the host reports as current at this point.
        setBottomLine(appModule.getColorAsInt("TabBackgroundColor"), appModule.getColorAsInt("SelectedTabBackgroundColor"));
        mTabHost.setCurrentTab(tabId);
    }

    private void setBottomLine(int color, int background) {

        View container = findViewById(R.id.tab_bottomline_container);
        container.setBackgroundColor(color);

        ImageView bottomLine = findViewById(R.id.tab_bottomline);
        bottomLine.setBackgroundColor(background);
        // Splits the display width evenly across the tabs; for example, 1080 pixels over 2 tabs
        // gives a 540-pixel bar.
        int barWidth = (int) ((double) App.getInstance().DisplayWidth / (double) mTabHost.getTabWidget().getTabCount());
        bottomLine.getLayoutParams().width = barWidth;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomLine.getLayoutParams();
        // Shifts the bar by one bar width per tab index; with a width of 540, tab 1 gets a left
        // margin of 540 and tab 0 gets 0.
        params.setMargins(mTabHost.getCurrentTab() * barWidth, 0, 0, 0);
        bottomLine.setLayoutParams(params);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ConfigModuleWrapper moduleWrapper = new ConfigModuleWrapper(featureName);
        // Tracks the screen again each time the activity returns from being stopped, once a
        // recipe has been read.
        if (detailItem != null) {
            // The recipe label comes from the item field named by the Name config entry, with an
            // empty string as the default.
            GA.trackView(MLFGaIntStrings.MainMenuTimer_MainMenuVisibleCategory, moduleWrapper.getTitleAnalytics(), JsonUtils.getString(detailItem, PEConfigReader.getModuleByString(featureName).getString("Name"), ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.recipes, menu);
        // The second menu item carries a custom action view holding the shopping list link and the
        // badge text view.
        actionBarCustomView = menu.getItem(1).getActionView();

        ImageView linkToShoppingList = actionBarCustomView.findViewById(R.id.actionbar_linktoshoppinglist);

        // The link is only wired up when the config names a shopping list feature; otherwise the
        // icon is removed from the layout.
        if (TextUtils.isEmpty(PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName")) == false) {
            linkToShoppingList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getApplicationContext(), ShoppingListActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.putExtra("CALLER_FEATURENAME", PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName"));
                    // Tells the shopping list screen it was opened from here with DONOTLINKITEMS
                    // set.
                    myIntent.putExtra("DONOTLINKITEMS", true);
                    startActivity(myIntent);
                }
            });

            DrawableUtil.setMenuItemColor(menu.findItem(R.id.action_share));
            DrawableUtil.setMenuItemColor(menu.findItem(R.id.action_gotoshoppinglist));

        } else {
            linkToShoppingList.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (noData) {
            // Returning false keeps the menu from being displayed at all while the placeholder is
            // showing.
            return false;
        }

        // The go-to-list item is hidden when no shopping list feature is configured or when the
        // caller passed HIDESHOPPINGLIST.
        if ((PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName").isEmpty()) || (getIntent().getBooleanExtra("HIDESHOPPINGLIST", false))) {
            menu.findItem(R.id.action_gotoshoppinglist).setVisible(false);
        }

        if ((PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName").isEmpty()) ||
                (PEConfigReader.getModuleByString(featureName).getBool("AddAllIngredientsEnabled") == false)) {
            menu.findItem(R.id.action_addalltoshoppinglist).setVisible(false);
        }
        if (PEConfigReader.getModuleByString(featureName).getBool("MailEnabled") == false) {
            menu.findItem(R.id.action_share).setVisible(false);
        }

        // The action view is looked up again here because this runs on every invalidateOptionsMenu
        // call, including ones from updateBadge.
        actionBarCustomView = menu.getItem(1).getActionView();

        badgeCounter = actionBarCustomView.findViewById(R.id.actionbar_notifcation_textview);
        if (badgeCounter != null) {
            // Counts every row in the shopping list table, whatever its origin; the badge is only
            // given a value and made visible when the count is above zero.
            int itemCount = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list().size();
            if (itemCount > 0) {
                badgeCounter.setText(String.valueOf(itemCount));
                badgeCounter.setVisibility(View.VISIBLE);
            }
        }

        DrawableUtil.setMenuItemsColor(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_share) {
            String subject = PEConfigReader.getModuleByString(featureName).getString("MailSubject");
            String nameField = PEConfigReader.getModuleByString(featureName).getString("Name");

            // Fills a placeholder in the subject with the recipe's name field; for example, Name
            // "Title", subject "Recipe: {Title}" and Title "Soup" give "Recipe: Soup".
            if (nameField != null && subject.contains("{" + nameField + "}") && detailItem.has(nameField)) {
                subject = subject.replace("{" + nameField + "}", detailItem.get(nameField).getAsString());
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The body is built as HTML by processMailContent and converted to styled text before
            // being put into the intent.
            emailIntent.putExtra(Intent.EXTRA_TEXT, HtmlUtil.fromHtml(processMailContent(detailItem)));

            // The message/rfc822 type limits the chooser to apps that handle mail.
            emailIntent.setType("message/rfc822");
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(emailIntent, PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));
            return true;
        } else if (item.getItemId() == R.id.action_addalltoshoppinglist) {
            GA.trackEvent(MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllCategory, MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllAction, MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllValue);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // All list changes happen only when the user confirms; the negative button has no
            // listener and only closes the dialog.
            alertDialog.setPositiveButton(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredientsYes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShoppingListModel shoppingListModel;
                    // The adapter is used here only to turn the recipe JSON into a list of
                    // ingredients.
                    GroupedTableRecepieIngredientsListAdapter adapter = new GroupedTableRecepieIngredientsListAdapter(featureName, detailItem);
                    List<GroupedTableRecepieIngredientsListAdapter.Ingredient> ingredients = adapter.getIngredientsList(featureName, detailItem);
                    for (GroupedTableRecepieIngredientsListAdapter.Ingredient ing : ingredients) {
                        // An existing entry is one that has Recipes as its origin and the same
                        // article GUID; it grows by its own step, so quantity 2 with step 2
                        // becomes 4.
                        shoppingListModel = getShoppingListItemByArticleGuid(ing.articleGuid);
                        if (shoppingListModel != null) {
                            shoppingListModel.setQuantity(shoppingListModel.getQuantity() + shoppingListModel.getQuantityStep());
                            App.getInstance().getDaoSession().getShoppingListModelDao().update(shoppingListModel);
                        } else {
                            ShoppingListModel model = new ShoppingListModel();
                            model.setItemName(ing.text);
                            // A new entry uses the parsed recipe quantity as its start value, its
                            // minimum and its step, with a fixed maximum of 9999.
                            model.setQuantity(RecipesHelper.getQuantityFromString(ing.quantity));
                            model.setMinQuantity(RecipesHelper.getQuantityFromString(ing.quantity));
                            model.setMaxQuantity(9999);
                            model.setQuantityStep(RecipesHelper.getQuantityFromString(ing.quantity));
                            model.setQuantityUnit(ing.unit);
                            model.setOrigin(Feature.Recipes.name());
                            model.setCellMode(1);
                            model.setArticleGuid(ing.articleGuid);
                            model.setFromModule(featureName);
                            App.getInstance().getDaoSession().getShoppingListModelDao().insert(model);
                        }

                    }

                    // Announces the change on the bus once all ingredients are written, so
                    // subscribers such as updateBadge refresh.
                    BusProvider.getInstance().post(new ShoppingListChangeEvent());
                    Toast.makeText(getApplicationContext(), PEConfigReader.getModuleByString(featureName).getString("AddAllIngredientsSuccessMsg"), Toast.LENGTH_LONG).show();

                }
            });

            alertDialog.setNegativeButton(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredientsNo"), null);
            alertDialog.setMessage(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredients"));

            alertDialog.create().show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // keep the saved state from being empty
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the ingredient block for the mail from three index-aligned config lists. The loop
     * runs over the text field list, so the quantity and unit lists must be at least as long.
     */
    private String processIngredients(JsonObject o) {

        List<String> ingredientQuantityFields = PEConfigReader.getModuleByString(featureName).getStringList("IngredientQuantityFields");
        List<String> ingredientTextFields = PEConfigReader.getModuleByString(featureName).getStringList("IngredientTextFields");
        List<String> ingredientUnitFields = PEConfigReader.getModuleByString(featureName).getStringList("IngredientUnitFields");
        String textForMail = "";
        int fieldFillCount = 0;

        for (int i = 0; i < ingredientTextFields.size(); i++) {
            fieldFillCount = 0;
            String text = "";
            // Each present field is appended in the order quantity, unit, text; for example,
            // "200", "g" and "Mehl" give "200 g Mehl".
            if (o.has(ingredientQuantityFields.get(i))) {
                text += o.get(ingredientQuantityFields.get(i)).getAsString();
                fieldFillCount++;
            }
            if (o.has(ingredientUnitFields.get(i))) {
                text += " " + o.get(ingredientUnitFields.get(i)).getAsString();
                fieldFillCount++;
            }
            if (o.has(ingredientTextFields.get(i))) {
                text += " " + o.get(ingredientTextFields.get(i)).getAsString();
                fieldFillCount++;
            }

            // A line break follows each entry that has at least one field, except the entry at the
            // last index.
            if (i + 1 < ingredientTextFields.size() && fieldFillCount > 0) {
                text += "<br/>";
            }
            textForMail += text;
        }

        return textForMail;
    }

    /**
     * Fills the MailBody template: first the subject placeholder, then {Ingredients}, then one
     * placeholder for each configured preparation field.
     */
    private String processMailContent(JsonObject o) {
        List<String> fields = PEConfigReader.getModuleByString(featureName).getStringList("PreparationFields");
        String subject = PEConfigReader.getModuleByString(featureName).getString("MailSubject");
        String text = PEConfigReader.getModuleByString(featureName).getString("MailBody");

        if (text.contains(subject)) {
            // The lookup key is the whole subject with its braces removed, so a subject of
            // "{Title}" reads field Title; any other text in the subject becomes part of the key.
            text = text.replace(subject, JsonUtils.getString(detailItem, subject.replace("{", "").replace("}", ""), ""));
        }

        if (text.contains("{Ingredients}")) {
            text = text.replace("{Ingredients}", processIngredients(o));
        }

        // A placeholder for a field the recipe lacks is removed rather than left in the mail.
        for (String s : fields) {
            if (text.contains("{" + s + "}") == true) {
                if (detailItem.has(s) && detailItem.get(s).getAsString() != null && text.contains("{" + s + "}")) {
                    text = text.replace("{" + s + "}", detailItem.get(s).getAsString());
                } else {
                    text = text.replace("{" + s + "}", "");
                }
            }
        }

        return text;
    }

    /**
     * Returns the first row matching the origin and GUID; an empty result makes get(0) throw, so
     * null here means the ingredient is not on the list.
     */
    private ShoppingListModel getShoppingListItemByArticleGuid(String articleGUID) {
        try {
            return App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder()
                    .where(ShoppingListModelDao.Properties.Origin.eq(Feature.Recipes.name()))
                    .where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGUID))
                    .list().get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sets listen before starting the request so the load event can't arrive unnoticed. The
     * service is stopped and then started with the same intent, so this request replaces any
     * running one.
     */
    public void callServiceShowProgress() {


        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());

        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();

        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listen == true) {
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        showNoData();
                    } else {
                        if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                            progressDialog.hide();
                            listen = false;
                            if (CacheUtil.getFeatureOrNull(featureType, featureName) != null) {
                                // The recreated activity gets a non-null saved state because
                                // onSaveInstanceState always adds a key, so if init fails again it
                                // shows the placeholder instead of fetching again.
                                RecipesActivity.this.recreate();
                            } else {
                                showNoData();
                            }

                        }
                    }
                }
            }
        });
    }

    @Subscribe
    public void updateBadge(final ShoppingListChangeEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }
}
