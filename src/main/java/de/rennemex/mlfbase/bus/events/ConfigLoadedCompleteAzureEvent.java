package de.rennemex.mlfbase.bus.events;

/**
 * Bus event for a finished config load from the Azure config cache: error means no config could be had,
 * newConfig that a new config was stored.
 */
public class ConfigLoadedCompleteAzureEvent {

    public boolean error = false;
    public boolean newConfig = false;

    public ConfigLoadedCompleteAzureEvent(boolean error, boolean newConfig) {
        this.error = error;
        this.newConfig = newConfig;
    }

    public boolean isError() {
        return error;
    }

    public boolean isNewConfig() {
        return newConfig;
    }
}
