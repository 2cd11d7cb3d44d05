package de.rennemex.mlfbase.utility.config;

/**
 * Extends BaseConfig with methods required by every feature with a List
 */
public class ListFeatureConfig extends BaseConfig
{

	/**
	 * Passes the unique feature name through; getters read the module BaseConfig holds for it.
	 */
	public ListFeatureConfig(String featureNameUnique) {
		super(featureNameUnique);
	}

	/**
	 * Field used in the odata model for the text shown in the list for each item
	 * @return String with ODATA Field Name
	 */
	public String getListTextField() {
		return module.getString("ListTextField");
	}


}
