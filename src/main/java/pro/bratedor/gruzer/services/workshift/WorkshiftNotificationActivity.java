package pro.bratedor.gruzer.services.workshift;

import android.app.Activity;
import android.os.Bundle;

import pro.bratedor.gruzer.activities.home.HomeActivity;
import pro.bratedor.gruzer.activities.order.CurrentOrderActivity;
import pro.bratedor.gruzer.app.GApp;

/**
 * Target of the workshift notification, with no screen of its own: it brings the app forward, or,
 * when no screen of the app is open, opens the current order if there is one, else home.
 */
public class WorkshiftNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True when this is the only activity in its task, meaning no other screen of the app is
        // open.
        if (isTaskRoot()) {
            if (GApp.cnt().getCurrentOrderUC().getCurrentOrder() != null) {
                CurrentOrderActivity.startActivity(this);
            } else {
                HomeActivity.startActivity(this);
            }
        }
        // Always finishes, even after starting another screen, so it never stays in the back
        // stack.
        finish();
    }
}
