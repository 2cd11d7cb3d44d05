package de.rennemex.mlfbase.utility.config;

/**
 * Config getter for "Tracks"-Feature
 */
public class TracksConfig extends ListFeatureConfig
{


	/**
	 * On top of the list config, this class only adds two colour field names.
	 */
	public TracksConfig(String featureNameUnique) {
		super(featureNameUnique);
	}


	/**
	 * Field for the article list item. Defines background color of an item
	 * @return ODATA field name
	 */
	public String getBackColorField()
	{
		return module.getString("BackColorField");
	}

	/**
	 * Field for the article list item. For font color
	 * @return ODATA field name
	 */
	public String getFontColorField()
	{
		return module.getString("FontColorField");
	}


}
