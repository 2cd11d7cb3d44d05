package de.rennemex.mlfbase.utility.config;

import android.text.TextUtils;

import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Config getter for the "SlideInMenu" feature (the dashboard's drawer menu). The module is the
 * first feature of type SlideInMenu, or else the config section named "SlideInMenu". Without a
 * module the menu is off.
 */
public class SlideInMenuConfig {

    private SlideInMenuConfig() {}

    private static ConfigModule getModule() {
        String featureName = PEConfigReader.getFirstFeatureName(Feature.SlideInMenu);
        return TextUtils.isEmpty(featureName)
                ? PEConfigReader.getModule(Feature.SlideInMenu)
                : PEConfigReader.getModuleByString(featureName);
    }

    /**
     * A present module without an "Enabled" key counts as enabled, as in BaseConfig.
     */
    public static boolean getEnabled() {
        ConfigModule module = getModule();
        return module != null && module.getBoolOrDefault("Enabled", true);
    }

    public static boolean getHideDashboardFeatures() {
        ConfigModule module = getModule();
        return module != null && module.getBoolOrDefault("HideDashboardFeatures", false);
    }
}
