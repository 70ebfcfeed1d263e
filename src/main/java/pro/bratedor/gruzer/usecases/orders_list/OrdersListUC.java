/*
 * Serves two paged order lists, available and accepted, to the screen layer. Each load method
 * reads the stored credentials and asks OrdersListAPI for the next page, starting at the number of
 * items already held. It appends only orders whose id is not yet present, then clears that list's
 * dirty flag in MiscStorage, which the NeededToUpdate methods report. Callers keep one
 * OrdersListResult per list and pass it back on every call, because its item list is both the page
 * offset and the growing output.
 */
package pro.bratedor.gruzer.usecases.orders_list;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.OrderShort;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.orders.OrdersListAPI;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.misc.MiscStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

import ru.ixtalia.tools.money.Money;

public class OrdersListUC {

    /**
     * Page length asked of the server and also the end-of-list test: a page shorter than this
     * means the list is exhausted.
     */
    private static final int PAGE_SIZE = 10;

    private Context appContext;
    private AuthStorage authStorage;
    private MiscStorage miscStorage;
    private CurrentOrderStorage currentOrderStorage;
    private OrdersListAPI ordersListAPI;

    public OrdersListUC(Context appContext, AuthStorage authStorage, MiscStorage miscStorage, CurrentOrderStorage currentOrderStorage, OrdersListAPI ordersListAPI) {
        this.appContext = appContext;
        this.authStorage = authStorage;
        this.miscStorage = miscStorage;
        this.currentOrderStorage = currentOrderStorage;
        this.ordersListAPI = ordersListAPI;
    }

    public boolean isAvailableOrdersNeededToUpdate() {
        return miscStorage.isAvailableOrdersListDirty();
    }

    /**
     * Returns true when no more pages remain. Example: holding 20 items, the request uses offset
     * 20 and count 10; if 4 orders come back, 4 != 10, so true is returned. The dirty flag is
     * cleared only after the merge succeeds, so a failed load leaves it set.
     */
    public boolean loadMoreAvailableOrders(OrdersListResult result) throws UCException {
        try {
            AuthCredentials authCredentials = authStorage.getCredentials();
            List<OrderShort> networkResult = ordersListAPI.loadAvailableOrders(authCredentials, result.getItems().size(), PAGE_SIZE);
            combineOrders(networkResult, result);
            miscStorage.setAvailableOrdersListDirty(false);
            return networkResult.size() != PAGE_SIZE; //If we've loaded less than PAGE_SIZE then there is no more
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            // Reached only if handleDeauthorizedException returns normally; the throw keeps the
            // method from finishing without a value.
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (NetworkException e) {
            throw new UCException(e);
        } catch (StorageException e) {
            throw new UCException(e);
        }
    }

    public boolean isAcceptedOrdersNeededToUpdate() {
        return miscStorage.isAcceptedOrdersListDirty();
    }

    /**
     * Same flow as loadMoreAvailableOrders, but for accepted orders and their own dirty flag. The
     * result reflects how many orders arrived, not how many were added after duplicates were
     * skipped.
     */
    public boolean loadMoreAcceptedOrders(OrdersListResult result) throws UCException {
        try {
            AuthCredentials authCredentials = authStorage.getCredentials();
            List<OrderShort> networkResult = ordersListAPI.loadAcceptedOrders(authCredentials, result.getItems().size(), PAGE_SIZE);
            combineOrders(networkResult, result);
            miscStorage.setAcceptedOrdersListDirty(false);
            return networkResult.size() != PAGE_SIZE; //If we've loaded less than PAGE_SIZE then there is no more
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (NetworkException e) {
            throw new UCException(e);
        } catch (StorageException e) {
            throw new UCException(e);
        }
    }

    public boolean doWeNeedToShowCurrentOrderButton() {
        return currentOrderStorage.getCurrentOrder() != null;
    }

    /**
     * Appends new items in server order straight into prevResult's list, skipping any order whose
     * id is already there, so a shifted or reloaded page does not duplicate rows; each check is a
     * linear scan of the existing items.
     */
    private void combineOrders(List<OrderShort> networkResult, OrdersListResult prevResult) {
        for (OrderShort orderShort : networkResult) {
            if (!orderListContainsId(prevResult.items, orderShort.getId())) {
                prevResult.items.add(new OrderListItem(orderShort));
            }
        }
    }

    private boolean orderListContainsId(List<OrderListItem> list, long id) {
        for (OrderListItem item : list) {
            if (item.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mutable holder: the constructor keeps the given list by reference and combineOrders grows it
     * in place, so the caller's list is the one that fills up.
     */
    public static class OrdersListResult {
        private List<OrderListItem> items = new ArrayList<>();

        public OrdersListResult(List<OrderListItem> items) {
            this.items = items;
        }

        public List<OrderListItem> getItems() {
            return items;
        }
    }

    public static class OrderListItem {
        private long id;
        private List<String> addresses;
        private Calendar arrivalDate;
        private Money price;

        /**
         * Flattens an OrderShort for display: the arrival date is the order's begin date, the
         * price is the driver's share of the order cost, and the route values are copied into a
         * new list in index order.
         */
        public OrderListItem(OrderShort orderShort) {
            this.id = orderShort.getId();
            this.arrivalDate = orderShort.getBeginDate();
            this.price = orderShort.getOrderCost().getDriverShareCost();
            this.addresses = new ArrayList<>(orderShort.getRoute().size());
            for (int i = 0; i < orderShort.getRoute().size(); i++) {
                this.addresses.add(orderShort.getRoute().valueAt(i));
            }
        }

        public long getId() {
            return id;
        }

        public List<String> getAddresses() {
            return addresses;
        }

        public Calendar getArrivalDate() {
            return arrivalDate;
        }

        public Money getPrice() {
            return price;
        }
    }
}
