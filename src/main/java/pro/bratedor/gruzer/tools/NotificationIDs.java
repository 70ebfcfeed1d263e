/*
 * Hands out notification ids in separate ranges: a fixed workshift id, cycling ids 3000–3999 for
 * one-off notifications, and 1000 plus orderId mod 1000 for orders, e.g. order 12345 gives 1345.
 */
package pro.bratedor.gruzer.tools;

public class NotificationIDs {

    public static final int WORKSHIFT_SERVICE_NOTIFICATION_ID = 10;

    private static int randomNotifId = 3000;

    public static final int getNotificationForRandom() {
        // The counter is incremented before it is returned, so the first id is 3001; after 3999 it
        // reaches 4000 and wraps to 3000.
        randomNotifId++;
        if (randomNotifId >= 4000) {
            randomNotifId = 3000;
        }
        return randomNotifId;
    }

    public static final int getNotificationForOrder(long orderId) {
        return 1000 + hashTo1000(orderId);
    }

    private static int hashTo1000(long l) {
        return (int) (l % 1000);
    }

}
