/*
 * Exposes the beacon feature's settings: the article service and sort settings, a primary
 * proximity ID and a list of secondary ones, and the message, feature and feature-parameter field
 * keys for region entry and exit and for the near, immediate and far proximity levels. It also
 * exposes entry and exit sounds and the error texts. The class builds on BaseConfig, so module is
 * resolved once in the constructor and each getter reads its key on every call. The no-argument
 * constructor takes only the first configured feature of type Beacons.
 */
package de.rennemex.mlfbase.utility.config;

import android.text.TextUtils;

import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

public class BeaconsConfig extends BaseConfig {
    /**
     * Key names are kept as public constants and are used by the valid-from and valid-until
     * getters below.
     */
    public static final String VALID_FROM_FIELD = "ValidFromField";
    public static final String VALID_UNTIL_FIELD = "ValidUntilField";
    public static final int MAX_COUNT_REQUEST = 999;

    public BeaconsConfig() {
        // Delegates with the first Beacons feature name from PEConfigReader. An empty name leaves
        // module null and Exists() false.
        this(PEConfigReader.getFirstFeatureName(Feature.Beacons));
    }

    public BeaconsConfig(String featureName) {
        super(featureName);
    }

    public int getUpdateIntervalInMinutes() {
        return module.getInt("UpdateIntervalInMinutes");
    }

    public String getValidFromField() {
        return module.getString(VALID_FROM_FIELD);
    }

    public String getValidUntilField() {
        return module.getString(VALID_UNTIL_FIELD);
    }

    public String getArticleService() {
        return module.getString("ArticleService");
    }

    public String getSortField() {
        return module.getString("SortField");
    }

    public String getSortOrder() {
        return module.getString("SortOrder");
    }

    public String getPrimaryProximityId() {
        return module.getString("PrimaryProximityId");
    }

    public String[] getSecondaryProximityIds() {
        // Splits on semicolons: "a;b" gives [a, b], and null or empty gives an empty array instead
        // of [""]. String.split drops trailing empty parts, so "a;b;" also gives [a, b], while
        // "a;;b" keeps an empty middle entry. Entries are not trimmed.
        String s =  module.getString("SecondaryProximityIds");
        return !TextUtils.isEmpty(s) ? s.split(";") : new String[0];
    }

    public String getProximityIdField() {
        return module.getString("ProximityIdField");
    }

    /**
     * The major, minor and proximity-ID field keys are read separately, and none is derived from
     * the others.
     */
    public String getMajorField() {
        return module.getString("MajorField");
    }

    /**
     * The region and proximity message keys follow one naming scheme, and the feature and param
     * getters below mirror it key for key. Adding a new event therefore means adding all three
     * keys.
     */
    public String getRegionEntryMessageField() {
        return module.getString("RegionEntryMessageField");
    }

    public String getRegionExitMessageField() {
        return module.getString("RegionExitMessageField");
    }

    public String getProximityNearMessageField() {
        return module.getString("ProximityNearMessageField");
    }

    public String getProximityImmediateMessageField() {
        return module.getString("ProximityImmediateMessageField");
    }

    public String getProximityFarMessageField() {
        return module.getString("ProximityFarMessageField");
    }

    public String getCloseButtonText() {
        return module.getString("CloseButtonText");
    }

    public String getMinorField() {
        return module.getString("MinorField");
    }

    public String getRegionEntryFeatureField() {
        return module.getString("RegionEntryFeatureField");
    }

    public String getRegionExitFeatureField() {
        return module.getString("RegionExitFeatureField");
    }

    public String getProximityNearFeatureField() {
        return module.getString("ProximityNearFeatureField");
    }

    public String getProximityImmediateFeatureField() {
        return module.getString("ProximityImmediateFeatureField");
    }

    public String getProximityFarFeatureField() {
        return module.getString("ProximityFarFeatureField");
    }

    public String getRegionEntryFeatureParamField() {
        return module.getString("RegionEntryFeatureParamField");
    }

    public String getRegionExitFeatureParamField() {
        return module.getString("RegionExitFeatureParamField");
    }

    public String getProximityNearFeatureParamField() {
        return module.getString("ProximityNearFeatureParamField");
    }

    public String getProximityImmediateFeatureParamField() {
        return module.getString("ProximityImmediateFeatureParamField");
    }

    public String getProximityFarFeatureParamField() {
        return module.getString("ProximityFarFeatureParamField");
    }

    public String getRegionEntrySound() {
        return module.getString("RegionEntrySound");
    }

    public String getRegionExitSound() {
        return module.getString("RegionExitSound");
    }

    /**
     * Read with getInt. No unit conversion happens here, so callers get the raw configured number.
     */
    public int getCacheTimeoutInSeconds() {
        return module.getInt("CacheTimeoutInSeconds");
    }

    public String getDiscoveryPeriodField() {
        return module.getString("DiscoveryPeriodField");
    }

    /**
     * Error hints, bodies, button texts and the error title are plain strings, and this class does
     * not choose between them by error type.
     */
    public String getErrorBeaconsHint() {
        return module.getString("ErrorBeaconsHint");
    }

    public String getErrorBluetoothHint() {
        return module.getString("ErrorBluetoothHint");
    }

    public String getErrorLocationHint() {
        return module.getString("ErrorLocationHint");
    }

    public String getErrorBluetoothBody() {
        return module.getString("ErrorBluetoothBody");
    }

    public String getErrorBeaconsBody() {
        return module.getString("ErrorBeaconsBody");
    }

    public String getErrorLocationBody() {
        return module.getString("ErrorLocationBody");
    }

    public String getSettingsButtonText() {
        return module.getString("SettingsButtonText");
    }

    public String getErrorButtonText() {
        return module.getString("ErrorButtonText");
    }

    public String getErrorTitle() {
        return module.getString("ErrorTitle");
    }
}
