/*
 * Wraps a local broadcast that carries one order id as a long extra. The sender attaches the id,
 * and receivers read it back with getOrderIdFromIntent.
 */
package pro.bratedor.gruzer.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class OrderUpdatedBroadcast {

    private static final String intentAction = "OrderUpdatedBroadcastIntent";

    private static final String orderIdKey = "orderId";

    /**
     * Throws RuntimeException when the extra is absent, so the -1 default is never returned for a
     * missing key. An id that was actually sent as -1 comes back as -1.
     */
    public static long getOrderIdFromIntent(Intent i) {
        if(!i.hasExtra(orderIdKey))
            throw new RuntimeException("Invalid OrderUpdatedBroadcast intent");
        return i.getLongExtra(orderIdKey, -1L);
    }

    public static void sendBroadcast(Context context, long orderId) {
        Intent i = new Intent(intentAction);
        // Stored under orderIdKey, which getOrderIdFromIntent checks before reading.
        i.putExtra(orderIdKey, orderId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(intentAction));
    }

    /**
     * Removes the receiver from all of its registered filters, not only from this action.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
