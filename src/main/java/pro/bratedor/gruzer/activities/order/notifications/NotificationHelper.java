/*
 * Schedules and cancels a one-shot alarm that broadcasts to NotificationAlarmReceiver after a
 * given number of seconds, with the text as the "message" extra. Both methods build the same
 * intent with request code 0, so at most one such alarm is pending. Registering again replaces the
 * pending alarm, and unregisterTimer finds it by the same intent match, which ignores extras.
 */
package pro.bratedor.gruzer.activities.order.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ru.ixtalia.tools.log.ALog;

public class NotificationHelper {

    public static void registerTimer(Context context, int secondsInterval, String text) {

        ALog.info("===== registerTimer");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(context, text), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An absolute wall-clock time, as RTC_WAKEUP expects. For example, 90 seconds adds 90000
        // ms to the current time.
        long when = System.currentTimeMillis() + secondsInterval * 1000;

        // Picks the most exact call the device offers. From M, the alarm also fires while the
        // device idles in Doze; from KITKAT, setExact keeps it on time; before KITKAT, plain set
        // was already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        }
    }

    public static void unregisterTimer(Context context) {
        ALog.info("===== unregisterTimer");

        // FLAG_NO_CREATE returns null when no matching pending intent exists, so nothing is
        // created just to cancel it. The empty text does not matter because extras are not part of
        // the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(context, ""), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            ALog.info("===== null");
        } else {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            ALog.info("===== not null");
        }
    }

    private static Intent getIntent(Context context, String text) {
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra("message", text);
        return intent;
    }
}
