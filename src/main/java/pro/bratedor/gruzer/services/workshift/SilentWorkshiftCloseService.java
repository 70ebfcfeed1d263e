/*
 * Closes the workshift silently, once, on a separate thread. onStartCommand starts a thread
 * running this Runnable unless one is already marked running, and run calls the use case and then
 * stopSelf.
 */
package pro.bratedor.gruzer.services.workshift;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import pro.bratedor.gruzer.app.GApp;

import ru.ixtalia.tools.log.ALog;

public class SilentWorkshiftCloseService extends Service implements Runnable {

    public static void startService() {
        final Context context = GApp.getApp();
        final Intent i = new Intent(context, SilentWorkshiftCloseService.class);
        context.startService(i);
    }

    private boolean isRunning = false;
    private Thread thread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ALog.debug("SilentWorkshiftCloseService onStartCommand");

        // A start that arrives while the close is in progress returns START_NOT_STICKY and starts
        // no second thread. The first start returns START_REDELIVER_INTENT, so if the process is
        // killed the intent is delivered again.
        if (isRunning) {
            return START_NOT_STICKY;
        } else {
            isRunning = true;
            thread = new Thread(this);
            thread.start();
            return START_REDELIVER_INTENT;
        }
    }

    @Override
    public void onDestroy() {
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
        ALog.debug("FlushLocationsService thread working...");

        GApp.cnt().getSilentWorkshiftCloseServiceUC().closeWorkshiftSilently();
        // stopSelf is called from the worker thread after the close finishes, which leads to
        // onDestroy clearing isRunning.
        stopSelf();

        ALog.debug("FlushLocationsService thread completed...");
    }

}
