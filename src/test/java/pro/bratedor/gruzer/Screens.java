package pro.bratedor.gruzer;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a driver sees: screens opened the way the app opens them, the app's background work waited
 * for, and a screen drawn to a PNG.
 */
public class Screens {

    /** Runs the main looper until the condition holds, while the app's background tasks go on. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Allows 30 s. The condition is still checked once after the deadline passes before the
        // wait gives up.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs the tasks posted to the main thread, so results from background work reach the
            // views before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            // The short sleep gives the app's background threads time to run.
            Thread.sleep(20);
        }
    }

    public static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible, as a
        // launch would.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Waits until the app starts a screen. */
    public static Intent nextIntent() throws Exception {
        final Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent. getNextStartedActivity takes each
        // started intent off the queue, so each call sees a later one.
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits until the app starts a screen and opens it. */
    @SuppressWarnings("unchecked")
    public static Activity next() throws Exception {
        Intent intent = nextIntent();
        // Works only for intents that name their component. Otherwise getComponent() is null.
        return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** The shown text view under root whose text contains the given text, or null. */
    public static TextView textView(View root, String text) {
        // A hidden view hides its whole subtree, so text on a hidden page or tab is never found.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text only has to be contained, and the first match in depth-first order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the service the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runNextService() throws Exception {
        // This takes the service off the started queue. If no service was started, intent is null
        // and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
    }

    /** The message of the dialog on top. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one has been dismissed.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the positive button ("yes", "ok") of the dialog on top. */
    public static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, so its effects are visible before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out. A width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
