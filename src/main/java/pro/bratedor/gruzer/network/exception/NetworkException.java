/*
 * Checked exception for a failed network exchange; the two-argument form keeps the underlying
 * cause attached.
 */
package pro.bratedor.gruzer.network.exception;

public class NetworkException extends Exception {
    public NetworkException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
