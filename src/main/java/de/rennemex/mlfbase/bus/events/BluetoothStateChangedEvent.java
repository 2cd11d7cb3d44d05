/*
 * Event payload carrying one flag for whether Bluetooth is on.
 */
package de.rennemex.mlfbase.bus.events;

public class BluetoothStateChangedEvent {

    public boolean isOn = false;

    public BluetoothStateChangedEvent(boolean isOn) {
        this.isOn = isOn;
    }
}
