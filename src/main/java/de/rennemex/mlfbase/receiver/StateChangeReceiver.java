/*
 * Turns three system broadcasts into bus events that each carry one on/off flag. onReceive sees
 * these actions only when it is registered with getIntentFilter. The network and location branches
 * ask the system for the current state. The Bluetooth branch reads the new state from the
 * broadcast itself.
 */
package de.rennemex.mlfbase.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.BluetoothStateChangedEvent;
import de.rennemex.mlfbase.bus.events.GpsLocationChangedEvent;
import de.rennemex.mlfbase.bus.events.NetworkStateChangedEvent;
import de.rennemex.mlfbase.utility.CheckUtil;
import de.rennemex.mlfbase.utility.NetworkStateUtil;

/**
 * Posts the network, Bluetooth and location changes that the system broadcasts on the bus.
 */
public class StateChangeReceiver extends BroadcastReceiver {

    /**
     * Keep these actions in step with the branches in onReceive: an action added only here is
     * received and then ignored.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            BusProvider.getInstance().post(new NetworkStateChangedEvent(NetworkStateUtil.isOnline(context)));
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra falls back to ERROR. Any state but STATE_ON posts false, so
            // STATE_TURNING_ON counts as off.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            BusProvider.getInstance().post(new BluetoothStateChangedEvent(state == BluetoothAdapter.STATE_ON));
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            // Posts true when either the GPS or the network location provider is enabled.
            BusProvider.getInstance().post(new GpsLocationChangedEvent(CheckUtil.isLocationServicesAvailable(context)));
        }
    }
}
