package de.rennemex.mlfbase.utility;

import android.content.Context;
import android.content.Intent;

import de.rennemex.mlfbase.receiver.PushBroadcastReceiver;

public class PushUtils {

    /**
     * Asks the registered PushBroadcastReceiver to show the next unopened push message.
     */
    public static void startPushBroadcast(Context context) {
        Intent intent = new Intent(PushBroadcastReceiver.ACTION_SHOWPUSHDIALOG);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
