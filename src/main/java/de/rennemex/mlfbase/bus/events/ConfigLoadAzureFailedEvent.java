package de.rennemex.mlfbase.bus.events;

/**
 * Bus event for a failed config load from the Azure config cache.
 */
public class ConfigLoadAzureFailedEvent {
}
