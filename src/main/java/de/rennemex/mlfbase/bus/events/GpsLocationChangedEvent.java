/*
 * Event payload carrying one flag for whether GPS location is on.
 */
package de.rennemex.mlfbase.bus.events;

public class GpsLocationChangedEvent {

    public boolean isOn = false;

    public GpsLocationChangedEvent(boolean isOn) {
        this.isOn = isOn;
    }
}
