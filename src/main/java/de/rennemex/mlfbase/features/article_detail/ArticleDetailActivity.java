/*
 * Shows one cached article picked by intent extras and lets the user put it on the shopping list.
 * onCreate resolves the config module from CALLER_FEATURENAME, picks the cache type and the
 * shopping-list origin, and locates the item with findItem. The fields it shows come from
 * getField, which reads config keys that name item fields. The item and origin fields set in
 * onCreate are read later by onPrepareOptionsMenu and addToShoppingList, so the add action stays
 * hidden when no item was found. Without an item, a NoDataFragment replaces the content and the
 * views are left unfilled.
 */
package de.rennemex.mlfbase.features.article_detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.NoDataFragment;

import java.util.List;

/**
 * Detail of one cached article (an offer, a filtered-list article or an ArticleDetail module
 * item): title, image, subtitle, price and details text, with a menu item that puts it on the
 * shopping list.
 */
public class ArticleDetailActivity extends BaseActivity {

    /**
     * Name of the config module; read again by the menu code for ShoppingListEnabled and stored as
     * FromModule on new shopping-list rows.
     */
    private String featureName;
    /**
     * Shopping-list origin: the SHOPPINGLISTORIGIN extra if present, else the cache feature type's
     * name. Rows are matched on it together with the key.
     */
    private String origin;
    /**
     * The shown article, null when none was found; onPrepareOptionsMenu uses null to hide the add
     * action.
     */
    private JsonObject item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        ConfigModule module = PEConfigReader.getModuleByString(featureName);
        setTitle(module.getString("Title"));

        // Callers name the cache the article sits in; the ArticleDetail main screen does not, so
        // the module's own type is used.
        String type = getIntent().getStringExtra("CALLER_FEATURETYPE");
        // Feature.valueOf throws IllegalArgumentException for a type string that is not a Feature
        // constant.
        Feature featureType = type != null ? Feature.valueOf(type) : PEConfigReader.getFeature(featureName);
        // Falls back to ArticleDetail when the config yields no feature for the name.
        if (featureType == null) {
            featureType = Feature.ArticleDetail;
        }
        // Without the extra the origin is the type name, e.g. "ArticleDetail" on the fallback
        // path.
        origin = getIntent().hasExtra("SHOPPINGLISTORIGIN") ? getIntent().getStringExtra("SHOPPINGLISTORIGIN") : featureType.name();

        // The cache may give null; findItem maps null and empty arrays to null.
        item = findItem(CacheUtil.getFeatureOrNull(featureType, featureName));
        if (item == null) {
            getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            return;
        }

        // The item key wins over the list key. The title is kept for the analytics label below.
        String title = getField(module, "ItemTextField", "ListTextField");
        ((TextView) findViewById(R.id.textMaintitle)).setText(title);
        setText(R.id.textSubTitle, getField(module, "ItemSub1TextField", "ListText2Field"));
        String price = getField(module, "ItemPriceField");
        // A non-empty price gets a euro-sign prefix, e.g. "2,99" becomes "€ 2,99"; an empty one
        // hides the view through setText.
        setText(R.id.textPrice, price.isEmpty() ? "" : "\u20AC " + price);

        StringBuilder details = new StringBuilder();
        // Entries are trimmed before lookup, so spaces around field names in the config still
        // match; empty values are skipped.
        for (String field : module.getStringListOrNew("DetailsTextFields")) {
            String value = JsonUtils.getString(item, field.trim());
            if (!TextUtils.isEmpty(value)) {
                // The separator goes only between values: A and B give "A<br/>B", with no leading
                // break.
                details.append(details.length() > 0 ? "<br/>" : "").append(value);
            }
        }
        setText(R.id.textView, HtmlUtil.fromHtml(details.toString()));

        ImageView imageView = findViewById(R.id.imageView);
        String image = getField(module, "ItemImageField", "ListImageField");
        // Both an image value and an ImageService are needed to build the URL; otherwise the view
        // is hidden.
        if (image.isEmpty() || TextUtils.isEmpty(module.getString("ImageService"))) {
            imageView.setVisibility(View.GONE);
        } else {
            // The display width is passed for both size arguments.
            PEImageLoader.getInstance().displayImage(PEModulesUrlHelper.getImageUrlForPEImageService(module.getString("ImageService"), image, App.getInstance().DisplayWidth, App.getInstance().DisplayWidth), imageView);
        }

