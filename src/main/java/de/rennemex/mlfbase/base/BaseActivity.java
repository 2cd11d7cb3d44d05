package de.rennemex.mlfbase.base;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.receiver.PushBroadcastReceiver;

/**
 * Base of the plain feature screens. While resumed it is registered on the bus and shows push
 * dialogs through a PushBroadcastReceiver registered with this activity as context.
 */
public class BaseActivity extends Activity {

    private PushBroadcastReceiver pushReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        pushReceiver = registerPushReceiver(this);
        registerOnBus(this);
    }

    @Override
    protected void onPause() {
        unregisterFromBus(this);
        unregisterReceiver(pushReceiver);
        super.onPause();
    }

    /**
     * A subclass may have registered itself already; Otto's "already registered" is ignored.
     */
    static void registerOnBus(Object object) {
        try {
            BusProvider.getInstance().register(object);
        } catch (IllegalArgumentException e) {
            // already registered
        }
    }

    static void unregisterFromBus(Object object) {
        try {
            BusProvider.getInstance().unregister(object);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    static PushBroadcastReceiver registerPushReceiver(Context context) {
        PushBroadcastReceiver receiver = new PushBroadcastReceiver();
        IntentFilter filter = new IntentFilter(PushBroadcastReceiver.ACTION_SHOWPUSHDIALOG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        return receiver;
    }
}
