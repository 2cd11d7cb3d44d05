/*
 * Adds survey-service app key and URL getters to a list feature config, and both read module
 * strings on each call.
 */
package de.rennemex.mlfbase.utility.config;

public class AskTheExpertConfig extends ListFeatureConfig {
    public AskTheExpertConfig(String featureName) {
        super(featureName);
    }

    public String getSurveyServiceAppKey() {
        return module.getString("SurveyServiceAppKey");
    }

    public String getSurveyServiceUrl() {
        return module.getString("SurveyServiceUrl");
    }

}
