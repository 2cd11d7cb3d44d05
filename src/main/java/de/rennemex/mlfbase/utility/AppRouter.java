/*
 * Maps Feature values to activities in two ways: one lookup gives the feature's main page, the
 * other the page for a single item. Both return a new activity instance that callers such as
 * AccessControlIntentCreator use only for its class. Both return null for unmapped features or
 * when construction throws. Kiosk mode on the App singleton changes the result for Settings and
 * AskTheExpertDashboard, and the item lookup for Agenda also reads the cached feature data and
 * AgendaConfig.
 */
package de.rennemex.mlfbase.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.features.agenda.AgendaActivity;
import de.rennemex.mlfbase.features.agenda.AgendaEventDetailActivity;
import de.rennemex.mlfbase.features.agenda.AgendaPresentationDetailActivity;
import de.rennemex.mlfbase.features.agenda.bl.AgendaItem;
import de.rennemex.mlfbase.features.agenda.bl.AgendaUtils;
import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.ask_the_expert.AskTheExpertDashboardDetailActivity;
import de.rennemex.mlfbase.features.ask_the_expert.AskTheExpertDashboardListActivity;
import de.rennemex.mlfbase.features.ask_the_expert.AskTheExpertDetailActivity;
import de.rennemex.mlfbase.features.ask_the_expert.AskTheExpertListActivity;
import de.rennemex.mlfbase.features.barcode_poster.BarcodePosterActivity;
import de.rennemex.mlfbase.features.branches.BranchesActivity;
import de.rennemex.mlfbase.features.branches.BranchesDetailActivity;
import de.rennemex.mlfbase.features.chat.ChatsActivity;
import de.rennemex.mlfbase.features.contacts.ContactsActivity;
import de.rennemex.mlfbase.features.contacts.ContactsDetailActivity;
import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.features.events.EventsActivity;
import de.rennemex.mlfbase.features.events.EventsDetailActivity;
import de.rennemex.mlfbase.features.filteredlist_article.FilteredListArticleActivity;
import de.rennemex.mlfbase.features.flyer.FlyerActivity;
import de.rennemex.mlfbase.features.groupedtable.app.GroupedTableAppActivity;
import de.rennemex.mlfbase.features.groupedtable.details.GroupedTableDetailsActivity;
import de.rennemex.mlfbase.features.groupedtable.details.GroupedTableDetailsDetailActivity;
import de.rennemex.mlfbase.features.groupedtable.recipe.GroupedTableRecipeActivity;
import de.rennemex.mlfbase.features.groupedtable.recipe.GroupedTableRecipeDetailActivity;
import de.rennemex.mlfbase.features.groupedtable.web.GroupedTableWebActivity;
import de.rennemex.mlfbase.features.imprint.ImpressumActivity;
import de.rennemex.mlfbase.features.indexedlist.details.IndexListDetailsActivity;
import de.rennemex.mlfbase.features.indexedlist.details.IndexListDetailsDetailActivity;
import de.rennemex.mlfbase.features.indexedlist.poster.IndexListPosterActivity;
import de.rennemex.mlfbase.features.indexedlist.poster.IndexListPosterDetailActivity;
import de.rennemex.mlfbase.features.lens.LensActivity;
import de.rennemex.mlfbase.features.meal_of_the_day.MealOfTheDayActivity;
import de.rennemex.mlfbase.features.meal_of_the_day.MealOfTheDayDetailActivity;
import de.rennemex.mlfbase.features.offers.OffersActivity;
import de.rennemex.mlfbase.features.recipes.RecipesActivity;
import de.rennemex.mlfbase.features.settings.PinActivity;
import de.rennemex.mlfbase.features.settings.SettingsActivity;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.features.submenu.SubMenuActivity;
import de.rennemex.mlfbase.features.treasure_hunt.TreasureHuntActivity;
import de.rennemex.mlfbase.features.webapp.WebAppActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.config.AgendaConfig;

