/*
 * Drives the order screens as a logged-in driver and checks what they show and what the app
 * records afterwards. Each test logs in by phone through TestDriver, opens a screen through
 * Screens and runs the main looper until loading or a reply is handled. openOrder returns a
 * details screen only once its progress frame has gone. isAccepted reads the accepted list through
 * OrdersListUC rather than the screen, so a change of state is confirmed beyond the UI.
 */
package pro.bratedor.gruzer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import pro.bratedor.gruzer.activities.home.HomeActivity;
import pro.bratedor.gruzer.activities.order.CurrentOrderActivity;
import pro.bratedor.gruzer.activities.order.OrderActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.usecases.orders_list.OrdersListUC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The order lists, an order's details, and accepting, refusing and beginning an order.
 */
@RunWith(HostRunner.class)
public class OrdersJobsTest {

    /**
     * Pages through the driver's accepted orders and reports whether the id is among them.
     */
    private static boolean isAccepted(long orderId) throws Exception {
        OrdersListUC.OrdersListResult result = new OrdersListUC.OrdersListResult(new ArrayList<OrdersListUC.OrderListItem>());
        // Each call adds a page to result; the loop ends when the call returns true, which these
        // tests take as the end of the list, so an order on a later page is still found.
        while (!GApp.cnt().getOrdersListUC().loadMoreAcceptedOrders(result)) {
        }
        for (OrdersListUC.OrderListItem item : result.getItems()) {
            if (item.getId() == orderId) {
                return true;
            }
        }
        return false;
    }

    private static OrderActivity openOrder(long orderId) throws Exception {
        final OrderActivity order = Screens.open(OrderActivity.class, OrderActivity.createIntent(RuntimeEnvironment.getApplication(), orderId));
        // The progress frame stays visible while the order loads; details and buttons are read
        // only after it is hidden.
        Screens.waitUntil(() -> order.findViewById(R.id.progress_frame).getVisibility() != View.VISIBLE);
        return order;
    }

    @Test
    public void homeListsTheAvailableAndTheAcceptedOrdersAndOpensOne() throws Exception {
        TestDriver.login("+79990000021");
        final Activity home = Screens.open(HomeActivity.class, new Intent());
        final View content = home.findViewById(R.id.view_pager);

        // The earliest available order and the driver's accepted one, each on its tab.
        Screens.waitUntil(() -> Screens.textView(content, "Moscow, Tverskaya st. 1") != null);
        // Tapping the tab's title inside the tab layout switches the pager to the accepted list.
        Screens.textView(home.findViewById(R.id.sliding_tab_layout), home.getString(R.string.home_accepted)).performClick();
        Screens.waitUntil(() -> Screens.textView(content, "Moscow, Start st. 211") != null);

        ((View) Screens.textView(content, "Moscow, Start st. 211").getParent()).performClick();
        // The intent is read back, not opened, so only the target class and the order id in its
        // data are checked.
        Intent opened = Screens.nextIntent();
        assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("211", opened.getData().getSchemeSpecificPart());
    }

    @Test
    public void orderDetailsShowTheRouteCargoAndClientOfAnAcceptedOrder() throws Exception {
        TestDriver.login("+79990000021");
        OrderActivity order = openOrder(211);

        // The expected title is built from the same order_title resource and id.
        assertEquals(order.getString(R.string.order_title, 211L), order.getSupportActionBar().getTitle());
        View details = order.findViewById(R.id.scroll_order_details);
        assertNotNull(Screens.textView(details, "Moscow, Finish ave. 211"));
        assertNotNull(Screens.textView(details, "Furniture - Wardrobe"));
        assertNotNull(Screens.textView(details, "Packing"));
        assertNotNull(Screens.textView(details, "Second floor"));
        assertEquals("Timur Lavrov", ((TextView) order.findViewById(R.id.text_client_name)).getText().toString());
        assertEquals(View.VISIBLE, order.findViewById(R.id.layout_action_buttons_status_accepted).getVisibility());
    }

    @Test
    public void driverCallsTheClientOfAnAcceptedOrder() throws Exception {
        TestDriver.login("+79990000021");
        // nextIntent waits on its own, so no wait is needed after the tap.
        openOrder(211).findViewById(R.id.button_dial).performClick();

        Intent dial = Screens.nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79160000211", dial.getDataString());
    }

    @Test
    public void driverAcceptsAnAvailableOrder() throws Exception {
        TestDriver.login("+79990000022");
        final OrderActivity order = openOrder(221);
        // The available-state buttons show before the tap, so the test sees the state change.
        assertEquals(View.VISIBLE, order.findViewById(R.id.layout_action_buttons_status_available).getVisibility());

        order.findViewById(R.id.button_accept).performClick();
        // Accepting asks for confirmation; answerYes taps the positive button and runs the looper.
        Screens.answerYes();
        Screens.waitUntil(() -> order.findViewById(R.id.layout_action_buttons_status_accepted).getVisibility() == View.VISIBLE);
        // Beyond the screen, the order must now be in the accepted list loaded from the server.
        assertTrue(isAccepted(221));
    }

    @Test
    public void driverGivesBackAnAcceptedOrder() throws Exception {
        TestDriver.login("+79990000023");
        final OrderActivity order = openOrder(231);

        order.findViewById(R.id.button_cancel).performClick();
        Screens.answerYes();
        Screens.waitUntil(() -> order.findViewById(R.id.layout_action_buttons_status_available).getVisibility() == View.VISIBLE);
        // The reverse of accepting: once given back, the order must be missing from the accepted
        // list.
        assertFalse(isAccepted(231));
    }

    @Test
    public void driverBeginsAnAcceptedOrderWhichBecomesTheCurrentOrder() throws Exception {
        TestDriver.login("+79990000024");
        OrderActivity order = openOrder(241);

        order.findViewById(R.id.button_begin_execution).performClick();
        Screens.answerYes();
        // The current-order screen starts, the use case holds order 241 as current, and the
        // details screen is finishing.
        assertEquals(CurrentOrderActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        assertEquals(241, GApp.cnt().getCurrentOrderUC().getCurrentOrder().getId());
        assertTrue(order.isFinishing());
    }
}
