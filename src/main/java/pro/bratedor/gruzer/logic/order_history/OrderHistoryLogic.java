/*
 * Replays queued order status changes to the server oldest first, deleting each one from storage
 * once the server has it. A rejection with status 400 and error code 213 is checked against the
 * server's current status and accepted when it already matches the change. Any other failure
 * propagates and leaves that change and the later ones queued. Calls on one instance are
 * serialized by a lock.
 */
package pro.bratedor.gruzer.logic.order_history;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.CurrentOrderStatusChange;
import pro.bratedor.gruzer.network.currentorder.CurrentOrderAPI;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.InvalidStatusCodeException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.session.AuthStorage;

import ru.ixtalia.tools.log.ALog;

public class OrderHistoryLogic {

    private final Object sync = new Object();

    AuthStorage authStorage;
    CurrentOrderStorage currentOrderStorage;
    CurrentOrderAPI currentOrderAPI;

    public OrderHistoryLogic(AuthStorage authStorage, CurrentOrderStorage currentOrderStorage, CurrentOrderAPI currentOrderAPI) {
        this.authStorage = authStorage;
        this.currentOrderStorage = currentOrderStorage;
        this.currentOrderAPI = currentOrderAPI;
    }

    public void flushOrderStatusHistoryToServer() throws NetworkException, StorageException, DeauthorizedException {
        synchronized (sync) {
            // Read once, so every change in this flush is sent with the same credentials.
            final AuthCredentials authCredentials = authStorage.getCredentials();
            for (; ; ) {
                final CurrentOrderStatusChange change = currentOrderStorage.getOldestStatusChange();
                // A null oldest change means the queue is empty, which is the only normal exit
                // from the loop.
                if (change == null) {
                    break;
                }
                try {
                    currentOrderAPI.editOrderStatus(authCredentials, change);
                } catch (InvalidStatusCodeException e) {
                    if (e.getStatusCode() == 400 && e.getError().getErrorCode() == 213) {
                        // нужно убедиться, проверив статус на сервере
                        CurrentOrderAPI.StatusResult statusResult = currentOrderAPI.getOrderStatus(authCredentials);
                        // Example: a change with next stop 3 is rejected with 400 and 213. If the
                        // server reports the same status and next stop 3, the change counts as
                        // sent and is deleted below. If it reports next stop 4, the exception is
                        // rethrown and the change stays queued.
                        if (statusResult.status == change.getNewStatus() && statusResult.nextStop == change.getNewNextStop()) {
                            // статус совпал, значит это именно то, что мы ожидали, продолжаем выполнение
                            ALog.warn("Re-sending status change: status %s nextStop %s", change.getNewStatus(), change.getNewNextStop());
                        } else {
                            // статус не совпал, пробрасываем ошибку дальше
                            throw e;
                        }
                    } else {
                        // другая ошибка, пробрасываем дальше
                        throw e;
                    }
                }

                // если отправили успешно, либо статус и так на сервере успешно был, удаляем
                currentOrderStorage.deleteStatusChange(change);
            }
        }
    }

}
