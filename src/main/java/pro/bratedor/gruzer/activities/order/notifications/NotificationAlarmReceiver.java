/*
 * Receives the broadcast that NotificationHelper schedules and reads its text from the "message"
 * extra. If any listener is registered in the static list, each listener gets the message and no
 * system notification is posted. Otherwise a notification with ID 2 is posted, and tapping it
 * opens CurrentOrderActivity with the message. The horn sound plays in both cases.
 * clearNotification cancels that same ID.
 */
package pro.bratedor.gruzer.activities.order.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.order.CurrentOrderActivity;

import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.tools.sound.SoundHelper;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    /**
     * Shared by onReceive and clearNotification, so a new post replaces the earlier notification
     * and a cancel removes whichever one is showing.
     */
    public static final int NOTIFICATION_ID = 2;
    /**
     * Static, so registrations outlive any single receiver instance. Each entry stays until
     * removeListener is called. Adding the same listener twice makes it receive every message
     * twice.
     */
    private static List<Listener> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {

        String message = intent.getStringExtra("message");

        ALog.info("ALAAAAARM !!! " + message);

        // With at least one listener the message goes only to the listeners; the notification
        // branch is skipped entirely.
        if (listeners.size() > 0) {
            for (Listener l : listeners) {
                l.notificationAlarmReceived(message);
            }
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(context.getString(R.string.current_order_timed_notification_title));
            mBuilder.setSmallIcon(R.drawable.map_marker);
            mBuilder.setContentText(message);
            mBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
                    .bigText(message));

            mBuilder.setAutoCancel(true);

            Intent actionIntent = CurrentOrderActivity.createIntentWithAlert(context, message);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the tap
            // carries the new message instead of an older one.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
        }

        // Outside the if/else, so the sound plays whether listeners handled the message or a
        // notification was posted.
        SoundHelper.playRingtoneAsync(context, R.raw.horn);
    }

    public static void clearNotification(Context context) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_ID);
    }

    public static void addListener(Listener l) {
        listeners.add(l);
    }

    public static void removeListener(Listener l) {
        listeners.remove(l);
    }

    public interface Listener {
        void notificationAlarmReceived(String message);
    }
}
