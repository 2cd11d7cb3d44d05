/*
 * Concrete BaseConfig that adds nothing, so any feature module can be loaded by name.
 */
package de.rennemex.mlfbase.utility.config;

public class ConfigModuleWrapper extends BaseConfig {

    public ConfigModuleWrapper(String featureName) {
        super(featureName);
    }
}
