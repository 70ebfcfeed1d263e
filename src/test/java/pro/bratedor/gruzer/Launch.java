package pro.bratedor.gruzer;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pro.bratedor.gruzer.activities.launcher.LauncherActivity;

/**
 * Starts the app in its host, Robolectric, against the stand-in server: the application and
 * LauncherActivity, followed to the first screen that waits for the driver. Prints that screen and
 * draws it to target/screenshots/launch.png. Not part of the test run: see the README.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * GraphicsMode NATIVE makes the screenshot draw real pixels.
     */
    @Test
    public void start() throws Exception {
        Activity screen = Screens.open(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // The launcher only forwards, so the next activity it starts is the screen that is shown.
        screen = Screens.next();
        System.out.println("Showing: " + screen.getClass().getName());
        Screens.screenshot(screen, "launch");
    }
}
