/*
 * Drives the recipe screen and the three grouped-table screens (recipe, details, app) through the
 * running app under Robolectric. Each test starts the app with StartTest, opens a screen by
 * tapping its title in the dashboard drawer, then waits on the Host until the expected activity or
 * text shows. Input goes through views, menu items and alert dialogs, and the main looper is idled
 * so that posted work runs before the checks. Results are read from the shopping-list and cache
 * tables, from started intents and from the local server's request log. The static helpers are
 * package-visible so other tests can reuse them.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.features.groupedtable.app.GroupedTableAppActivity;
import de.rennemex.mlfbase.features.groupedtable.details.GroupedTableDetailsActivity;
import de.rennemex.mlfbase.features.groupedtable.details.GroupedTableDetailsDetailActivity;
import de.rennemex.mlfbase.features.groupedtable.recipe.GroupedTableRecipeActivity;
import de.rennemex.mlfbase.features.groupedtable.recipe.GroupedTableRecipeDetailActivity;
import de.rennemex.mlfbase.features.recipes.RecipesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recipes and the grouped tables (recipe, details, app), reached from the dashboard's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecipesTablesTest.FrameworkTabHost.class, RecipesTablesTest.FrameworkTabSpec.class})
public class RecipesTablesTest extends AppTest {
    /**
     * Robolectric's own TabHost shadow keeps tabs in a list of its own and calls the tab listener
     * on every setCurrentTab; this one leaves the framework's TabHost as it is on a device.
     */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    // The empty TabSpec shadow goes with the empty TabHost shadow, so TabSpec also runs framework
    // code. Both classes are listed in @Config, which applies them to every test in this class.
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    @Test
    public void recipeShowsItsTabsAddsIngredientsAndMails() throws Exception {
        Host host = new Host();
        open(host, "Rezept der Woche", RecipesActivity.class);
        // Waits up to 10 s for the preparation text of the loaded recipe. The activity returned is
        // the one showing it, and the checks that follow use that activity.
        Activity recipe = host.runUntil(Host.showing("Kartoffeln schaelen und 20 Minuten kochen."), 10000);
        assertTrue(Host.visibleTexts(recipe.getWindow().getDecorView()).containsAll(List.of("Zubereitung", "Zutaten", "Kartoffelsuppe")));

        ((TabHost) recipe.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Runs the work posted by the tab click, so the ingredients tab is shown before its
        // quantity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.showing("500 g").test(recipe));
        ListView ingredients = recipe.findViewById(R.id.ingredientsList);
        // Builds the first ingredient row from the adapter instead of taking a laid-out child, so
        // the add button can be clicked even if the row has not been laid out.
        ingredients.getAdapter().getView(0, null, ingredients).findViewById(R.id.ingredientAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", badge(recipe));

        shadowOf(recipe).clickMenuItem(R.id.action_addalltoshoppinglist);
        // Add-all asks for confirmation first. The positive button of the latest alert accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The badge shows 3 and the potato row's quantity is 1000, twice the 500 g shown. Adding
        // the potatoes again therefore adds to their existing entry; it does not create a new row.
        assertEquals("3", badge(recipe));
        ShoppingListModel potatoes = shoppingList().get(0);
        assertEquals("RE-1###Kartoffeln", potatoes.getArticleGuid());
        assertEquals(1000, (int) potatoes.getQuantity());

        shadowOf(recipe).clickMenuItem(R.id.action_share);
        // The started intent carries the mail intent in EXTRA_INTENT, the way a chooser does. Its
        // subject is the recipe title, and its body holds both the quantities and the steps.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Kartoffelsuppe", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("500 g Kartoffeln") && body.contains("Kartoffeln schaelen"));
    }

    @Test
    public void aRecipeDatedInTheFutureShowsNoDataRatherThanReloading() throws Exception {
        Host host = new Host();
        open(host, "Rezept der naechsten Woche", RecipesActivity.class);
        // The screen is expected to end on the localized no-data text. The title of the future
        // recipe must not show.
        Activity recipe = host.runUntil(Host.showing(App.getInstance().getString(R.string.no_data)), 10000);
        assertFalse(Host.showing("Gaensebraten").test(recipe));
    }

    @Test
    public void groupedTableRecipeListOpensTheRecipeWithTheSameTabsAndActions() throws Exception {
        Host host = new Host();
        Activity list = open(host, "Rezepte", GroupedTableRecipeActivity.class);
        // Position 1 is the second adapter entry. In the stub data this opens the Apfelkuchen
        // recipe, whose title is later checked as the mail subject.
        tapRow(list.findViewById(R.id.list), 1);
        Activity recipe = host.runUntil(Host.showing("Teig kneten, Aepfel belegen, 45 Minuten backen."), 10000);
        assertTrue(recipe instanceof GroupedTableRecipeDetailActivity);

        ((TabHost) recipe.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView ingredients = recipe.findViewById(R.id.ingredientsList);
        // Adds the second ingredient. Besides the guid, the stored entry records its origin as the
        // grouped-table recipe feature.
        ingredients.getAdapter().getView(1, null, ingredients).findViewById(R.id.ingredientAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", badge(recipe));
        assertEquals("RE-2###Mehl", shoppingList().get(0).getArticleGuid());
        assertEquals("GroupedTable_Recipe", shoppingList().get(0).getOrigin());

        shadowOf(recipe).clickMenuItem(R.id.action_addalltoshoppinglist);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", badge(recipe));

        shadowOf(recipe).clickMenuItem(R.id.action_share);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Apfelkuchen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void groupedTableDetailsListOpensTheDetail() throws Exception {
        Host host = new Host();
        Activity list = open(host, "Ratgeber", GroupedTableDetailsActivity.class);
        tapRow(list.findViewById(R.id.activity_groupedtabledetails_listview), 1);
        // The detail screen shows the entry's title and text and its sponsor line.
        Activity detail = host.runUntil(a -> a instanceof GroupedTableDetailsDetailActivity, 10000);
        List<String> texts = Host.visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Saisonkalender", "Im Dezember: Kohl und Aepfel.", "Sponsor: Demo GmbH")));
    }

    @Test
    public void trendKojeModeShowsTheConfiguredDetailInsteadOfTheList() throws Exception {
        // The TrendKojeID preference is set before the app starts. With it, the details screen
        // shows the detail with id 2002 directly, and the list row "Richtig lagern" must not be
        // visible.
        App.preferences.edit().putString(App.TrendKojeID, "2002").commit();
        Host host = new Host();
        Activity details = open(host, "Ratgeber", GroupedTableDetailsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = Host.visibleTexts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Saisonkalender", "Im Dezember: Kohl und Aepfel.")));
        assertFalse(texts.contains("Richtig lagern"));

        // rotated: the system recreates the screen and its detail fragment
        details = host.activities.get(host.activities.size() - 1).recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.showing("Saisonkalender").test(details));
    }

    @Test
    public void groupedTableAppStartsTheAppOpensTheStoreOrDownloadsThePdf() throws Exception {
        Host host = new Host();
        Activity apps = open(host, "Apps", GroupedTableAppActivity.class);
        ListView list = apps.findViewById(R.id.activity_groupedtabledetails_listview);
        ShadowPackageManager pm = shadowOf(apps.getPackageManager());

        tapRow(list, 0);
        // Row 0 first asks to view a market: URI, and the test expects that request.
        assertEquals("market://details?id=de.rennemex.demo", nextStarted().getDataString());
        // a device without a store app opens the store's web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("de.rennemex.browser", "de.rennemex.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, web);
        tapRow(list, 0);
        assertEquals("http://play.google.com/store/apps/details?id=de.rennemex.demo", nextStarted().getDataString());
        // Checks are turned off again, so later starts are recorded without a resolving activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        ComponentName demo = new ComponentName("de.rennemex.demo", "de.rennemex.demo.Main");
        pm.addActivityIfNotPresent(demo);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The demo package now has a launcher activity and counts as installed. The same row then
        // starts that app instead of the store.
        pm.addIntentFilterForActivity(demo, launcher);
        tapRow(list, 0);
        assertEquals("de.rennemex.demo", nextStarted().getComponent().getPackageName());

        ComponentName viewer = new ComponentName("de.rennemex.pdf", "de.rennemex.pdf.Viewer");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        pm.addIntentFilterForActivity(viewer, pdf);
        // Downloading the PDF needs write permission to external storage and a public Download
        // folder. Both are set up here before row 1 is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public Download folder lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        tapRow(list, 1);
        Intent open = nextStarted();
        assertEquals("application/pdf", open.getType());
        // The PDF is fetched from the server exactly once and is then opened with the
        // application/pdf type.
        assertEquals(1, server.requestsTo("/web/prospekt.pdf").size());
    }

    @Test
    public void itemsWithoutTheirTextFieldsStillOpenAndShare() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        // Edits the cache after the start, so the screens opened later read the trimmed JSON.
        // Article 1 loses its Text field in the details data and its Titel field in the recipe
        // data.
        editCache("GroupedTable_Details", c -> article(c, 1).remove("Text"));
        editCache("GroupedTable_Recipe", c -> article(c, 1).remove("Titel"));
        tapRow(open(host, dashboard, "Ratgeber", GroupedTableDetailsActivity.class).findViewById(R.id.activity_groupedtabledetails_listview), 1);
        Activity detail = host.runUntil(a -> a instanceof GroupedTableDetailsDetailActivity, 10000);
        assertTrue(Host.showing("Saisonkalender").test(detail));

        tapRow(open(host, dashboard, "Rezepte", GroupedTableRecipeActivity.class).findViewById(R.id.list), 1);
        Activity recipe = host.runUntil(Host.showing("Teig kneten, Aepfel belegen, 45 Minuten backen."), 10000);
        shadowOf(recipe).clickMenuItem(R.id.action_share);
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("45 Minuten backen"));
    }

    @Test
    public void screensLeftWhileTheirDataLoadsComeBackWithOneProgress() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        // With the articles removed from the cache, the recipe screen and the app screen have to
        // load their data again when opened.
        editCache("Recipes", c -> c.remove("articles"));
        editCache("GroupedTable_App", c -> c.remove("articles"));
        open(host, dashboard, "Rezept der Woche", RecipesActivity.class);
        // the user leaves and returns before the reload is done
        host.activities.get(host.activities.size() - 1).pause().stop().restart().resume();
        host.runUntil(Host.showing(App.getInstance().getString(R.string.no_data)), 10000);

        open(host, dashboard, "Apps", GroupedTableAppActivity.class);
        // Keeps the progress dialog shown on opening. After the same lifecycle round trip and 500
        // ms of settling, that dialog must no longer show.
        Dialog progress = ShadowDialog.getLatestDialog();
        host.activities.get(host.activities.size() - 1).pause().stop().restart().resume();
        host.settle(500);
        assertFalse(progress.isShowing());
    }

    /** The next activity the app asked for, waiting for background work; the host does not run it. */
    static Intent nextStarted() throws Exception {
        // Polls for at most 10 s: each pass idles the main looper, checks for a recorded start,
        // then sleeps 20 ms so background threads can go on.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // Fails the test if nothing was started within the 10 s.
        throw new AssertionError("nothing started");
    }

    /** A tap on the row at position, as the list shows it. */
    static void tapRow(AbsListView list, int position) {
        // Builds a fresh row from the adapter. If no click listener of the row handles
        // performClick (it returns false), the tap goes to the list's item-click listener with the
        // adapter's item id, as a touch on a list row does.
        View row = list.getAdapter().getView(position, null, list);
        if (!row.performClick()) {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
    }

    private static String badge(Activity activity) {
        android.widget.Button badge = activity.getWindow().getDecorView().findViewById(R.id.actionbar_notifcation_textview);
        // Returns an empty string when the badge is hidden, so an empty shopping list compares as
        // "".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static List<ShoppingListModel> shoppingList() {
        // Returns all shopping-list rows in the query's default order. The callers' get(0) depends
        // on that order.
        return App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list();
    }

    static <T extends Activity> T open(Host host, String drawerTitle, Class<T> cls) throws Exception {
        // Starts the app fresh each time, so each call begins on a new dashboard.
        return open(host, StartTest.startApp(host), drawerTitle, cls);
    }

    static <T extends Activity> T open(Host host, Activity dashboard, String drawerTitle, Class<T> cls) throws Exception {
        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        // The title must be present in the drawer. The position found is passed as both the
        // position and the id.
        int position = StartTest.drawerTitles(drawer).indexOf(drawerTitle);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // The Host waits up to 10 s for an activity of the requested class, and the result is cast
        // to that type.
        return cls.cast(host.runUntil(cls::isInstance, 10000));
    }

    /** Changes the data cached for a module, as a load that stored it so would. */
    static void editCache(String featureName, Consumer<JsonObject> edit) {
        CacheModelDao dao = App.getInstance().getDaoSession().getCacheModelDao();
        // The feature must already have a cache row, as after StartTest.startApp. unique() picks
        // the single row stored under that feature name.
        CacheModel row = dao.queryBuilder().where(CacheModelDao.Properties.FeatureName.eq(featureName)).unique();
        JsonObject value = JsonParser.parseString(row.getValue()).getAsJsonObject();
        edit.accept(value);
        row.setValue(value.toString());
        // Writes the edited JSON back to the same row. The app then reads it as if a load had
        // stored it.
        dao.update(row);
    }

    static JsonObject article(JsonObject cached, int index) {
        // Returns the article at this index in the cached "articles" array.
        return cached.getAsJsonArray("articles").get(index).getAsJsonObject();
    }
}
