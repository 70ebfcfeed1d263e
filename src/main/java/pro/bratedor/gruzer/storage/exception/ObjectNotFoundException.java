/*
 * Storage error whose message ends with the given id; string concatenation prints a null id as
 * "null".
 */
package pro.bratedor.gruzer.storage.exception;

public class ObjectNotFoundException extends StorageException {
    public ObjectNotFoundException(Object objectId) {
        super("Object not found. ObjectId = " + objectId);
    }
}
