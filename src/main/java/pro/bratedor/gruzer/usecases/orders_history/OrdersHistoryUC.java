/*
 * Loads completed orders from the server page by page into a list the caller owns, turning each
 * into a light list item. The size of the caller's list is used as the offset of the next page, so
 * the list must hold only items from earlier pages, in server order. Failures are mapped like the
 * other use cases: network and storage errors become UCException, and a deauthorization goes to
 * UnauthorizedHelper.
 */
package pro.bratedor.gruzer.usecases.orders_history;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.OrderCompletedShort;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.orders.OrdersListAPI;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

import ru.ixtalia.tools.money.Money;

public class OrdersHistoryUC {

    /**
     * Number of orders requested per call. It is also the count that tells a full page apart from
     * the last one.
     */
    private static final int PAGE_SIZE = 10;

    private Context appContext;
    private AuthStorage authStorage;
    private OrdersListAPI ordersListAPI;

    public OrdersHistoryUC(Context appContext, AuthStorage authStorage, OrdersListAPI ordersListAPI) {
        this.appContext = appContext;
        this.authStorage = authStorage;
        this.ordersListAPI = ordersListAPI;
    }

    /**
     * Appends the next page after the items the caller holds into that same list, skipping ids
     * already there; returns true when this was the last page.
     */
    public boolean loadMoreCompletedOrders(List<OrderListItem> items) throws UCException {
        try {
            AuthCredentials authCredentials = authStorage.getCredentials();
            // The offset is items.size(): with 20 items held, this asks for 10 orders starting at
            // offset 20.
            List<OrderCompletedShort> networkResult = ordersListAPI.loadCompletedOrders(authCredentials, items.size(), PAGE_SIZE);
            for (OrderCompletedShort order : networkResult) {
                // An id already in the list is skipped, so a repeated order appears only once. The
                // end-of-list check below still uses the server's count, not the number of items
                // added.
                if (!orderListContainsId(items, order.getId())) {
                    items.add(new OrderListItem(order));
                }
            }
            // Returning 10 orders means more may follow, while 7 means the end. If the final page
            // holds exactly 10, this returns false; the next call then gets 0 orders and returns
            // true.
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

    /**
     * Linear scan, so adding one page costs up to list size times page size comparisons.
     */
    private boolean orderListContainsId(List<OrderListItem> list, long id) {
        for (OrderListItem item : list) {
            if (item.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public static class OrderListItem {
        private long id;
        private List<String> addresses;
        private Calendar arrivalDate;
        private int status;
        private Money price;

        /**
         * Copies the needed fields out of the network entity when the item is built.
         */
        public OrderListItem(OrderCompletedShort order) {
            this.id = order.getId();
            this.arrivalDate = order.getBeginDate();
            this.status = order.getStatus();
            // The price shown is the driver share taken from the order's OrderCost.
            this.price = order.getOrderCost().getDriverShareCost();
            // Route values are copied in the SparseArray's ascending key order, so addresses
            // follow the route keys; the keys themselves are dropped.
            this.addresses = new ArrayList<>(order.getRoute().size());
            for (int i = 0; i < order.getRoute().size(); i++) {
                this.addresses.add(order.getRoute().valueAt(i));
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

        public int getStatus() {
            return status;
        }

        public Money getPrice() {
            return price;
        }
    }
}
