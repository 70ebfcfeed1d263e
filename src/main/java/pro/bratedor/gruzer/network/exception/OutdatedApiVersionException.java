/*
 * Signals that the server no longer accepts this client's API version, with a localized message
 * from string resources.
 */
package pro.bratedor.gruzer.network.exception;

import android.content.Context;

import pro.bratedor.gruzer.network.R;

public class OutdatedApiVersionException extends NetworkException {

    public OutdatedApiVersionException(Context appContext) {
        super(appContext.getString(R.string.outdated_api_version));
    }
}