        ConfigModuleWrapper wrapper = new ConfigModuleWrapper(featureName);
        // The view name is the analytics title plus the details suffix; the label adds the article
        // title in parentheses.
        GA.trackView(wrapper.getTitleAnalytics(), wrapper.getTitleAnalytics() + MLFGaIntStrings.DetailsSuffix, wrapper.getTitle() + MLFGaIntStrings.DetailsSuffix + "(" + title + ")");
    }

    /**
     * By ARTICLEGUID (the part before "###"), else by ARTICLENUMBER, else the first article; null
     * when nothing matches.
     */
    private JsonObject findItem(JsonArray items) {
        if (items == null || items.size() == 0) {
            return null;
        }
        String guid = getIntent().getStringExtra("ARTICLEGUID");
        String number = getIntent().getStringExtra("ARTICLENUMBER");
        if (!TextUtils.isEmpty(guid)) {
            // Only the part before "###" is matched, because shopping-list keys append "###title"
            // to the guid; "abc###Milk" looks up "abc".
            JsonObject found = JsonUtils.findItemByArticleGuid(items, guid.split("###")[0]);
            // A result without an ArticleGuid member is treated as no match.
            return found.has("ArticleGuid") ? found : null;
        }
        if (!TextUtils.isEmpty(number)) {
            // ARTICLENUMBER is used only when no guid was given.
            return JsonUtils.findItemByArticleNumber(items, number);
        }
        // Without either extra, the first cached article is shown.
        return items.get(0).getAsJsonObject();
    }

    /**
     * The item's value of the field the first set config key names; "" when there is none.
     */
    private String getField(ConfigModule module, String... configKeys) {
        // Keys are tried in order. A later key is used only when an earlier one is unset or empty
        // in the config, not when the item lacks the named field.
        for (String key : configKeys) {
            String field = module.getString(key);
            if (!TextUtils.isEmpty(field)) {
                return JsonUtils.getString(item, field, "");
            }
        }
        return "";
    }

    private void setText(int viewId, CharSequence text) {
        TextView view = findViewById(viewId);
        view.setText(text);
        // Null or empty text hides the view, so callers pass "" to hide a row.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shown only when an article was found, HIDESHOPPINGLIST is not true, and the module does
        // not turn ShoppingListEnabled off (default on).
        menu.findItem(R.id.action_addtoshoppinglist).setVisible(item != null
                && !getIntent().getBooleanExtra("HIDESHOPPINGLIST", false)
                && PEConfigReader.getModuleByString(featureName).getBoolOrDefault("ShoppingListEnabled", true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_addtoshoppinglist) {
            // The database write runs synchronously here, so it is done before the toast appears.
            addToShoppingList();
            Toast.makeText(this, R.string.article_detail_added_to_shopping_list, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * As the offers list does: the row key is "guid###title"; an existing row of the same origin
     * grows by its step, else a row with quantity 1 is added. FromModule lets the shopping list
     * open this screen again.
     */
    private void addToShoppingList() {
        // The title is read again from config, so it matches what onCreate showed.
        String title = getField(PEConfigReader.getModuleByString(featureName), "ItemTextField", "ListTextField");
        String guid = item.get("ArticleGuid").getAsString();
        // A guid already holding "###" is used as it is; otherwise guid "abc" and title "Milk"
        // give key "abc###Milk".
        String key = guid.contains("###") ? guid : guid + "###" + title;

        ShoppingListModelDao dao = App.getInstance().getDaoSession().getShoppingListModelDao();
        List<ShoppingListModel> existing = dao.queryBuilder()
                .where(ShoppingListModelDao.Properties.Origin.eq(origin))
                .where(ShoppingListModelDao.Properties.ArticleGuid.eq(key))
                .list();
        // Only the first matching row changes, e.g. quantity 2 with step 1 becomes 3.
        if (!existing.isEmpty()) {
            ShoppingListModel model = existing.get(0);
            model.setQuantity(model.getQuantity() + model.getQuantityStep());
            dao.update(model);
        } else {
            // New rows start at quantity 1, with range 1 to 9999 and step 1.
            ShoppingListModel model = new ShoppingListModel();
            model.setItemName(title);
            model.setQuantity(1);
            model.setMinQuantity(1);
            model.setMaxQuantity(9999);
            model.setQuantityStep(1);
            model.setOrigin(origin);
            model.setCellMode(1);
            model.setArticleGuid(key);
            model.setFromModule(featureName);
            dao.insert(model);
        }
    }
}
