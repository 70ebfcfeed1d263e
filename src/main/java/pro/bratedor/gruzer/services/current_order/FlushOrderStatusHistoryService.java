/*
 * Sends the stored order-status history to the server on the IntentService worker thread.
 * startService queues an intent from the application context, and onHandleIntent calls the use
 * case, logging a UCException rather than rethrowing it.
 */
package pro.bratedor.gruzer.services.current_order;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.usecases.exception.UCException;

import ru.ixtalia.tools.log.ALog;

public class FlushOrderStatusHistoryService extends IntentService {

    public static void startService() {
        Context context = GApp.getApp();
        final Intent i = new Intent(context, FlushOrderStatusHistoryService.class);
        context.startService(i);
    }

    public FlushOrderStatusHistoryService() {
        super("FlushOrderStatusHistoryService");
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service and delivers the intent again.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ALog.info("FlushOrderStatusHistoryService onHandleIntent");

        try {
            GApp.cnt().getFlushOrderStatusHistoryServiceUC().flushOrderStatusHistoryToServer();
        } catch (UCException e) {
            ALog.error(e);
        }
    }
}
