/*
 * Sends an action-only, extra-free local broadcast, and registers and unregisters receivers for
 * it. LocalBroadcastManager keeps delivery within the app's own process.
 */
package pro.bratedor.gruzer.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class LocationTrackUpdatedBroadcast {

    /**
     * Used both when sending and in the registration filter, so the two must stay equal.
     */
    private static final String intentAction = "LocationTrackUpdatedBroadcastIntent";

    public static void sendBroadcast(Context context) {
        Intent i = new Intent(intentAction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(intentAction));
    }

    /**
     * LocalBroadcastManager drops every filter for this receiver, including filters for other
     * actions it was registered with.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
