/*
 * Turns exceptions into logged errors and alerts for the user. A RuntimeException gets a
 * critical-error alert built from its message and top two stack frames, and is also passed to
 * UncaughtExceptionHandler.trackImplicitly. Any other exception gets a plain error alert, or a
 * retry/abort alert when a RetryCallback is supplied. handleExceptionIfRuntime is the shared first
 * check in both logAndAlert and handleCommonException.
 */
package ru.ixtalia.uitools.error;

import android.content.Context;

import ru.ixtalia.tools.log.ALog;
import ru.ixtalia.tools.uncaught_exception.UncaughtExceptionHandler;
import ru.ixtalia.uitools.R;
import ru.ixtalia.uitools.alert.AlertHelper;

public class ErrorHelper {

    /**
     * Receives the button choice from the retry/abort alert; both hooks are empty, so a subclass
     * overrides only the ones it needs.
     */
    public static abstract class RetryCallback {
        public void onRetry(){
            //Default plug
        }

        public void onAbort(){
            //Default plug
        }

    }

    /**
     * Runtime exceptions are logged and alerted inside handleExceptionIfRuntime, so this method
     * logs and alerts only in the non-runtime branch.
     */
    public static void logAndAlert(Context context, Exception ex) {
        if (!handleExceptionIfRuntime(context, ex)) {
            ALog.error(ex);
            AlertHelper.alert(context, context.getString(R.string.alert_error_title), ex.getMessage());
        }
    }

    public static boolean handleCommonException(Context context, Exception ex) {
        return handleCommonException(context, ex, null);
    }

    /**
     * Returns false only when ex is null and nothing is shown. Any non-null exception is logged,
     * alerted and reported as handled with true.
     */
    public static boolean handleCommonException(final Context context, Exception ex, final RetryCallback retryCallback) {
        final boolean b;
        if (ex == null) {
            b = false;
        } else {
            ALog.error(ex);
            if (!handleExceptionIfRuntime(context, ex)) {
                if (retryCallback == null) {
                    AlertHelper.alert(context, context.getString(R.string.alert_error_title), ex.getMessage());
                } else {
                    // The anonymous adapter forwards the alert's retry and abort clicks to the
                    // caller's RetryCallback.
                    AlertHelper.retryAbortAlert(context, ex.getMessage(),
                            new AlertHelper.RetryAbortDefaultCallback() {
                                @Override
                                public void retryClicked() {
                                    retryCallback.onRetry();
                                }

                                @Override
                                public void abortClicked() {
                                    retryCallback.onAbort();
                                }
                            });
                }
            }
            b = true;
        }
        return b;
    }

    public static boolean handleExceptionIfRuntime(Context context, Exception ex) {
        if (ex instanceof RuntimeException) {
            ALog.error(ex);
            AlertHelper.alert(context, createRuntimeErrorMessage(context, (RuntimeException) ex));
            UncaughtExceptionHandler.trackImplicitly(ex);
            return true;
        }
        return false;
    }

    /**
     * Builds message, newline, first frame, newline, second frame, then fills the critical-error
     * string resource with it. For example, message "boom" with frames A.f and B.g gives "boom\n
     * at A.f(...)\n  at B.g(...)". A missing frame leaves only its newline, and a null message is
     * appended as the text "null".
     */
    public static String createRuntimeErrorMessage(Context context, RuntimeException ex) {
        StringBuilder info = new StringBuilder();
        info.append(ex.getMessage()).append("\n");
        if (ex.getStackTrace().length > 0)
            info.append("  at ").append(ex.getStackTrace()[0].toString());
        info.append("\n");
        if (ex.getStackTrace().length > 1)
            info.append("  at ").append(ex.getStackTrace()[1].toString());
        return context.getString(R.string.alert_critical_error_message, info);
    }

}
