/*
 * Exception for a server response that cannot be used; the localized prefix is concatenated
 * directly with the detail text or the cause's message.
 */
package pro.bratedor.gruzer.network.exception;

import android.content.Context;

import pro.bratedor.gruzer.network.R;

public class InvalidResponseException extends NetworkException {

    public InvalidResponseException(Context appContext, String detailMessage) {
        super(appContext.getResources().getString(R.string.invalid_response_exception_message) + detailMessage);
    }

    /**
     * A cause whose getMessage returns null contributes the text null to the message.
     */
    public InvalidResponseException(Context appContext, Throwable throwable) {
        super(appContext.getResources().getString(R.string.invalid_response_exception_message) + throwable.getMessage(), throwable);
    }
}
