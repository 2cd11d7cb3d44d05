/*
 * Exposes the Dashboard feature's configuration through static getters that read keys from one
 * cached config module. The module and its feature name are looked up when the class loads and
 * again on each refresh(), so every getter reflects the last lookup. The tile getters instead take
 * a feature name and look up that feature's own module on every call. A few values are fixed in
 * code rather than read from config.
 */
package de.rennemex.mlfbase.utility.config;

import android.graphics.Color;

import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Config getter for "Dashboard"-Feature
 */
public class DashboardConfig
{
    //------------------------------------------------------------------------------------
    // Constantes
    //------------------------------------------------------------------------------------
    public static final String VALID_FROM_FIELD = "BannerValidFromField";
    /**
     * These two constants hold config key names, the same strings that getBannerValidFromField and
     * getBannerValidUntilField read; they are not field values.
     */
    public static final String VALID_UNTIL_FIELD = "BannerValidUntilField";

    public static final int DASHBOARD_MAX_COLUMNS = 3;  // number of dashboard columns
    public static final int DASHBOARD_MAX_ITEMS = 6;  // max number of dashboard items to display
    private static final int DASHBOARD_MARGIN_PERCENT = 5;  // margin of dashboard elements

    /**
     * Cached state shared by all static getters; initialize() always sets both together, so they
     * refer to the same feature.
     */
    private static ConfigModule dashboard;
    private static String featureName;


    //------------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------------
    private DashboardConfig(){}

    static {
        // Runs once when the class is first used, so the module is resolved before any static
        // getter executes.
        initialize();
    }

    private static void initialize()
    {
        // The feature name has to be resolved first because the module is looked up by it, and
        // getTitleAnalytics reuses it later.
        featureName = PEConfigReader.getFirstFeatureName(Feature.Dashboard);
        dashboard = PEConfigReader.getModuleByString(featureName);
    }

    /**
     * Repeats the lookup done at class loading; getters called afterwards read from the newly
     * resolved module.
     */
    public static void refresh()
    {
        initialize();
    }

    public static String getTitleImage()
    {
        return dashboard.getString("TitleImage");
    }



    //------------------------------------------------------------------------------------
    // Methods to retrieve the config
    //------------------------------------------------------------------------------------
    public static String getTitleText()     {return dashboard.getString("TitleText");}

    public static String getTitleAnalytics()
    {
      // Builds a new wrapper from the cached feature name on every call instead of reading the
      // cached module directly.
      return new ConfigModuleWrapper(featureName).getTitleAnalytics();
    }
    public static String getDashboardDefaultIcon()  {return dashboard.getString("DashboardDefaultIcon");}

    /**
     * Reads the tile text color from the given feature's module, which is fetched on each call; a
     * null feature name returns black instead of a configured color.
     */
    public static int getDashboardTextColor(String featureName)    {
      ConfigModule module = PEConfigReader.getModuleByString(featureName);
      return featureName != null ? module.getColorAsInt("DashboardTextColor") : Color.BLACK;
    }

    public static String getDashboardText1(String featureName)
    {
      ConfigModule module = PEConfigReader.getModuleByString(featureName);
      // A null feature name yields an empty string instead of a config value; getDashboardText2
      // follows the same rule.
      return featureName != null ? module.getString("DashboardText1") : "" ;
    }

    public static String getDashboardText2(String featureName)
    {
      ConfigModule module = PEConfigReader.getModuleByString(featureName);
      return featureName != null ? module.getString("DashboardText2") : "";
    }



  public static float getBannerDuration()  {return dashboard.getFloat("BannerDuration");}

  public static String getBannerValidFromField()   {
    return dashboard.getString("BannerValidFromField");
  }

  public static String getBannerValidUntilField()
  { return dashboard.getString("BannerValidUntilField"); }

  public static String getBannerArticleService()
  { return dashboard.getString("BannerArticleService"); }

  public static String getBannerImageField()
  { return dashboard.getString("BannerImageField"); }

  public static String getBannerBackColorField()
  { return dashboard.getString("BannerBackColorField"); }

  public static String getBannerIconField()
  { return dashboard.getString("BannerIconField"); }

  public static String getBannerBannerImageService()
  { return dashboard.getString("BannerImageService"); }

  /**
   * Read as a boolean; the matching expiration interval below is read as an int number of days.
   */
  public static boolean getBannerImageCacheEnabled()
  { return dashboard.getBool("BannerImageCacheEnabled"); }

  public static int getBannerImageCacheExpirationIntervalInDays() {
    return dashboard.getInt("BannerImageCacheExpirationIntervalInDays");
  }

  public static String getBannerPeServiceId()
  { return dashboard.getString("BannerPeServiceId"); }

  public static String getBannerFontColorField()
  { return dashboard.getString("BannerFontColorField"); }

  public static String getBannerSortField()
  { return dashboard.getString("BannerSortField"); }

  public static String getBannerDefaultImage()  {return dashboard.getString("BannerDefaultImage");}

  public static String getBannerDefaultBackColor()  {return dashboard.getString("BannerDefaultBackColor");}

  public static String getBannerDefaultIcon()     {return dashboard.getString("BannerDefaultIcon");}
  public static int getBannerDefaultFontColor()    {return dashboard.getColorAsInt("BannerDefaultFontColor");}

  public static String getBannerDefaultText1()  {return dashboard.getString("BannerDefaultText1");}

  public static String getBannerDefaultText2()  {return dashboard.getString("BannerDefaultText2");}


  public static String getBannerText1Field()
  { return dashboard.getString("BannerText1Field"); }

  public static String getBannerText2Field()
  { return dashboard.getString("BannerText2Field"); }

  public static String getBannerCategory() {
    return dashboard.getString("BannerCategory");
  }

  public static String getBannerFeatureItemField()   {
   return dashboard.getString("BannerFeatureItemField");
  }


  public static String getBannerFeatureField() {
    return dashboard.getString("BannerFeatureField");
  }



  /**
   * Fixed in code, not read from config: banner requests use a limit of 999.
   */
  public static int getBannerMaxCount() {
    return 999;
  }

  /**
   * Also fixed in code: banners are always requested in ascending order.
   */
  public static String getBannerSortOrder() {
    return "Asc";
  }


  /**
   * Returns the private 5 percent margin constant; no config key is involved.
   */
  public static int getMarginPercent() {
    return DASHBOARD_MARGIN_PERCENT;
  }
}
