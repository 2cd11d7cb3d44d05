/*
 * Decides in its constructor whether a banner link should open a feature's overview or one item's
 * detail page; getBannerLinkPage reports the result. An unknown feature name leaves the result
 * None. A known one starts at Overview and moves to Details only when an article number is given
 * and the access checks pass. A final check against the feature's cached data moves Details back
 * to Overview when the item is not found.
 */
package de.rennemex.mlfbase.utility;

import android.text.TextUtils;

import com.google.gson.JsonArray;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.access.AccessControl;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

public class BannerLinkHelper {
    /**
     * Stays None only when PEConfigReader finds no feature by the given name.
     */
    private BannerLinkPage bannerLinkPage = BannerLinkPage.None;
    private JsonArray items;
    private Feature feature;

    public BannerLinkHelper(String featureName, String articleNumber) {
        feature = PEConfigReader.getFeature(featureName);

        if (feature != null) {
            bannerLinkPage = BannerLinkPage.Overview;

            if (!TextUtils.isEmpty(articleNumber)) {
                AccessControl accessControl = new AccessControl(featureName);

                // Details is granted at once when areContentGroupsEnabled, isAccessEnabled or
                // hasPassword is false; only the innermost case compares a password.
                if (accessControl.areContentGroupsEnabled()) {
                    if (accessControl.isAccessEnabled()) {
                        if (accessControl.hasPassword()) {
                            // The password accepted earlier for this feature is read from
                            // preferences. If none is stored, or the module's own password is
                            // empty, the app-wide accepted password is used.
                            String usedPassword = App.preferences.getString(App.AccessControlAcceptedPassword + featureName, "");

                            if (TextUtils.isEmpty(usedPassword) || accessControl.IsModulePasswordEmpty())
                                usedPassword = App.preferences.getString(App.AccessControlAcceptedPassword + "App", "");

                            boolean isPasswordValid = false;

                            // With content groups, the current group must be listed and its
                            // password must equal the stored one, so a missing group never
                            // matches. Without groups, the stored password must equal the module
                            // password.
                            if (accessControl.hasContentGroups()) {
                                String group = ContentGroup.getInstance().getGroup();
                                isPasswordValid = accessControl.getContentGroups().containsKey(group) && accessControl.getContentGroups().get(group).equals(usedPassword);
                            } else
                                isPasswordValid = usedPassword.equals(accessControl.getPassword());

                            if (isPasswordValid)
                                bannerLinkPage = BannerLinkPage.Details;
                        } else {
                            bannerLinkPage = BannerLinkPage.Details;
                        }
                    } else {
                        bannerLinkPage = BannerLinkPage.Details;
                    }
                } else {
                    bannerLinkPage = BannerLinkPage.Details;
                }
            }
        }

        if (bannerLinkPage == BannerLinkPage.Details) {
            // A Details result also needs the item in the cached feature data; otherwise the link
            // shows the overview.
            JsonArray jsonArray = CacheUtil.getFeatureOrNull(feature, featureName);
            if (jsonArray == null || JsonUtils.findItemByArticleNumber(jsonArray, articleNumber) == null)
                bannerLinkPage = BannerLinkPage.Overview;
        }
    }

    public BannerLinkPage getBannerLinkPage() {
        return bannerLinkPage;
    }
}
