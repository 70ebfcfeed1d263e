/*
 * Checked exception that the use-case classes throw to report failures, with or without a
 * lower-level cause.
 */
package pro.bratedor.gruzer.usecases.exception;

public class UCException extends Exception {
    public UCException() {
    }

    public UCException(String detailMessage) {
        super(detailMessage);
    }

    public UCException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Takes the cause's message as its own, so throwable must be non-null or getMessage fails.
     */
    public UCException(Throwable throwable) {
        super(throwable.getMessage(), throwable);
    }
}
