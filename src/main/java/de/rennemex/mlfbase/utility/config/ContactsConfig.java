package de.rennemex.mlfbase.utility.config;

import java.util.List;

/**
 * Config getter for "Contacts"-Feature
 */
public class ContactsConfig extends BaseConfig
{

    //------------------------------------------------------------------------------------
    // Constantes
    //------------------------------------------------------------------------------------
    public static final String LIST_IMAGE_FIELD = "ListImageField";


    //------------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------------
    public ContactsConfig(String featureName)
    {
        // All getters below read from the module that BaseConfig holds for this feature name. The
        // key strings must match the config names exactly, so renaming one breaks its lookup.
        // showChatLoginState reads through getBoolOrDefault, while the other flags use plain
        // getBool.
        super(featureName);
    }



    //------------------------------------------------------------------------------------
    // Methods to retrieve the config
    //------------------------------------------------------------------------------------
    /**
     * Field from the contact to manage his chat eligbility
     *
     * @return ODATA field name
     */
    public String getChatEnabledField()
    { return module.getString("ChatEnabledField"); }

    /**
     * Field from the contact for the chat password
     *
     * @return ODATA field name
     */
    public String getChatPwdField()
    { return module.getString("ChatPwdField"); }

    /**
     * Text for the toolbar title of the detail view
     *
     * @return ODATA field name
     */
    public String getDetailsTitleField()
    { return module.getString("DetailsTitleField"); }

    /**
     * Label for Google analytics tracking
     *
     * @return Label
     */
    @Override
    public String getTitleAnalytics()
    { return module.getString("TitleAnalytics"); }

    /**
     * Text for the text element of a list item
     *
     * @return ODATA field name
     */
    public String getItemTextField()
    { return module.getString("ItemTextField"); }

    /**
     * Whether the chat login state is shown
     *
     * @return boolean
     */
    public boolean showChatLoginState()
    { return module.getBoolOrDefault("ShowChatLoginState"); }

    /**
     * The image field in a list item
     *
     * @return ODATA field name
     */
    public String getListImageField()
    { return module.getString(LIST_IMAGE_FIELD); }

    /**
     * Activates the icon next to the list-item
     *
     * @return boolean
     */
    public boolean isListImageEnabled()
    { return module.getBool("ListImageEnabled"); }

    /**
     * The second text field in a list item
     *
     * @return ODATA field name
     */
    public String getListText2Field()
    { return module.getString("ListText2Field"); }

    /**
     * Activates the subtitle
     *
     * @return boolean
     */
    public boolean isListText2Enabled()
    { return module.getBool("ListText2Enabled"); }

    /**
     * Activates the grouping in the list
     *
     * @return boolean
     */
    public boolean isListIndexAndGroupingEnabled()
    { return module.getBool("ListIndexAndGroupingEnabled"); }

    /**
     * Returns the FontColor of the Source Badge
     * @return Int Value containing the Color
     */
    public int getSourceBadgeFontColor()
    { return module.getColorAsInt("SourceBadgeFontColor"); }

    /**
     * Returns the BackColor of the Source Badge
     * @return Int Value containing the Color
     */
    public int getSourceBadgeBackColor()
    { return module.getColorAsInt("SourceBadgeBackColor"); }

    /**
     * ODATA field names the list search looks in, returned as the config's string list.
     */
    public List<String> getListSearchFields()
    { return module.getStringList("ListSearchFields"); }

   /**
    * Flag for the list search, read as a plain boolean from this feature's config.
    */
   public boolean isListSearchEnabled()
    { return module.getBool("ListSearchEnabled"); }


}
