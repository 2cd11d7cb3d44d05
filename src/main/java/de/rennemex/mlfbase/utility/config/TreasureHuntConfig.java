/*
 * Reads Treasure Hunt settings from the config module of one feature, which is resolved once in
 * the constructor and kept for the object's lifetime. Each getter reads one string or int key from
 * that module, and each key name equals the getter name without its "get" prefix. The sort order
 * and request count are fixed constants rather than config values.
 */
package de.rennemex.mlfbase.utility.config;

import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Config Getter for Treasure Hunt features
 */
public class TreasureHuntConfig
{

    //------------------------------------------------------------------------------------
    // Constantes
    //------------------------------------------------------------------------------------
    public static final String VALID_FROM_FIELD = "ValidFromField";
    /**
     * Both field constants are key names, equal to the keys that getValidFromField and
     * getValidUntilField read.
     */
    public static final String VALID_UNTIL_FIELD = "ValidUntilField";
    /**
     * Fixed request settings that are not read from config: ascending sort and a request count of
     * 3.
     */
    public static final String SORT_ORDER = "Asc";
    public static final int MAX_COUNT_REQUEST = 3;

    /**
     * Resolved once per instance; it is null when no module exists for the feature name.
     */
    private ConfigModule treasure;


    //------------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------------
    public TreasureHuntConfig(String featureName)
    {
        treasure = PEConfigReader.getModuleByString(featureName);

        // A missing module is only logged, and the object is still created. The getters need a
        // non-null module; with null they throw NullPointerException.
        if (treasure == null) {
            Logger.LogError("TreasureHuntConfig: module is null. FeatureName:" + featureName);
        }
    }



    //------------------------------------------------------------------------------------
    // Methods to retrieve the config
    //------------------------------------------------------------------------------------
    public String getValidFromField() {
        // Same key as VALID_FROM_FIELD, written here as a literal.
        return treasure.getString("ValidFromField");
    }
    public String getValidUntilField() {
        return treasure.getString("ValidUntilField");
    }
    public String getArticleService() {
        return treasure.getString("ArticleService");
    }

    public String getSortField()
    { return treasure.getString("SortField"); }

    /**
     * Final-screen settings: the image field, the description text and the fallback image.
     */
    public String getFinalImageField() {return treasure.getString("FinalImageField");}
    public String getFinalDescription() {return treasure.getString("FinalDescription");}
    public String getFinalDefaultImage() {return treasure.getString("FinalDefaultImage");}

    /**
     * Key names for the data fields that hold the proximity id and the major and minor values.
     */
    public String getProximityIdField() {return treasure.getString("ProximityIdField");}

    public String getMajorField() {return treasure.getString("MajorField");}
    public String getMinorField() {return treasure.getString("MinorField");}

    public String getNoItemsDescription() {return treasure.getString("NoItemsDescription");}

    /**
     * Error dialog texts: one body per cause (Bluetooth, location, BLE not supported), plus a
     * shared title and shared button texts.
     */
    public String getErrorBluetoothBody() {return treasure.getString("ErrorBluetoothBody");}
    public String getSettingsButtonText() {return treasure.getString("SettingsButtonText");}
    public String getErrorButtonText() {return treasure.getString("ErrorButtonText");}
    public String getErrorLocationBody() {return treasure.getString("ErrorLocationBody");}

    public String getErrorBleNotSupportedBody()
    {
        return treasure.getString("ErrorBleNotSupportedBody");
    }
    public String getErrorTitle() {return treasure.getString("ErrorTitle");}
    public String getFoundProximityField() {return treasure.getString("FoundProximityField");}
    public String getFoundMessageField() {return treasure.getString("FoundMessageField");}

    /**
     * Found-screen settings pair an image field with a default image, just as the final and
     * searching screens do.
     */
    public String getFoundMessageButtonText() {return treasure.getString("FoundMessageButtonText");}
    public String getFoundImageField() {return treasure.getString("FoundImageField");}
    public String getFoundDefaultImage() {return treasure.getString("FoundDefaultImage");}
    public String getTitleAnalytics() {return treasure.getString("TitleAnalytics");}
    public String getImageService() {return treasure.getString("ImageService");}
    public String getTitle() {return treasure.getString("Title");}
    public String getInstructionsButtonText() {return treasure.getString("InstructionsButtonText");}
    public String getInstructionsBody() {return treasure.getString("InstructionsBody");}
    public String getInstructionsTitle() {return treasure.getString("InstructionsTitle");}
    public String getSearchingDescription() {return treasure.getString("SearchingDescription");}
    public String getSearchingImageField() {return treasure.getString("SearchingImageField");}
    public String getSearchingDefaultImage() {return treasure.getString("SearchingDefaultImage");}
    public String getSearchingBeaconsText() {return treasure.getString("SearchingBeaconsText");}

    public String getCategory()
    {
        return treasure.getString("Category");
    }

    /**
     * Read with getInt; the key name gives minutes as the unit.
     */
    public int getUpdateIntervalInMinutes() {
        return treasure.getInt("UpdateIntervalInMinutes");
    }


}
