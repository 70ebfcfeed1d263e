/*
 * Exception for a response whose HTTP status differs from the expected one; it keeps the status
 * code and the server's error object, and its message is assembled from both.
 */
package pro.bratedor.gruzer.network.exception;

import android.content.Context;

import pro.bratedor.gruzer.network.R;

public class InvalidStatusCodeException extends NetworkException {

    private int statusCode;
    private Error error;
    private String request;

    public InvalidStatusCodeException(Context appContext, String request, int statusCode, Error error) {
        // The message comes from a static helper because super must run before any field can be
        // assigned.
        super(generateMessage(appContext, request, statusCode, error));
        this.error = error;
        this.statusCode = statusCode;
    }

    /**
     * Builds the localized prefix, then one line each for request, status, error code and error
     * message; e.g. request orders/7 with status 404 gives "Request: orders/7" and "Status code:
     * 404" lines.
     */
    private static String generateMessage(Context appContext, String request, int statusCode, Error error) {
        StringBuilder msg = new StringBuilder(appContext.getResources().getString(R.string.invalid_status_code_exception_message));
        msg.append("Request: " + request + "\n");
        msg.append("Status code: " + statusCode + "\n");
        generateErrorMessage(msg, error);
        return msg.toString();
    }

    /**
     * error must not be null, since its fields are read directly here.
     */
    private static void generateErrorMessage(StringBuilder msg, Error error) {
        msg.append("Error code: " + error.errorCode + "\n");
        msg.append("Error message: " + error.errorMessage + "\n");
    }

    public Error getError() {
        return error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static class Error {
        private int errorCode;
        private String errorMessage;

        public Error(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
