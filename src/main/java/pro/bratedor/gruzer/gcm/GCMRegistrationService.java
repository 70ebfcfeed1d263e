package pro.bratedor.gruzer.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import pro.bratedor.gruzer.app.GApp;

import ru.ixtalia.tools.log.ALog;

/**
 * Gets this device's push token and registers it on the server; failures are only logged.
 */
public class GCMRegistrationService extends IntentService {

    private static final String SENDER_ID = "gruzer";

    public static void startService(Context context) {
        context.startService(new Intent(context, GCMRegistrationService.class));
    }

    public GCMRegistrationService() {
        super("GCMRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            GApp.cnt().getGcmUC().registerGCMToken(token);
        } catch (IOException e) {
            ALog.error(e);
        }
    }
}
