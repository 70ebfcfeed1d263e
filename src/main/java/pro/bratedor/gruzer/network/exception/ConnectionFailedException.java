/*
 * Exception for a failed connection; its message is a localized prefix from string resources
 * followed directly by the caller's text or the cause's message.
 */
package pro.bratedor.gruzer.network.exception;

import android.content.Context;

import pro.bratedor.gruzer.network.R;

public class ConnectionFailedException extends NetworkException {

    public ConnectionFailedException(Context appContext, String message) {
        super(appContext.getResources().getString(R.string.connection_failed_exception_message) + message);
    }

    public ConnectionFailedException(Context appContext, Throwable throwable) {
        super(appContext.getResources().getString(R.string.connection_failed_exception_message) + throwable.getMessage(), throwable);
    }
}
