/*
 * Exercises the use cases directly, without screens, for the rules the UI tests rest on: request
 * signing and session end, login error mapping, list paging, the status-change queue, order
 * completion, route editing and statistics. Most tests log in as their own driver, take use cases
 * from GApp.cnt() and check returned values, saved storage state or the message of a UCException.
 * The failure helper turns an expected UCException into its message, so most error checks compare
 * it with a string resource. Storage classes built on the application context read and plant the
 * state the use cases also use.
 */
package pro.bratedor.gruzer;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pro.bratedor.gruzer.app.Container;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.CurrentOrder;
import pro.bratedor.gruzer.entities.CurrentOrderCalculation;
import pro.bratedor.gruzer.entities.Statistics;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.current_order.CurrentOrderUC;
import pro.bratedor.gruzer.usecases.current_order.EditCurrentOrderRouteUC;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.login.LoginUC;
import pro.bratedor.gruzer.usecases.orders_list.OrdersListUC;

import ru.ixtalia.tools.money.Money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules, branches and error paths the jobs rest on, through the use cases as GApp.cnt()
 * hands them out, against the stand-in server.
 */
@RunWith(HostRunner.class)
public class ServerRulesTest {

    /**
     * Resolves a string resource of the application, for comparing with UCException messages.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns the message of the UCException the call throws; any other exception propagates, and
     * no exception fails the test.
     */
    private static String failure(ThrowingCall call) throws Exception {
        try {
            call.run();
        } catch (UCException e) {
            return e.getMessage();
        }
        // fail always throws, so the return only satisfies the compiler.
        fail("UCException expected");
        return null;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so use-case calls fit in a lambda.
     */
    interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void signedCallsPassAndABadSignatureEndsTheSession() throws Exception {
        TestDriver.login("+79990000002");
        // A first signed call succeeds, showing the token saved at login is accepted.
        assertNotNull(GApp.cnt().getStatisticsUC().getTotalStatistics());

        AuthStorage authStorage = new AuthStorage(RuntimeEnvironment.getApplication());
        // Overwriting the saved token makes the next call carry a signature the server refuses.
        authStorage.saveSessionToken("0000");
        assertEquals(text(R.string.auth_token_expired), failure(() -> GApp.cnt().getStatisticsUC().getTotalStatistics()));
        // Besides the message, the storage now records that the server ended the session.
        assertTrue(authStorage.isLoggedOutByServer());
    }

    @Test
    public void loginErrorCodesBecomeTheirMessages() throws Exception {
        LoginUC loginUC = GApp.cnt().getLoginUC();
        assertEquals(text(R.string.login_driver_not_found), failure(() -> loginUC.requestSMSCode("+79995550000")));
        assertEquals(text(R.string.login_invalid_phone_number), failure(() -> loginUC.requestSMSCode("+7999")));
        assertEquals(text(R.string.login_invalid_client_cant_login_as_driver), failure(() -> loginUC.requestSMSCode("+79991110000")));

        loginUC.requestSMSCode("+79990000002");
        // Picks a code sure to differ from the one issued: if the server's code is "0000" the
        // wrong one is "1111", otherwise "0000".
        String wrongCode = HostRunner.server.smsCodeFor("+79990000002").equals("0000") ? "1111" : "0000";
        try {
            loginUC.verifySMSCodeAndLogin(wrongCode);
            fail("a wrong code must be refused");
        } catch (LoginUC.WrongSMSCodeException expected) {
            // A refused code leaves the app still needing a login.
            assertTrue(loginUC.doWeNeedToLogin());
        }
    }

    @Test
    public void orderListsArePagedAndAShiftedPageAddsNoDuplicates() throws Exception {
        TestDriver.login("+79990000009");
        OrdersListUC ordersListUC = GApp.cnt().getOrdersListUC();
        OrdersListUC.OrdersListResult result = new OrdersListUC.OrdersListResult(new ArrayList<OrdersListUC.OrderListItem>());
        // false after the first load means more pages remain; one page holds 10 items.
        assertFalse(ordersListUC.loadMoreAvailableOrders(result));
        assertEquals(10, result.getItems().size());

        // Order 121 arrives first; given back, it shifts every later order one place down the list.
        GApp.cnt().getOrderDetailsUC().refuseOrder(121);
        // Loads the rest of the list; the set below fails on the first id met twice.
        while (!ordersListUC.loadMoreAvailableOrders(result)) {
        }
        Set<Long> ids = new HashSet<>();
        for (OrdersListUC.OrderListItem item : result.getItems()) {
            assertTrue("duplicate " + item.getId(), ids.add(item.getId()));
        }
        assertFalse(ids.contains(121L));
        assertTrue(ids.size() > 10);
    }

    @Test
    public void statusQueueFlushAcceptsAnAppliedChangeAndKeepsAWrongOne() throws Exception {
        TestDriver.login("+79990000010");
        Container cnt = GApp.cnt();
        cnt.getOrderDetailsUC().beginOrderExecution(131);
        cnt.getCurrentOrderUC().positiveActionLocal();
        cnt.getFlushOrderStatusHistoryServiceUC().flushOrderStatusHistoryToServer();

        // The answer to the change was lost: it is sent again, refused with 213, and found applied.
        CurrentOrderStorage storage = new CurrentOrderStorage(RuntimeEnvironment.getApplication());
        // The first flush emptied the queue, so the next flush handles only the planted change.
        assertNull(storage.getOldestStatusChange());
        storage.putStatusChangeIntoQueue(5, 0);
        cnt.getFlushOrderStatusHistoryServiceUC().flushOrderStatusHistoryToServer();
        // Although refused, the change counts as applied and leaves the queue.
        assertNull(storage.getOldestStatusChange());

        storage.putStatusChangeIntoQueue(7, 1);
        // This change makes the flush throw a UCException, and it stays at the head of the queue.
        failure(() -> cnt.getFlushOrderStatusHistoryServiceUC().flushOrderStatusHistoryToServer());
        assertEquals(7, storage.getOldestStatusChange().getNewStatus());
    }

    @Test
    public void completionMapsPaymentErrorsAndTakesALostAnswerFromTheOrder() throws Exception {
        TestDriver.login("+79990000011");
        Container cnt = GApp.cnt();
        CurrentOrderUC uc = cnt.getCurrentOrderUC();
        cnt.getOrderDetailsUC().beginOrderExecution(141);
        uc.positiveActionLocal(); // arrived
        uc.positiveActionLocal(); // loading
        uc.positiveActionLocal(); // on route to the last stop
        uc.positiveActionLocal(); // loading at the last stop
        uc.positiveActionWithNetwork(); // to pay, with the calculation
        CurrentOrderStorage storage = new CurrentOrderStorage(RuntimeEnvironment.getApplication());
        // Reaching the pay step has stored a calculation.
        assertNotNull(storage.getCalculation());
        // Payment codes are kept as the server sent them, a negative one too.
        storage.saveCalculation(new CurrentOrderCalculation(Arrays.asList(-1, 1), storage.getCalculation().getOrderCost()));
        // The codes are read back in the same order and unchanged.
        assertEquals(Arrays.asList(-1, 1), storage.getCalculation().getPaymentCodes());

        // Payment type 2 is offered to organisations only.
        assertTrue(failure(() -> uc.paymentAction(2)).contains("1004"));
        // The order is kept before payment clears it, so it can be put back to replay a lost
        // answer.
        CurrentOrder order = storage.getCurrentOrder();
        uc.paymentAction(1);
        // A completed payment removes the current order from storage.
        assertNull(storage.getCurrentOrder());

        // The server completed the order, but the answer was lost: the retry gets 404 and reads status 9.
        storage.saveCurrentOrder(order);
        // The retry is no error: it yields OrderIsCompletedActionResult for order 141 and clears
        // the order again.
        assertEquals(141, ((CurrentOrderUC.OrderIsCompletedActionResult) uc.paymentAction(1)).getOrderId());
        assertNull(storage.getCurrentOrder());
    }

    @Test
    public void editedRouteIsCalculatedAndNeedsTwoStops() throws Exception {
        TestDriver.login("+79990000012");
        GApp.cnt().getOrderDetailsUC().beginOrderExecution(151);
        EditCurrentOrderRouteUC uc = GApp.cnt().getEditCurrentOrderRouteUC();
        // Starts an edit from the current order's route before a stop is added.
        uc.prepareForEdit();
        uc.addStop(55.9, 37.8, "Mytishchi");

        EditCurrentOrderRouteUC.CalculatedRoute route = uc.calculateRoute();
        // The route comes back as an encoded polyline; decoded it has three points, the last at
        // the added stop within 1e-5 degrees.
        List<LatLng> line = PolyUtil.decode(route.getRoutePolyLine());
        assertEquals(3, line.size());
        assertEquals(55.9, line.get(2).latitude, 1e-5);
        assertEquals(37.8, line.get(2).longitude, 1e-5);
        // The recalculated route must cost more than zero.
        assertTrue(route.getTotalCost().getValue().compareTo(BigDecimal.ZERO) > 0);

        // Removes two of the three stops, the later key first, leaving one.
        uc.removeStop(route.getStops().keyAt(2));
        uc.removeStop(route.getStops().keyAt(1));
        // With one stop the check throws; its message comes from the usecases module's own
        // resources.
        assertEquals(text(pro.bratedor.gruzer.usecases.R.string.edit_current_route_error_less_than_2_stops), failure(uc::checkEditedRouteIsValid));
    }

    @Test
    public void statisticsCountFinishedOrdersAndTheDriversIncome() throws Exception {
        TestDriver.login("+79990000013");
        Container cnt = GApp.cnt();
        // Driver shares come from the order details, so the totals are checked against the same
        // server data.
        Money income161 = cnt.getOrderDetailsUC().getOrderDetails(161).getOrderCost().getDriverShareCost();
        Money income163 = cnt.getOrderDetailsUC().getOrderDetails(163).getOrderCost().getDriverShareCost();

        Statistics total = cnt.getStatisticsUC().getTotalStatistics();
        assertEquals(3, total.getTotalOrdersCount());
        assertEquals(1, total.getCancelledOrdersCount());
        // The total's driver money is the sum of the shares of orders 161 and 163.
        assertEquals(income161.add(income163).getValue(), total.getDriversMoney().getValue());

        // The day of order 161's arrival holds one order and that order's share.
        Statistics day = cnt.getStatisticsUC().getDayStatistics(cnt.getOrderDetailsUC().getOrderDetails(161).getArrivalDate());
        assertEquals(1, day.getTotalOrdersCount());
        assertEquals(income161.getValue(), day.getDriversMoney().getValue());
    }
}
