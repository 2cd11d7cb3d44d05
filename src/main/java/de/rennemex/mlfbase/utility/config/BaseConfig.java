/*
 * Base class for feature configs. The constructor resolves the named feature's module through
 * PEConfigReader, caches the title, the details title and the content-groups flag, and copies the
 * group-password map from a fresh AppConfig. Subclasses read further keys from the protected
 * module field. When the name is empty or the lookup yields null, module stays null and exists is
 * false; isEnabled handles that case, but getters that read module need Exists() to be true.
 */
package de.rennemex.mlfbase.utility.config;

import android.text.TextUtils;

import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

import java.util.HashMap;

public abstract class BaseConfig {
    protected ConfigModule module;
    protected HashMap<String, String> groupPwd;
    protected boolean exists = false;
    protected String title;
    protected boolean areContentGroupEnabled;
    protected String featureName;
    protected String titleDetails;

    public BaseConfig(String featureName) {
        this.featureName = featureName;
        initModule(featureName);
    }

    public boolean Exists() {
        return exists;
    }

    public boolean isEnabled() {
        // Passes true as the default for Enabled, so an existing module is treated as enabled
        // unless it says otherwise.
        return exists && module.getBoolOrDefault("Enabled", true);
    }

    private void initModule(String featureName) {
        this.module = TextUtils.isEmpty(featureName) ? null : PEConfigReader.getModuleByString(featureName);
        this.exists = module != null;
        if (exists) {
            title = module.getString("Title");
            titleDetails = module.getString("TitleDetails");
            areContentGroupEnabled = module.getBoolOrDefault("ContentGroupsEnabled");
        } else {
            title = null;
            titleDetails = null;
            areContentGroupEnabled = false;
        }

        // Runs even when the feature is missing, so constructing any config also builds an
        // AppConfig and its password map.
        AppConfig ac = new AppConfig();
        groupPwd = ac.getContentGroupsPwd();
    }

    public String getCategory() {
        return module.getString("Category");
    }

    public String getTitle() {
        return title;
    }

    public String getTitleDetails() {
        return titleDetails;
    }

    public boolean areContentGroupsEnabled() {
        return areContentGroupEnabled;
    }

    public boolean isAccessControlEnabled() {
        return module.getBoolOrDefault("AccessControlEnabled");
    }

    public HashMap<String, String> getContentGroupsPwd() {
        return groupPwd;
    }

    public String getTitleAnalytics() {
        String title = module.getString("TitleAnalytics");
        // Example: title Agenda with group VIP gives "Agenda (VIP) ", including the trailing
        // space. If content groups are disabled or the group is empty, the raw title is returned.
        return areContentGroupsEnabled() && !TextUtils.isEmpty(ContentGroup.getInstance().getGroup())
                ? String.format("%s (%s) ", title, ContentGroup.getInstance().getGroup())
                : title;
    }

    public String getFeatureName() {
        return featureName;
    }

    public Feature getFeature() {
        return PEConfigReader.getFeature(featureName);
    }

    @Override
    public String toString() {
        return String.format("FeatureName: %s", featureName);
    }
}
