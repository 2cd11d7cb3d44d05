package de.rennemex.mlfbase.bus.events;

/**
 * Bus event for a finished config load from the portal or the file cache: error means no config could be had,
 * newConfig that a new config was stored.
 */
public class ConfigLoadedCompleteEvent {

    public boolean error = false;
    public boolean newConfig = false;

    public ConfigLoadedCompleteEvent(boolean error, boolean newConfig) {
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
