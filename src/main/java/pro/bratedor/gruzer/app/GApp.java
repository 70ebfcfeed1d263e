/*
 * Application subclass whose onCreate runs startup hooks and then builds the single Container. It
 * publishes itself through a static field so any code can reach the Container.
 */
package pro.bratedor.gruzer.app;

import android.app.Application;

import org.acra.annotation.ReportsCrashes;

import pro.bratedor.gruzer.storage.tools.CupboardSetup;

import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.tools.uncaught_exception.UncaughtExceptionHandler;

@ReportsCrashes(buildConfigClass = GApp.class)
public class GApp extends Application {

    private static GApp app;
    private Container container;

    @Override
    public void onCreate() {
        super.onCreate();
        ALog.info("****************Gruzer started****************");

        WakeUpDeveloper.wakeup(this);

        app = this;

        UncaughtExceptionHandler.init(this);

        CupboardSetup.initCupboard();


        // Built last, after crash handling and storage setup have run.
        container = new Container(this);
    }

    public static GApp getApp() {
        return app;
    }

    public static Container cnt() {
        // Throws NullPointerException if app is still unset, and returns null if called during
        // onCreate before the container is assigned.
        return app.container;
    }

}
