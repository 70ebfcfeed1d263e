/*
 * Starts ACRA crash reporting for the application with a HockeySender as the report sender, and
 * reports caught exceptions silently, without crashing.
 */
package ru.ixtalia.tools.uncaught_exception;

import android.app.Application;

import org.acra.ACRA;

public class UncaughtExceptionHandler {

    public static void trackImplicitly(Exception ex){
        ACRA.getErrorReporter().handleSilentException(ex);
    }

    public static void init(Application app){
        ACRA.init(app);
        ACRA.getErrorReporter().setReportSender(new HockeySender(app));
    }
}
