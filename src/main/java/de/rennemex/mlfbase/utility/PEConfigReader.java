/*
 * Reads the cached app configuration, stored as JSON under "CACHE_CONFIG", and answers lookups of
 * per-feature sections as ConfigModule objects. getInstance builds the shared instance and decides
 * kiosk mode from the preferences or the config's Settings section. When a config is present, it
 * then fills the static menu lists allModules and firstLevelModulesWithDashboardIcons. Lookups of
 * the App section are redirected to the Kiosk section whenever kiosk mode is on, so these lists
 * depend on that flag being set first. getDashboardIcons pages through the dashboard list six at a
 * time, and getFeature and getFirstFeatureName search allModules.
 */
package de.rennemex.mlfbase.utility;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PEConfigReader {

    /**
     * Shared instance; it is replaced on every forced getInstance call.
     */
    public static PEConfigReader instance;

    /**
     * Holds up to six first-level feature names whose section has a "DashboardIcon", in main menu
     * order. getInstance and reinit rebuild it.
     */
    public static List<String> firstLevelModulesWithDashboardIcons = new ArrayList<>();
    public static List<String> firstLevelModulesWithTableIcons = new ArrayList<>();

    /**
     * Flattened list of menu entries: main menu entries first, with the entries of each submenu
     * appended after them. getAllModulesRecursively rebuilds it.
     */
    public static List<ACKFeaturePair> allModules = new ArrayList<>();

    /**
     * Root JSON object of the cached config, keyed by feature section name. It is null when
     * reading or parsing failed.
     */
    private JsonObject configObject;

    /**
     * True when kiosk mode is on; it makes lookups of the App section read the Kiosk section
     * instead.
     */
    public boolean UseKiosk = false;

    public PEConfigReader() {
        // Any failure reading the cache leaves configObject null, and so does a root that is not a
        // JSON object, because the cast then throws; getInstance and getModule check for that
        // null.
        try {
            configObject = (JsonObject) new JsonParser().parse(FilePersister.getInstance().readString("CACHE_CONFIG"));
        } catch (Exception e) {
            configObject = null;
        }
    }

    public static PEConfigReader getInstance(boolean forceCreate) {

        // A forced call rebuilds the instance even if one exists, so a newly cached config is read
        // again.
        if (instance == null || forceCreate) {
            instance = new PEConfigReader();
            // Kiosk mode is reset first and only switched back on by one of the two checks below.
            // The stored preference wins, and the config's Settings default is consulted only when
            // the preference is off.
            App.getInstance().kioskModeActive = false;

            if(App.preferences.getBoolean(App.KioskEnabledKey, false)) {
                App.getInstance().kioskModeActive = true;
                instance.UseKiosk = true;
            } else if(instance.configObject != null && getModule(Feature.Settings).getBool("KioskModeDefaultValue")){
                App.getInstance().kioskModeActive = true;
                instance.UseKiosk = true;
            }

            // These run after UseKiosk is set because App lookups are redirected to the Kiosk
            // section once kiosk mode is on. Without a config the lists stay as they were.
            if (instance.configObject != null) {
                instance.getAllModulesRecursively();
                instance.getAllFirstLevelModulesWithDashboardIcons();
            }
        }
        return instance;
    }

    private Feature getMainFeature() {
        return getInstance(false).UseKiosk ? Feature.Kiosk : Feature.App;
    }

    /**
     * Returns the named section, or null when there is no config or the section is absent. Each
     * call wraps a fresh ConfigModule; for example, with kiosk mode on, getModule(Feature.App)
     * reads "Kiosk".
     */
    public static ConfigModule getModule(Feature feature) {

        if (getInstance(false).UseKiosk) {
            Logger.LogDebug("KioskMode used--");
        } else {
            Logger.LogDebug("Normal mode (App) used--");
        }

        if (feature == Feature.App && getInstance(false).UseKiosk) {
            feature = Feature.Kiosk;
        }

        if (getInstance(false).configObject != null && getInstance(false).configObject.get(feature.name()) != null) {
            Logger.LogDebug("PEConfigReader: Reading config for feature " + feature.name());
            return new ConfigModule(getInstance(false).configObject.get(feature.name()).getAsJsonObject());
        }

        return null;
    }

    /**
     * String form of getModule. "App" maps to "Kiosk" in kiosk mode, other names are looked up as
     * given, and an unknown name returns null.
     */
    public static ConfigModule getModuleByString(String feature) {

        if(TextUtils.isEmpty(feature))
            Logger.LogDebug("PEConfigReader: Reading config for NULL /Empty feature ");

        if (feature.equals("App")  && getInstance(false).UseKiosk) {
            feature = "Kiosk";
        }

        Logger.LogDebug("PEConfigReader: Reading config for feature " + feature);


        JsonElement element = getInstance(false).configObject.get(feature);


        if(element == null)
        {
            Logger.LogDebug("PEConfigReader:Feature not found:" + feature);
            return null;
        }

        return new ConfigModule(element.getAsJsonObject());

    }

    public static ConfigModule getAppModule() {
        return getModule(Feature.App);
    }

    /**
     * Returns the "Subfeatures" string list of the named section.
     */
    public static List<String> getSubModuleItems(String featureName) {
        List<String> SubModuleItems;

        getInstance(false);

        SubModuleItems = getModuleByString(featureName).getStringList("Subfeatures");

        return SubModuleItems;
    }

    /**
     * Rebuilds both static menu lists from the already loaded config without reading the cache
     * again.
     */
    public void reinit() {
        instance.getAllModulesRecursively();
        instance.getAllFirstLevelModulesWithDashboardIcons();
    }

    /**
     * Builds allModules from the parallel lists MainMenuFeatureTypes and MainMenuFeatures of the
     * App (or Kiosk) section, where index i of one list matches index i of the other.
     */
    private void getAllModulesRecursively() {

        getInstance(false);

        List<ACKFeaturePair> featurePairs = new CopyOnWriteArrayList<>();
        List<String> featureTypes = getModule(Feature.App).getStringList("MainMenuFeatureTypes");
        List<String> featureNames = getModule(Feature.App).getStringList("MainMenuFeatures");

        // Devices without a back camera leave out Barcode_Poster and Lens entries.
        boolean hasBackFacingCamera = App.hasBackFacingCamera();

        for (int i = 0; i < featureTypes.size(); i++) {
            if (!hasBackFacingCamera && (featureTypes.get(i).equals(Feature.Barcode_Poster.name()) || featureTypes.get(i).equals(Feature.Lens.name()))) {
                continue;
            }

            // WebApp entries whose own section sets "Visible" to false are left out; a missing
            // "Visible" counts as visible.
            if (featureTypes.get(i).equals(Feature.WebApp.name()) && !getModuleByString(featureNames.get(i)).getBoolOrDefault("Visible", true))
                continue;

            // Types that match no Feature constant are skipped without notice.
            boolean FeatureExists = false;

            for (Feature currFeature : Feature.values()) {
                if (featureTypes.get(i).equals(currFeature.name())) {
                    FeatureExists = true;
                    break;
                }
            }

            if (FeatureExists) {
                ACKFeaturePair currentFeaturePair = new ACKFeaturePair();
                try {
                    currentFeaturePair.FeatureType = Feature.valueOf(featureTypes.get(i));
                    currentFeaturePair.FeatureName = featureNames.get(i);
                    featurePairs.add(currentFeaturePair);
                } catch (Exception ignored) {
                }
            }

        }

        // A for-each over a CopyOnWriteArrayList walks a snapshot, so processSubmenuItems can
        // append to the list while this loop runs without a ConcurrentModificationException. The
        // appended nested submenus are handled by that method's own recursion.
        if (featureTypes.contains("SubMenu")) {
            for (ACKFeaturePair featurePair : featurePairs) {
                if (featurePair.FeatureType == Feature.SubMenu)
                    featurePairs = processSubmenuItems(featurePairs, featurePair.FeatureName);
            }
        }

        // The list is replaced as a whole rather than cleared and refilled.
        allModules = featurePairs;
    }

    /**
     * Returns the names of first-level entries in main menu order, applying the camera rule and,
     * for every type, the "Visible" flag of each entry's section. index keeps the position in
     * MainMenuFeatures aligned with the type being checked, so every path through the loop
     * advances it.
     */
    public static List<String> getAllFirstLevelModulesArray() {

        getInstance(false);
        List<String> result = new ArrayList<>();
        List<String> featureTypes = getModule(Feature.App).getStringList("MainMenuFeatureTypes");
        int index = 0;
        boolean hasBackFacingCamera = App.hasBackFacingCamera();

        for (String featureType : featureTypes) {
            if (!hasBackFacingCamera && (featureType.equals(Feature.Barcode_Poster.name()) || featureType.equals(Feature.Lens.name()))) {
                index++;
                continue;
            }

            if(!getModuleByString(getModule(Feature.App).getStringList("MainMenuFeatures").get(index)).getBoolOrDefault("Visible", true)) {
                index++;
                continue;
            }

            Feature[] features = Feature.values();
            // A name is added once for each matching Feature constant, so an unknown type adds
            // nothing.
            for (Feature feature : features) {
                if (featureType.equals(feature.name())) {
                    result.add(getModule(Feature.App).getStringList("MainMenuFeatures").get(index));
                }
            }

            index++;
        }


        return result;

    }

    /**
     * Keeps the first six first-level entries whose section has a "DashboardIcon"; for example,
     * eight candidates with icons yield only the first six.
     */
    private void getAllFirstLevelModulesWithDashboardIcons() {
        List<String> result = new ArrayList<>();
        List<String> possibleModules = getAllFirstLevelModulesArray();

        for (String featureName : possibleModules) {
            if (result.size() >= 6)
                break;
            if (getModuleByString(featureName).getString("DashboardIcon") != null) {
                result.add(featureName);
            }
        }

        firstLevelModulesWithDashboardIcons = result;
    }

    /**
     * Returns the icon values for one page of six dashboard entries; page 1 covers positions 6 to
     * 11. Positions past the end of the list throw inside the loop and are skipped, so the last
     * page may hold fewer than six and a page past the end is empty.
     */
    public static List<String> getDashboardIcons(int page,Context applicationContext) {
        List<String> result = new ArrayList<>();
        getInstance(false);
        int limit = 6;


        int counter = page*limit;
        int endCounter = page*limit+limit;

        for (int i = counter; i < endCounter; i++){
            try {
                String value = getModuleByString(firstLevelModulesWithDashboardIcons.get(i)).getString("DashboardIcon");
                result.add(value);
            }
            catch(Exception ex){
            }

        }

        return result;
    }


    /**
     * One menu entry: its Feature type and the section name used for config lookups. toString
     * returns the name.
     */
    public class ACKFeaturePair
    {
        public Feature FeatureType;

        public String FeatureName;

        @Override
        public String toString() {
            return FeatureName;
        }
    }


    /**
     * Appends the entries of a submenu section, read from its parallel lists SubfeatureTypes and
     * Subfeatures, to the given list and returns that list. A nested SubMenu entry is added
     * itself, and its children follow right after it through recursion. Unknown types are skipped,
     * and so are Barcode_Poster and Lens on devices without a back camera.
     */
    private List<ACKFeaturePair> processSubmenuItems(List<ACKFeaturePair> currentFeaturePairs, String subMenuName) {

        List<String> featureTypes = getModuleByString(subMenuName).getStringList("SubfeatureTypes");
        List<String> featureNames = getModuleByString(subMenuName).getStringList("Subfeatures");

        boolean hasBackFacingCamera = App.hasBackFacingCamera();

        for (int i = 0; i < featureTypes.size(); i++) {
            if (!hasBackFacingCamera && (featureTypes.get(i).equals(Feature.Barcode_Poster.name()) || featureTypes.get(i).equals(Feature.Lens.name()))) {
                continue;
            }

            ACKFeaturePair currentFeaturePair = new ACKFeaturePair();
            try {
                currentFeaturePair.FeatureType = Feature.valueOf(featureTypes.get(i));
            } catch (Exception exc)
            {
                continue;
            }
            currentFeaturePair.FeatureName = featureNames.get(i);
            currentFeaturePairs.add(currentFeaturePair);

            if (currentFeaturePair.FeatureType == Feature.SubMenu) {
                currentFeaturePairs = processSubmenuItems(currentFeaturePairs, currentFeaturePair.FeatureName);
            }
        }

        return currentFeaturePairs;
    }


    /**
     * Returns the type of the first entry in allModules with this name, or null for a null or
     * unknown name.
     */
    public static Feature getFeature(String featureName) {

        if (featureName != null) {

            for (ACKFeaturePair featurePair : allModules) {
                if (featurePair.FeatureName.equals(featureName))
                    return featurePair.FeatureType;
            }
        }

        return null;
    }

    /**
     * Returns the name of the first entry of this type, or an empty string when there is none.
     * Main menu entries are searched before submenu entries.
     */
    public static String getFirstFeatureName(Feature feature) {

        String featureName = "";

        for (ACKFeaturePair featurePair : allModules) {
            if (featurePair.FeatureType.equals(feature)) {
                featureName = featurePair.FeatureName;
                break;
            }
        }

        return featureName;


    }

    public static String getChatFeatureName() {
        return getFirstFeatureName(Feature.Chat);
    }


    /**
     * Adds the "Kiosk" prefix while kiosk mode is active, unless the name is empty or already
     * starts with "Kiosk". For example, "News" becomes "KioskNews", and "KioskNews" stays as it
     * is.
     */
    public static String addKioskPrefixIfNeed(String featureName) {
        String fName = featureName;
        if( !TextUtils.isEmpty(featureName) && !featureName.startsWith("Kiosk") && App.getInstance().kioskModeActive)
            fName = addKioskPrefix(featureName);

        return fName;
    }

    public static String addKioskPrefix(String featureName)
    {
        return String.format("Kiosk%s", featureName);
    }
}
