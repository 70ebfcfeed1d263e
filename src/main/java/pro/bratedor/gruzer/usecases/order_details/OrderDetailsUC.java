/*
 * Use cases behind the order details screen: loading one order, accepting or refusing it, and
 * starting its execution. Each server-facing method reads the stored credentials, calls one of the
 * order APIs, and then marks the cached order lists dirty in MiscStorage so list screens reload.
 * Failures are mapped the same way throughout: network and storage errors become UCException, and
 * a deauthorization goes to UnauthorizedHelper with the app context and auth storage. Starting an
 * order passes the server result to CurrentOrderLogic, which does the storage writes for the
 * current order.
 */
package pro.bratedor.gruzer.usecases.order_details;

import android.content.Context;
import android.util.SparseArray;

import java.util.Calendar;
import java.util.List;

import pro.bratedor.gruzer.entities.AdvancedService;
import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.CargoCategory;
import pro.bratedor.gruzer.entities.LocationTrack;
import pro.bratedor.gruzer.entities.OrderCost;
import pro.bratedor.gruzer.entities.OrderFull;
import pro.bratedor.gruzer.entities.VehicleType;
import pro.bratedor.gruzer.logic.current_order.CurrentOrderLogic;
import pro.bratedor.gruzer.network.currentorder.CurrentOrderAPI;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.orders.OrderDetailsAPI;
import pro.bratedor.gruzer.network.orders.OrderStatusAPI;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.location.LocationStorage;
import pro.bratedor.gruzer.storage.misc.MiscStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.storage.workshift.WorkshiftStorage;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

public class OrderDetailsUC {

    private Context appContext;
    private AuthStorage authStorage;
    private MiscStorage miscStorage;
    private CurrentOrderStorage currentOrderStorage;
    private WorkshiftStorage workshiftStorage;
    private LocationStorage locationStorage;
    private OrderDetailsAPI orderDetailsAPI;
    private OrderStatusAPI orderStatusAPI;
    private CurrentOrderAPI currentOrderAPI;
    private CurrentOrderLogic currentOrderLogic;

    public OrderDetailsUC(Context appContext, AuthStorage authStorage, MiscStorage miscStorage, CurrentOrderStorage currentOrderStorage, WorkshiftStorage workshiftStorage, LocationStorage locationStorage, OrderDetailsAPI orderDetailsAPI, OrderStatusAPI orderStatusAPI, CurrentOrderAPI currentOrderAPI, CurrentOrderLogic currentOrderLogic) {
        this.appContext = appContext;
        this.authStorage = authStorage;
        this.miscStorage = miscStorage;
        this.currentOrderStorage = currentOrderStorage;
        this.workshiftStorage = workshiftStorage;
        this.locationStorage = locationStorage;
        this.orderDetailsAPI = orderDetailsAPI;
        this.orderStatusAPI = orderStatusAPI;
        this.currentOrderAPI = currentOrderAPI;
        this.currentOrderLogic = currentOrderLogic;
    }

