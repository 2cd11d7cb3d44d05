package de.rennemex.mlfbase.utility.config;

/**
 * Config getter for "Rooms"-Feature
 */
public class RoomsConfig extends ListFeatureConfig
{

	public RoomsConfig(String featureNameUnique)
	{
		super(featureNameUnique);
	}

	/**
	 * Field for the title of the details view
	 * @return ODATA Field name
	 */
	public String getDetailsTitleField()
	{
		return module.getString("DetailsTitleField");
	}

	/**
	 * Field which contains the image for details view
	 * @return ODATA field name
	 */
	public String getDetailsImageField()
	{
		return module.getString("DetailsImageField");
	}

	/**
	 * Fields that get displayed in the detail view
	 * @return String with the fields
	 */
	public String getDetailsTextFields()
	{
		// Returned as one string, exactly as stored in the config; this class does not split it
		// into separate fields.
		return module.getString("DetailsTextFields");
	}


}
