package de.rennemex.mlfbase.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.receiver.PushBroadcastReceiver;
import de.rennemex.mlfbase.receiver.StateChangeReceiver;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.config.AppConfig;

/**
 * Base of the plain feature screens. While resumed it is registered on the bus, shows push
 * dialogs through a PushBroadcastReceiver registered with this activity as context, and posts
 * network, Bluetooth and location changes through a StateChangeReceiver. Its action bar takes the
 * config's NavBarBackColor.
 */
public class BaseActivity extends Activity {

    private PushBroadcastReceiver pushReceiver;
    private final StateChangeReceiver stateReceiver = new StateChangeReceiver();

    @Override
    protected void onResume() {
        super.onResume();
        colorActionBar(this);
        pushReceiver = registerPushReceiver(this);
        registerReceiver(this, stateReceiver, StateChangeReceiver.getIntentFilter());
        registerOnBus(this);
    }

    @Override
    protected void onPause() {
        unregisterFromBus(this);
        unregisterReceiver(pushReceiver);
        unregisterReceiver(stateReceiver);
        super.onPause();
    }

    /**
     * Once a config is loaded, the action bar takes the App module's NavBarBackColor; before that
     * (the splash screen at the first start) it keeps the theme's.
     */
    static void colorActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null && PEConfigReader.instance != null && PEConfigReader.getAppModule() != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(new AppConfig().getNavBarBackColor()));
        }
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
        registerReceiver(context, receiver, new IntentFilter(PushBroadcastReceiver.ACTION_SHOWPUSHDIALOG));
        return receiver;
    }

    static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
