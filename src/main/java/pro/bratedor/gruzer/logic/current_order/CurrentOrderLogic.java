/*
 * Turns a current-order server result into stored state. It first fetches the extra pieces the
 * result refers to, the client avatar and, for unpaid orders, the calculation. It then rewrites
 * the current-order storage inside one locked block. Only calls made through the same instance are
 * serialized, because the lock is an instance field.
 */
package pro.bratedor.gruzer.logic.current_order;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.CurrentOrder;
import pro.bratedor.gruzer.entities.CurrentOrderCalculation;
import pro.bratedor.gruzer.entities.OrderStatus;
import pro.bratedor.gruzer.network.currentorder.CurrentOrderAPI;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.exception.StorageException;

public class CurrentOrderLogic {

    /**
     * Held while storage is cleared and refilled, so two calls on this object cannot interleave
     * their writes and leave pieces of two different orders.
     */
    private final Object sync = new Object();

    CurrentOrderStorage currentOrderStorage;
    CurrentOrderAPI currentOrderAPI;

    public CurrentOrderLogic(CurrentOrderStorage currentOrderStorage, CurrentOrderAPI currentOrderAPI) {
        this.currentOrderStorage = currentOrderStorage;
        this.currentOrderAPI = currentOrderAPI;
    }

    /**
     * Downloads the client's avatar and, for an order waiting for payment, its calculation, then
     * replaces everything stored for the current order. All network calls come first, so a
     * failure leaves the storage untouched.
     */
    public void getAvatarAndPaymentTypesAndStoreCurrentOrderResult(AuthCredentials credentials, CurrentOrderAPI.CurrentOrderResult result) throws NetworkException, DeauthorizedException, StorageException {
        CurrentOrder order = result.getCurrentOrder();
        CurrentOrderAPI.AvatarResult avatar = null;
        if (result.getClientAvatarUrl() != null) {
            avatar = currentOrderAPI.getClientAvatar(result.getClientAvatarUrl());
        }
        CurrentOrderCalculation calculation = null;
        // Only a TOPAY order has a calculation to fetch. For any other status none is stored, and
        // the clear below removes an older one.
        if (order.getStatus() == OrderStatus.TOPAY) {
            calculation = currentOrderAPI.getCalculation(credentials);
        }
        synchronized (sync) {
            // Clearing first drops the previous order's photo and calculation. Without it they
            // would survive when the new result has no avatar or no calculation.
            currentOrderStorage.clearEverything();
            currentOrderStorage.saveCurrentOrder(order);
            if (avatar != null) {
                currentOrderStorage.saveClientPhotoToFile(avatar.getAvatar(), avatar.getPhotoFormat());
            }
            if (calculation != null) {
                currentOrderStorage.saveCalculation(calculation);
            }
        }
    }
}