    /**
     * Fetches the full order from the server and pairs it with the newest location already held in
     * LocationStorage. Only the order comes from the network; the location is a local read.
     */
    public OrderInfo getOrderDetails(long orderId) throws UCException {
        try {
            // Reading credentials can throw StorageException, which is caught below the same way
            // as a network failure.
            AuthCredentials authCredentials = authStorage.getCredentials();
            return new OrderInfo(orderDetailsAPI.getOrder(authCredentials, orderId), locationStorage.getNewestLocation());
        } catch (DeauthorizedException e) {
            // The helper gets the app context and auth storage so it can deal with the lost
            // session.
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            // Reached only if the helper returns normally. The throw also lets the method compile,
            // since every path must either return or throw.
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (NetworkException e) {
            // Wrapped with its cause, so callers handle a single checked type for any network or
            // storage problem.
            throw new UCException(e);
        } catch (StorageException e) {
            throw new UCException(e);
        }
    }

    /**
     * Flags both the available and the accepted lists for reload, and only after the server call
     * has returned without throwing.
     */
    public void acceptOrder(long orderId) throws UCException {
        try {
            orderStatusAPI.acceptOrder(authStorage.getCredentials(), orderId);
            // Skipped when the server call throws, so the cached lists keep whatever dirty state
            // they had.
            miscStorage.setAvailableOrdersListDirty(true);
            miscStorage.setAcceptedOrdersListDirty(true);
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
     * Mirrors acceptOrder using the refuse request: the same two lists are flagged dirty and
     * failures are mapped the same way.
     */
    public void refuseOrder(long orderId) throws UCException {
        try {
            orderStatusAPI.refuseOrder(authStorage.getCredentials(), orderId);
            miscStorage.setAvailableOrdersListDirty(true);
            miscStorage.setAcceptedOrdersListDirty(true);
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
     * Starts the order on the server and stores it as the current order, which the current order
     * screen then reads from storage.
     */
    public void beginOrderExecution(long orderId) throws UCException {
        try {
            AuthCredentials authCredentials = authStorage.getCredentials();
            // The server starts the order and answers with a CurrentOrderResult holding the order
            // and an optional client avatar URL.
            CurrentOrderAPI.CurrentOrderResult result = currentOrderAPI.startCurrentOrder(authCredentials, orderId);
            // The same credentials are reused for the calculation request made for TOPAY orders.
            // If this throws, the order has already been started on the server, but nothing is
            // stored locally and the caller receives a UCException.
            currentOrderLogic.getAvatarAndPaymentTypesAndStoreCurrentOrderResult(authCredentials, result);
            // Runs only after the order is stored, so a failed store leaves the accepted list flag
            // untouched.
            miscStorage.setAcceptedOrdersListDirty(true);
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
     * Local read only: no credentials or network are involved, so it throws no checked exception.
     */
    public LocationTrack getLastLocation() {
        return locationStorage.getNewestLocation();
    }

    /**
     * Read-only view of a loaded order for the details screen, together with the location snapshot
     * taken when the order was fetched. Each getter forwards to OrderFull, in some cases under a
     * different name.
     */
    public static class OrderInfo {
        private OrderFull order;
        private LocationTrack lastLocation;

        public OrderInfo(OrderFull order, LocationTrack lastLocation) {
            this.order = order;
            this.lastLocation = lastLocation;
        }

        public long getId() {
            return order.getId();
        }

        /**
         * The arrival date shown on screen is the order's begin date.
         */
        public Calendar getArrivalDate() {
            return order.getBeginDate();
        }

        public int getPassengersCount() {
            return order.getPassengersCount();
        }

        public int getLoadermenCount() {
            return order.getLoadermenCount();
        }

        public double getRouteLength() {
            return order.getRouteLength();
        }

        /**
         * Route stops keyed by int in a SparseArray, exactly as OrderFull returns them.
         */
        public SparseArray<OrderFull.Stop> getAddresses() {
            return order.getRouteStops();
        }

        /**
         * Route polyline text, passed through without parsing.
         */
        public String getRoutePolyLine() {
            return order.getRoutePolyline();
        }

        public VehicleType getVehicleType() {
            return order.getVehicleType();
        }

        public CargoCategory getCargoCategory() {
            return order.getCargoCategory();
        }

        /**
         * The subcategory uses the same CargoCategory type as the main category.
         */
        public CargoCategory getCargoSubCategory() {
            return order.getCargoSubcategory();
        }

        public List<AdvancedService> getAdvancedServices() {
            return order.getAdvancedServices();
        }

        public String getComment() {
            return order.getComment();
        }

        public OrderCost getOrderCost() {
            return order.getOrderCost();
        }

        public OrderFull.Organization getClientOrganization() {
            return order.getClientOrganization();
        }

        public String getClientFirstName() {
            return order.getClientFirstName();
        }

        public String getClientLastName() {
            return order.getClientLastName();
        }

        public String getClientPhoneNumber() {
            return order.getClientPhoneNumber();
        }

        /**
         * Raw int status as OrderFull holds it.
         */
        public int getStatus() {
            return order.getStatus();
        }

        /**
         * Fixed when this object was built; it does not follow locations stored later.
         */
        public LocationTrack getLastLocation() {
            return lastLocation;
        }
    }
}