public class AppRouter {
    /**
     * The switch covers the features that have a page of their own. Branch goes straight to
     * BranchesDetailActivity, and features with no case, such as Kiosk or Email, return null, so
     * createDefaultIntent falls back to the dashboard.
     */
    public static Activity getActivityClassByFeatureKey(Feature featureKey) {
        try {
            switch (featureKey) {
                case Dashboard: {
                    return new DashboardActivity();
                }
                case LegalNotice: {
                    return new ImpressumActivity();
                }
                case WebApp: {
                    return new WebAppActivity();
                }
                case GroupedTable_Web: {
                    return new GroupedTableWebActivity();
                }
                case GroupedTable_Details: {
                    return new GroupedTableDetailsActivity();
                }
                case GroupedTable_Recipe: {
                    return new GroupedTableRecipeActivity();
                }
                case GroupedTable_App: {
                    return new GroupedTableAppActivity();
                }
                case IndexedList_Details: {
                    return new IndexListDetailsActivity();
                }
                case IndexedList_Poster: {
                    return new IndexListPosterActivity();
                }
                case FilteredList_Article: {
                    return new FilteredListArticleActivity();
                }
                case ArticleDetail: {
                    return new ArticleDetailActivity();
                }
                case Barcode_Poster: {
                    return new BarcodePosterActivity();
                }
                case Branch: {
                    return new BranchesDetailActivity();
                }
                case Branches: {
                    return new BranchesActivity();
                }
                case Events: {
                    return new EventsActivity();
                }
                case Flyer: {
                    return new FlyerActivity();
                }
                case Lens: {
                    return new LensActivity();
                }
                case Offers: {
                    return new OffersActivity();
                }
                case MealOfTheDay: {
                    return new MealOfTheDayActivity();
                }
                case Recipes: {
                    return new RecipesActivity();
                }
                case ShoppingList: {
                    return new ShoppingListActivity();
                }

                case SubMenu: {
                    return new SubMenuActivity();
                }
                case TreasureHunt: {
                    return new TreasureHuntActivity();
                }
                case Chat: {
                    return new ChatsActivity();
                }
                case Contacts: {
                    return new ContactsActivity();
                }
                case AskTheExpert: {
                    return new AskTheExpertListActivity();
                }
                case AskTheExpertDashboard: {
                    if (App.getInstance().kioskModeActive) {
                        return new AskTheExpertDashboardListActivity();
                    }
                }
                // outside kiosk mode AskTheExpertDashboard falls through to Agenda
                case Agenda:{
                    return new AgendaActivity();
                }
                case Settings: {
                    // Kiosk mode routes Settings through PinActivity instead of opening
                    // SettingsActivity directly.
                    return App.getInstance().kioskModeActive ? new PinActivity() : new SettingsActivity();
                }
                default: {
                    return null;
                }
            }
        } catch (Exception ex) {
            // An exception while constructing an activity gives null, the same result as an
            // unmapped feature.
            return null;
        }
    }

    /**
     * featureName and articleNumber are used only by the Agenda branch; every other case depends
     * on the feature alone. A null result tells createIntent there is no detail page, so it opens
     * the feature's main page instead.
     */
    public static Activity getDetailActivity(Feature featureKey, String featureName, String articleNumber) {
        try {
            switch (featureKey) {
                // Web entries open in WebAppActivity, and the intent builder adds the URL taken
                // from the item's configured field.
                case GroupedTable_Web: {
                    return new WebAppActivity();
                }
                case GroupedTable_Details: {
                    return new GroupedTableDetailsDetailActivity();
                }
                case GroupedTable_Recipe: {
                    return new GroupedTableRecipeDetailActivity();
                }
                case IndexedList_Details: {
                    return new IndexListDetailsDetailActivity();
                }
                case IndexedList_Poster: {
                    return new IndexListPosterDetailActivity();
                }
                // Filtered article lists and offers share the same article detail page.
                case FilteredList_Article:
                case Offers: {
                    return new ArticleDetailActivity();
                }
                case Branches: {
                    return new BranchesDetailActivity();
                }
                case Events: {
                    return new EventsDetailActivity();
                }
                case MealOfTheDay: {
                    return new MealOfTheDayDetailActivity();
                }
                case Contacts: {
                    return new ContactsDetailActivity();
                }
                case AskTheExpert: {
                    return new AskTheExpertDetailActivity();
                }
                case AskTheExpertDashboard: {
                    if (App.getInstance().kioskModeActive) {
                        return new AskTheExpertDashboardDetailActivity();
                    }
                }
                // outside kiosk mode AskTheExpertDashboard falls through to Agenda
                case Agenda: {
                    // Cached data is read under Feature.Agenda in this branch, also when
                    // AskTheExpertDashboard falls through here outside kiosk mode.
                    JsonArray jsonArray = CacheUtil.getFeatureOrNull(Feature.Agenda, featureName);
                    JsonObject item = null;
                    // Without an article number no item is looked up, and the branch ends without
                    // a detail page.
                    if (!TextUtils.isEmpty(articleNumber)) {
                        item = JsonUtils.findItemByArticleNumber(jsonArray, articleNumber);
                    }
                    if (item != null) {
                        AgendaConfig agendaConfig = new AgendaConfig(featureName);
                        // Details must be enabled both in the module's AgendaConfig and on the
                        // mapped item. A presentation item then opens the presentation detail
                        // page, and any other item opens the event detail page.
                        if (agendaConfig.isDetailsEnabled()) {
                            AgendaItem itemObject = AgendaUtils.mapJsonToItem(item, agendaConfig);
                            if (itemObject != null && itemObject.isDetailsEnabled()) {
                                if (itemObject.isPresentation())
                                    return new AgendaPresentationDetailActivity();
                                else return new AgendaEventDetailActivity();
                            }
                        }
                    }
                }
                // Agenda requests that find no item, or whose details are disabled, fall through
                // to here and get null.
                default: {
                    return null;
                }
            }
        } catch (Exception ex) {
            // Exceptions from the cache lookup, the item mapping or construction also give null
            // instead of propagating.
            return null;
        }
    }
}
