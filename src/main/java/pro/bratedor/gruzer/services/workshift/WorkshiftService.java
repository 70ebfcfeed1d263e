/*
 * Keeps a workshift active as a foreground service. After the first start it shows a low-priority
 * notification, passes each LocationUpdater fix to the use case and broadcasts the update, and
 * runs a worker loop every 10 seconds. Each cycle sends stored location and order-status history,
 * then asks the server whether the workshift is alive. If the workshift is dead, the service
 * broadcasts the session closure and starts SilentWorkshiftCloseService; if it is deauthorized, it
 * only stops. onDestroy removes location updates and interrupts the worker.
 */
package pro.bratedor.gruzer.services.workshift;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.broadcasts.LocationTrackUpdatedBroadcast;
import pro.bratedor.gruzer.broadcasts.SessionClosedFromServerBroadcast;
import pro.bratedor.gruzer.tools.NotificationIDs;
import pro.bratedor.gruzer.usecases.workshift_service.WorkshiftServiceUC;

import ru.ixtalia.tools.log.ALog;

public class WorkshiftService extends Service implements Runnable {

    public static void startService() {
        final Context context = GApp.getApp();
        final Intent i = new Intent(context, WorkshiftService.class);
        context.startService(i);
    }

    public static void stopService() {
        final Context context = GApp.getApp();
        final Intent i = new Intent(context, WorkshiftService.class);
        context.stopService(i);
    }

    /**
     * The flag is volatile because the worker loop reads it and writes it on its own thread, while
     * onStartCommand and onDestroy write it on the main thread.
     */
    private volatile boolean isRunning = false;
    private Thread thread;

    private LocationUpdater locationUpdater;
    private LocationUpdater.Listener locationListener = new LocationUpdater.Listener() {
        @Override
        public void onUpdate(Location location) {

            ALog.debug("Location update via %s. Location %s", location.getProvider(), location);
            // This runs on LocationUpdater's handler thread, not on the main thread or the worker
            // thread.
            GApp.cnt().getWorkshiftServiceUC().trackLocation(location);
            LocationTrackUpdatedBroadcast.sendBroadcast(WorkshiftService.this);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationUpdater = new LocationUpdater(locationListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated startService calls are ignored here, so the thread, the location listening and
        // the notification are set up only once per instance. START_STICKY asks the system to
        // recreate the service after it is killed.
        if (!isRunning) {
            isRunning = true;
            thread = new Thread(this);
            thread.start();
            locationUpdater.startListen();
            setForegroundNotification();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationUpdater.stopListen();
        // The interrupt cuts the worker's 10-second sleep short, and the loop ends once it sees
        // isRunning as false.
        thread.interrupt();
        isRunning = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void run() {
        ALog.debug("Workshift thread started...");

        while (isRunning) {

            ALog.debug("Workshift thread working...");

            try {
                // Because the sleep comes first, the first sync and server check happen about 10 s
                // after start. An interrupt is only printed, and the cycle then continues.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            GApp.cnt().getWorkshiftServiceUC().sendLocationHistoryToServerIfPossible();
            GApp.cnt().getWorkshiftServiceUC().sendOrderStatusHistoryToServerIfPossible();

            final WorkshiftServiceUC.WorkshiftCheckResult checkResult = GApp.cnt().getWorkshiftServiceUC().checkWorkshiftAliveOnServer();
            // WORKSHIFT_ALIVE keeps the loop going. Any value other than the three handled here
            // throws, which ends the worker thread.
            if (checkResult == WorkshiftServiceUC.WorkshiftCheckResult.WORKSHIFT_DEAD) {
                isRunning = false;
                SessionClosedFromServerBroadcast.sendBroadcast(this);
                SilentWorkshiftCloseService.startService();
                stopSelf();
            } else if (checkResult == WorkshiftServiceUC.WorkshiftCheckResult.DEAUTHORIZED) {
                isRunning = false;
                stopSelf();
            } else if (checkResult != WorkshiftServiceUC.WorkshiftCheckResult.WORKSHIFT_ALIVE) {
                throw new RuntimeException("Invalid WorkshiftServiceUC.WorkshiftCheckResult");
            }
        }

        ALog.debug("Workshift thread completed...");
    }

    private void setForegroundNotification() {
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.workshiftservice_title))
                .setContentText(getString(R.string.workshiftservice_content))
                .setSmallIcon(R.drawable.workshift_service_icon)
                .setShowWhen(false);

        final Intent notificationIntent = new Intent(this, WorkshiftNotificationActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent (request code 0, same
        // activity intent) and creates a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        notification.setContentIntent(resultPendingIntent);

        // Notification priority exists only from API 16, so setPriority is called only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.setPriority(NotificationCompat.PRIORITY_LOW);
        }

        // startForeground shows the notification under a fixed ID, so calling it again replaces
        // the same notification.
        startForeground(NotificationIDs.WORKSHIFT_SERVICE_NOTIFICATION_ID, notification.build());
    }
}
