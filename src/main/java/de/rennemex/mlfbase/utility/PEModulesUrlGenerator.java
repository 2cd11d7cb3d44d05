/*
 * Walks PEConfigReader.allModules in config order. It keeps only modules of a data feature type,
 * takes each feature name once, and skips modules without an ArticleService. It then adds the
 * dashboard banner request last. The feature type sets the limits, with TreasureHunt and Beacons
 * overriding the defaults. Each URL comes from buildUrl, which encodes every value and adds the
 * query with PEModulesUrlHelper.appendQuery. Each call returns a new list.
 */
package de.rennemex.mlfbase.utility;

import android.net.Uri;
import android.text.TextUtils;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.types.PEModuleRequestItem;
import de.rennemex.mlfbase.utility.config.BeaconsConfig;
import de.rennemex.mlfbase.utility.config.DashboardConfig;
import de.rennemex.mlfbase.utility.config.TreasureHuntConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the data requests of the current config: one per module of a data feature type that has
 * an ArticleService, plus the dashboard banner. The module data URL is
 * "<ArticleService>?PeServiceId=..&Category=..&MaxCount=..&SortField=..&SortOrder=..&UserGuid=&Udid=<PhoneID>".
 * PEDataService fills the empty UserGuid and drops Udid for the Azure cache.
 */
public class PEModulesUrlGenerator {

    /**
     * Only these types produce a request; a module of any other type is skipped even when it has
     * an ArticleService.
     */
    private static final Set<Feature> DATA_FEATURES = EnumSet.of(
            Feature.FilteredList_Article, Feature.Offers, Feature.GroupedTable_App, Feature.Branches, Feature.Branch,
            Feature.Events, Feature.MealOfTheDay, Feature.Recipes, Feature.Flyer,
            Feature.IndexedList_Poster, Feature.IndexedList_Details, Feature.GroupedTable_Recipe,
            Feature.GroupedTable_Details, Feature.Beacons, Feature.GroupedTable_Web,
            Feature.TreasureHunt, Feature.Contacts, Feature.AskTheExpert,
            Feature.AskTheExpertDashboard, Feature.Agenda, Feature.Tracks, Feature.Rooms);

    /**
     * Applies to every module except TreasureHunt and Beacons, which take their limits from their
     * own config classes.
     */
    private static final int DEFAULT_MAX_COUNT = 999;
    /**
     * Used when the chosen sort order is null or empty. This includes
     * TreasureHuntConfig.SORT_ORDER, which goes through the same check.
     */
    private static final String DEFAULT_SORT_ORDER = "Asc";

    public List<PEModuleRequestItem> getAllRequestItems() {
        List<PEModuleRequestItem> items = new ArrayList<>();
        // Feature names already handled. A name listed twice yields only its first request,
        // because add returns false the second time.
        Set<String> names = new HashSet<>();

        for (PEConfigReader.ACKFeaturePair pair : PEConfigReader.allModules) {
            if (!DATA_FEATURES.contains(pair.FeatureType) || !names.add(pair.FeatureName))
                continue;
            ConfigModule module = PEConfigReader.getModuleByString(pair.FeatureName);
            // A name PEConfigReader cannot resolve, or a module with no ArticleService, yields no
            // request at all.
            if (module == null || TextUtils.isEmpty(module.getString("ArticleService")))
                continue;

            int maxCount = DEFAULT_MAX_COUNT;
            String sortOrder = module.getString("SortOrder");
            // TreasureHunt replaces both the count and the module's sort order. Beacons replaces
            // only the count and keeps the module's SortOrder.
            if (pair.FeatureType == Feature.TreasureHunt) {
                maxCount = TreasureHuntConfig.MAX_COUNT_REQUEST;
                sortOrder = TreasureHuntConfig.SORT_ORDER;
            } else if (pair.FeatureType == Feature.Beacons) {
                maxCount = BeaconsConfig.MAX_COUNT_REQUEST;
            }

            // The item's Category is stored as "" when the config has none, matching the empty
            // Category parameter that encode writes into the URL.
            items.add(createItem(pair.FeatureName, pair.FeatureType.name(),
                    StringUtils.emptyIfNull(module.getString("Category")),
                    buildUrl(module.getString("ArticleService"), module.getString("PeServiceId"),
                            module.getString("Category"), maxCount, module.getString("SortField"),
                            TextUtils.isEmpty(sortOrder) ? DEFAULT_SORT_ORDER : sortOrder)));
        }

        // The banner row belongs to the first Dashboard feature, under the name the dashboard and
        // PEDataService look it up by.
        if (!TextUtils.isEmpty(PEConfigReader.getFirstFeatureName(Feature.Dashboard))) {
            // Refreshed before any banner getter below is read. Moving this after them would make
            // them read whatever DashboardConfig held before.
            DashboardConfig.refresh();
            if (!TextUtils.isEmpty(DashboardConfig.getBannerArticleService())) {
                // In kiosk mode the banner row is stored under the kiosk-prefixed name, so lookups
                // must use the same prefix.
                String name = App.getInstance().kioskModeActive
                        ? PEConfigReader.addKioskPrefix(Feature.Dashboard.name()) : Feature.Dashboard.name();
                // The item's category is always "AppBanner"; the configured banner category goes
                // only into the URL.
                items.add(createItem(name, Feature.Dashboard.name(), "AppBanner",
                        buildUrl(DashboardConfig.getBannerArticleService(), DashboardConfig.getBannerPeServiceId(),
                                DashboardConfig.getBannerCategory(), DashboardConfig.getBannerMaxCount(),
                                DashboardConfig.getBannerSortField(), DashboardConfig.getBannerSortOrder())));
            }
        }

        return items;
    }

    private static PEModuleRequestItem createItem(String name, String type, String category, String url) {
        PEModuleRequestItem item = new PEModuleRequestItem();
        item.ModuleName = name;
        item.ModuleType = type;
        item.Category = category;
        item.URL = url;
        return item;
    }

    private static String buildUrl(String articleService, String peServiceId, String category, int maxCount,
                                   String sortField, String sortOrder) {
        // Example: a service with no "?", PeServiceId "12", Category "Fresh Food", count 999,
        // SortField null, SortOrder "Asc" and PhoneID "abc" give
        // "<service>?PeServiceId=12&Category=Fresh%20Food&MaxCount=999&SortField=&SortOrder=Asc&UserGuid=&Udid=abc".
        return PEModulesUrlHelper.appendQuery(articleService,
                "PeServiceId=" + encode(peServiceId)
                        + "&Category=" + encode(category)
                        + "&MaxCount=" + maxCount
                        + "&SortField=" + encode(sortField)
                        + "&SortOrder=" + encode(sortOrder)
                        + "&UserGuid=&Udid=" + encode(App.getInstance().PhoneID));
    }

    private static String encode(String value) {
        // A null value becomes "" before encoding, so a missing setting yields an empty parameter
        // rather than the text "null".
        return Uri.encode(StringUtils.emptyIfNull(value));
    }
}
