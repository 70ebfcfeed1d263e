/*
 * Sends and listens for a local, action-only broadcast with no extras. Every receiver registered
 * through registerReceiver gets each intent sent by sendBroadcast.
 */
package pro.bratedor.gruzer.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class SessionClosedFromServerBroadcast {

    private static final String intentAction = "SessionClosedFromServerBroadcastIntent";

    /**
     * Delivery is asynchronous, so receivers run after this method returns.
     */
    public static void sendBroadcast(Context context) {
        Intent i = new Intent(intentAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(intentAction));
    }

    /**
     * Unregistering also removes the receiver from any other actions registered with the same
     * instance.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
