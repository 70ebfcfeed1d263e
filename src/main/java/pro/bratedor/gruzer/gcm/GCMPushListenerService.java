package pro.bratedor.gruzer.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.activities.order.OrderActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.broadcasts.OrderUpdatedBroadcast;
import pro.bratedor.gruzer.tools.NotificationIDs;

/**
 * Handles a push: its "type" says what happened to the order "order_id". The order lists are
 * marked dirty, an open order screen is told its order changed, and a notification with the push's
 * "message" opens the order.
 */
public class GCMPushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String type = data.getString("type");
        if ("new_order".equals(type)) {
            GApp.cnt().getGcmUC().handleNewOrderAvailablePush();
        } else if ("order_assigned".equals(type)) {
            GApp.cnt().getGcmUC().handleOrderIsAssignedToYouPush();
        } else if ("order_canceled".equals(type)) {
            GApp.cnt().getGcmUC().handleOrderIsCanceledByUserPush();
        }

        String orderIdString = data.getString("order_id");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(data.getString("message"));
        builder.setSmallIcon(R.drawable.map_marker);
        builder.setAutoCancel(true);
        int notificationId;
        if (orderIdString != null) {
            long orderId = Long.parseLong(orderIdString);
            OrderUpdatedBroadcast.sendBroadcast(this, orderId);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, OrderActivity.createIntent(this, orderId), PendingIntent.FLAG_UPDATE_CURRENT));
            notificationId = NotificationIDs.getNotificationForOrder(orderId);
        } else {
            notificationId = NotificationIDs.getNotificationForRandom();
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
    }
}
