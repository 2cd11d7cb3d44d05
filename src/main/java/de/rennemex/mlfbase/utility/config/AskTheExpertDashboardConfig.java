/*
 * Reads the same two survey-service keys as AskTheExpertConfig, here from the dashboard feature's
 * module, on top of the list feature getters.
 */
package de.rennemex.mlfbase.utility.config;

public class AskTheExpertDashboardConfig  extends ListFeatureConfig {
    public AskTheExpertDashboardConfig(String featureName) {
        super(featureName);
    }

    public String getSurveyServiceAppKey() {
        return module.getString("SurveyServiceAppKey");
    }

    public String getSurveyServiceUrl() {
        return module.getString("SurveyServiceUrl");
    }
}
