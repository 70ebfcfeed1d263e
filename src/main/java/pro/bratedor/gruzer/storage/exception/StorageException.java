/*
 * Checked exception for failed storage access, built either from a message or around its cause.
 */
package pro.bratedor.gruzer.storage.exception;

public class StorageException extends Exception {
    public StorageException(String detailMessage) {
        super(detailMessage);
    }

    public StorageException(Throwable throwable) {
        super(throwable);
    }
}
