/*
 * Event payload carrying one flag for whether the network is online.
 */
package de.rennemex.mlfbase.bus.events;

public class NetworkStateChangedEvent {

    public boolean isOnline = false;

    public NetworkStateChangedEvent(boolean isOnline) {
        this.isOnline = isOnline;
    }
}
