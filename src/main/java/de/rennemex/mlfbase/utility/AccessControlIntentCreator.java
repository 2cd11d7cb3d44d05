/*
 * Builds launch intents for features named in the config. createIntent prefers a feature's detail
 * page for a given article guid, using AppRouter to pick the activity and the feature's cached
 * JSON to find the item's index. When that fails it falls back to the feature's own page, the
 * no-data page or the dashboard. Activities come back as instances and are used only for their
 * class. The email and chat helpers stand apart and read their settings from the config module or
 * from their parameters.
 */
package de.rennemex.mlfbase.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonArray;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.features.contacts.ContactsActivity;
import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.features.generic.NoDataActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;

public class AccessControlIntentCreator {

    /**
     * Reads Recipient, Subject, Body and Title from the feature's module and converts Body from
     * HTML. With a recipient the intent is typed message/rfc822 and carries the recipient as
     * EXTRA_EMAIL; without one it is a plain-text share. Both variants are wrapped in a chooser
     * titled by Title.
     */
    public static Intent createEmailIntent(String featureName) {
        ConfigModule configAC = PEConfigReader.getModuleByString(featureName);

        if (!TextUtils.isEmpty(configAC.getString("Recipient"))) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{configAC.getString("Recipient")});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, configAC.getString("Subject"));
            emailIntent.putExtra(Intent.EXTRA_TEXT, HtmlUtil.fromHtml(configAC.getString("Body")));
            return Intent.createChooser(emailIntent, configAC.getString("Title"));
        }
        else {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, configAC.getString("Subject"));
            emailIntent.putExtra(Intent.EXTRA_TEXT, HtmlUtil.fromHtml(configAC.getString("Body")));
            return Intent.createChooser(emailIntent, configAC.getString("Title"));
        }
    }

    /**
     * With a guid and a detail activity, a failed detail intent leads to the default page without
     * the guid when showDefaultAsFallback is set, or to the no-data page otherwise.
     */
    public static Intent createIntent(Feature feature, String featureName, String articleGuid, boolean showDefaultAsFallback) {
        Intent intent = null;
        if (!TextUtils.isEmpty(articleGuid)) {
            Activity detailActivity = AppRouter.getDetailActivity(feature, featureName, articleGuid);
            if (detailActivity != null) {
                intent = createDetailActivityIntent(feature, featureName, articleGuid, detailActivity.getClass());
                if (intent == null) {
                    if (showDefaultAsFallback) {
                        intent = createDefaultIntent(feature, featureName, null);
                    } else {
                        intent = createNoDataIntent(featureName);
                    }
                }
            }
        }
        // intent is still null only when the guid is empty or the feature has no detail activity;
        // the default page then receives the guid as ARTICLENUMBER.
        return intent != null ? intent : createDefaultIntent(feature, featureName, articleGuid);
    }

    /**
     * Opens ContactsActivity in chat mode and passes the feature name and article number under the
     * AFTER_LOGIN keys. It is built from the caller's context rather than the App instance.
     */
    public static Intent createChatAuthenticationIntent(Context context, String featureName, String articleNumber) {
        Intent intent = new Intent(context, ContactsActivity.class);
        intent.putExtra("IS_CHAT", true);
        intent.putExtra("CALLER_FEATURENAME_AFTER_LOGIN", featureName);
        intent.putExtra("CALLER_ARTICLENUMBER_AFTER_LOGIN", articleNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns null when the guid is empty, no cached data exists, the guid is not found, a web
     * item has an empty or missing URL, or Offers has DetailsEnabled off. The caller treats null as a cue to
     * fall back.
     */
    private static Intent createDetailActivityIntent(Feature feature, String featureName, String articleGuid, Class detailActivityClass) {
        if (TextUtils.isEmpty(articleGuid)) return null;

        JsonArray jsonArray = CacheUtil.getFeatureOrNull(feature, featureName);
        Intent intent = null;
        if (jsonArray != null) {
            // The item is looked up by the guid, and only a non-negative index builds an intent.
            // The detail activity receives that index together with the item's own ArticleGuid
            // field.
            int selectedIndex = JsonUtils.findItemIndexByArticleNumber(jsonArray, articleGuid);
            if (selectedIndex > -1) {
                intent = new Intent(App.getInstance(), detailActivityClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("SELECTEDINDEX", selectedIndex);
                intent.putExtra("ARTICLEGUID", jsonArray.get(selectedIndex).getAsJsonObject().get("ArticleGuid").getAsString());
                intent.putExtra("CALLER_FEATURENAME", featureName);
                // Features other than these two keep only the base extras.
                switch (feature) {
                    case GroupedTable_Web:
                        // The module's UrlField setting names the item field that holds the page
                        // URL.
                        String url = JsonUtils.getString(jsonArray, selectedIndex, PEConfigReader.getModuleByString(featureName).getString("UrlField"));
                        if (TextUtils.isEmpty(url)) return null;
                        intent.putExtra("URL", url);
                        intent.putExtra("TITLE", featureName);
                        break;
                    case Offers:
                        // getBool needs DetailsEnabled to exist in the Offers module; when it is
                        // false, no detail intent is made.
                        if (!PEConfigReader.getModuleByString(featureName).getBool("DetailsEnabled")) return null;
                        intent.putExtra("CALLER_FEATURETYPE", Feature.Offers.name());
                        intent.putExtra("SHOPPINGLISTORIGIN", Feature.Offers.name());
                        break;
                }
            }
        }
        return intent;
    }

    private static Intent createDefaultIntent(Feature feature, String featureName, String articleGuid) {
        // AppRouter returns an instance whose class is launched. A null means the feature has no
        // page, so the error is logged and the dashboard opens with the first Dashboard feature
        // name instead.
        Activity dynamicActivity = AppRouter.getActivityClassByFeatureKey(feature);
        Intent intent;
        if (dynamicActivity == null) {
            Logger.LogError(String.format("Activity for feature '%s' in createDefaultIntent() not found:", featureName));
            intent = new Intent(App.getInstance(), DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("CALLER_FEATURENAME", PEConfigReader.getFirstFeatureName(Feature.Dashboard));
        } else {
            intent = new Intent(App.getInstance(), dynamicActivity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("CALLER_FEATURENAME", featureName);
            if (!TextUtils.isEmpty(articleGuid)) intent.putExtra("ARTICLENUMBER", articleGuid);

            // In kiosk mode AppRouter maps Settings to PinActivity, which then receives
            // openRegularSettings=false.
            if (feature == Feature.Settings && App.getInstance().kioskModeActive)
                intent.putExtra("openRegularSettings", false);
        }
        return intent;
    }

    private static Intent createNoDataIntent(String featureName) {
        // Used when the detail target is missing and the caller asked not to fall back to the
        // default page.
        Intent intent = new Intent(App.getInstance(), NoDataActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CALLER_FEATURENAME", featureName);
        return intent;
    }
}
