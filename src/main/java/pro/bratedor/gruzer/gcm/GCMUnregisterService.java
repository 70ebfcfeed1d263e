/*
 * Background service that, when started, deletes this app's InstanceID on its worker thread, which
 * also invalidates the push token tied to it. An IOException is only logged, so the ID and its
 * token stay in place.
 */
package pro.bratedor.gruzer.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import ru.ixtalia.tools.log.ALog;

/**
 * After logout: deletes this device's push token, so no push reaches the logged out driver.
 */
public class GCMUnregisterService extends IntentService {

    /**
     * The intent carries no extras because onHandleIntent never reads its argument.
     */
    public static void startService(Context context) {
        context.startService(new Intent(context, GCMUnregisterService.class));
    }

    public GCMUnregisterService() {
        // Names the worker thread that IntentService runs onHandleIntent on.
        super("GCMUnregisterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A blocking network call, which is why it runs here rather than on the main thread.
            InstanceID.getInstance(this).deleteInstanceID();
        } catch (IOException e) {
            ALog.error(e);
        }
    }
}
