package de.rennemex.mlfbase.base;

import android.support.v4.app.FragmentActivity;

import de.rennemex.mlfbase.receiver.PushBroadcastReceiver;
import de.rennemex.mlfbase.receiver.StateChangeReceiver;

/**
 * Base of the screens with support fragments; like {@link BaseActivity}, registered on the bus
 * and for push dialogs and state changes while resumed, with the config's action bar colour.
 */
public class BaseFragmentActivity extends FragmentActivity {

    private PushBroadcastReceiver pushReceiver;
    private final StateChangeReceiver stateReceiver = new StateChangeReceiver();

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.colorActionBar(this);
        pushReceiver = BaseActivity.registerPushReceiver(this);
        BaseActivity.registerReceiver(this, stateReceiver, StateChangeReceiver.getIntentFilter());
        BaseActivity.registerOnBus(this);
    }

    @Override
    protected void onPause() {
        BaseActivity.unregisterFromBus(this);
        unregisterReceiver(pushReceiver);
        unregisterReceiver(stateReceiver);
        super.onPause();
    }
}
