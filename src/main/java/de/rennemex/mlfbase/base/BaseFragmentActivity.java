package de.rennemex.mlfbase.base;

import android.support.v4.app.FragmentActivity;

import de.rennemex.mlfbase.receiver.PushBroadcastReceiver;

/**
 * Base of the screens with support fragments; like {@link BaseActivity}, registered on the bus
 * and for push dialogs while resumed.
 */
public class BaseFragmentActivity extends FragmentActivity {

    private PushBroadcastReceiver pushReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        pushReceiver = BaseActivity.registerPushReceiver(this);
        BaseActivity.registerOnBus(this);
    }

    @Override
    protected void onPause() {
        BaseActivity.unregisterFromBus(this);
        unregisterReceiver(pushReceiver);
        super.onPause();
    }
}
