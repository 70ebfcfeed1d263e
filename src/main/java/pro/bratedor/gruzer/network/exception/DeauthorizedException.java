/*
 * Signals an expired auth token; it extends Exception rather than NetworkException, so callers
 * must catch it separately.
 */
package pro.bratedor.gruzer.network.exception;

import android.content.Context;

import pro.bratedor.gruzer.network.R;

public class DeauthorizedException extends Exception {

    public DeauthorizedException(Context appContext) {
        super(appContext.getString(R.string.auth_token_expired));
    }
}
