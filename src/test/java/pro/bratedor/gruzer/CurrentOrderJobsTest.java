/*
 * Robolectric tests, run under HostRunner against a local server, drive the current order through
 * its screens. Each test logs in its own phone number and uses its own order id. They open
 * activities through Screens, tap buttons and answer the confirmation dialogs, then check shown
 * text, launched intents, and state read back from GApp's use cases. Background services and
 * alarms run only when a test triggers them, and waitUntil polls for results that arrive
 * asynchronously. HostGeocoder replaces the platform geocoder for the route-editing test.
 */
package pro.bratedor.gruzer;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pro.bratedor.gruzer.activities.order.CurrentOrderActivity;
import pro.bratedor.gruzer.activities.order.RatingActivity;
import pro.bratedor.gruzer.activities.order.edit_route.ConfirmEditedRouteActivity;
import pro.bratedor.gruzer.activities.order.edit_route.EditCurrentOrderRouteActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.OrderStatus;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.usecases.current_order.EditCurrentOrderRouteUC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current order from its screen: statuses, the reminder, payment, abort, rating, its dialogs
 * and editing its route.
 */
@RunWith(HostRunner.class)
public class CurrentOrderJobsTest {

    /** Logs in, begins the accepted order as OrderActivity does, and opens the current order. */
    private static CurrentOrderActivity beginAndOpen(String phone, long orderId, int localSteps) throws Exception {
        TestDriver.login(phone);
        GApp.cnt().getOrderDetailsUC().beginOrderExecution(orderId);
        // Advances the order's status locally without the UI, so the screen opens at a later
        // stage. For example, 4 steps on order 271 put it at loading at the last stop.
        for (int i = 0; i < localSteps; i++) {
            GApp.cnt().getCurrentOrderUC().positiveActionLocal();
        }
        return Screens.open(CurrentOrderActivity.class, new Intent());
    }

    /**
     * Fails with ClassCastException if id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The tapped buttons ask for confirmation first, so the "yes" answer is needed for the action
     * to happen.
     */
    private static void tapAndConfirm(CurrentOrderActivity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        Screens.answerYes();
    }

    @Test
    public void driverWalksTheOrderThroughItsStatusesAndTheyReachTheServer() throws Exception {
        // With zero local steps, the screen opens in the in-progress state.
        CurrentOrderActivity screen = beginAndOpen("+79990000025", 251, 0);
        assertEquals(screen.getString(pro.bratedor.gruzer.usecases.R.string.current_order_status_inprogress), text(screen, R.id.text_status));

        tapAndConfirm(screen, R.id.button_positive_local); // arrived
        tapAndConfirm(screen, R.id.button_positive_local); // loading
        tapAndConfirm(screen, R.id.button_positive_local); // on the route
        assertEquals(screen.getString(pro.bratedor.gruzer.usecases.R.string.current_order_status_onroute), text(screen, R.id.text_status));
        // After three steps the next stop is the second of the route.
        assertEquals("Moscow, Stop 2 of 251", text(screen, R.id.text_next_stop_name));

        // Reads the queue of status changes not yet sent to the server.
        final CurrentOrderStorage storage = new CurrentOrderStorage(RuntimeEnvironment.getApplication());
        // Three local changes were made, so three queued service starts are run, one per change.
        for (int i = 0; i < 3; i++) {
            Screens.runNextService();
        }
        // An empty queue means every change was sent. The server's status is then checked
        // separately.
        Screens.waitUntil(() -> storage.getOldestStatusChange() == null);
        Screens.waitUntil(() -> GApp.cnt().getOrderDetailsUC().getOrderDetails(251).getStatus() == OrderStatus.ONROUTE);
    }

    @Test
    public void theFreeWaitingReminderRingsOnTheOpenScreen() throws Exception {
        CurrentOrderActivity screen = beginAndOpen("+79990000026", 261, 0);
        // The device plays the horn.
        Uri horn = Uri.parse("android.resource://" + screen.getPackageName() + "/" + R.raw.horn);
        // Registers the horn resource with the media player shadow as 500 ms long with no
        // preparation delay, so playing it on the alarm succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, horn), new ShadowMediaPlayer.MediaInfo(500, 0));
        tapAndConfirm(screen, R.id.button_positive_local); // arrived: free waiting starts

        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        // Arrival scheduled a future alarm. Sending its PendingIntent delivers it now instead of
        // waiting.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        alarm.operation.send();
        // The message is checked for null before equals because no dialog may be showing yet while
        // polling.
        Screens.waitUntil(() -> Screens.dialogMessage() != null && Screens.dialogMessage().equals("10 minutes of your 15 minutes of free waiting have passed"));
    }

    @Test
    public void driverFinishesTheRouteTakesCashAndRatesTheClient() throws Exception {
        final CurrentOrderActivity screen = beginAndOpen("+79990000027", 271, 4); // loading at the last stop
        // Finishing the route goes through the network, so the payment panel appears only later.
        tapAndConfirm(screen, R.id.button_positive_network);
        Screens.waitUntil(() -> screen.findViewById(R.id.layout_payment).getVisibility() == View.VISIBLE);

        // Finds the label with the payment_type_1 string inside the payment buttons and clicks its
        // parent, the row that handles the click.
        View cash = (View) Screens.textView(screen.findViewById(R.id.layout_payment_buttons), screen.getString(pro.bratedor.gruzer.usecases.R.string.current_order_payment_type_1)).getParent();
        cash.performClick();
        Screens.answerYes();
        // Confirming payment completes the order, clears the current order, and requests
        // RatingActivity with the order id.
        Intent rating = Screens.nextIntent();
        assertEquals(RatingActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(271, rating.getLongExtra(RatingActivity.ORDER_ID_EXTRA_KEY, 0));
        assertEquals(OrderStatus.COMPLETED, GApp.cnt().getOrderDetailsUC().getOrderDetails(271).getStatus());
        assertNull(GApp.cnt().getCurrentOrderUC().getCurrentOrder());

        final Activity rate = Screens.open(RatingActivity.class, rating);
        rate.findViewById(R.id.button_done).performClick();
        // Done without a rating first warns. After that is answered, a rating of 4 lets Done close
        // the screen.
        assertEquals(rate.getString(R.string.rating_no_rating_entered), Screens.dialogMessage());
        Screens.answerYes();
        ((RatingBar) rate.findViewById(R.id.rating_bar)).setRating(4);
        rate.findViewById(R.id.button_done).performClick();
        Screens.waitUntil(rate::isFinishing);
    }

    @Test
    public void driverAbortsTheOrderOnTheWay() throws Exception {
        CurrentOrderActivity screen = beginAndOpen("+79990000028", 281, 0);
        // The negative network button aborts. The rating screen still follows, with the order
        // marked emergency-canceled.
        tapAndConfirm(screen, R.id.button_negative_network);

        assertEquals(RatingActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
        assertEquals(OrderStatus.EMERGENCY_CANCELED, GApp.cnt().getOrderDetailsUC().getOrderDetails(281).getStatus());
    }

    @Test
    public void theClientCardAndTheOrderDetailsOpenFromTheScreen() throws Exception {
        CurrentOrderActivity screen = beginAndOpen("+79990000029", 291, 0);

        screen.findViewById(R.id.button_client).performClick();
        // The client card is a dialog, so its fields are read from the latest dialog's decor view.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        View client = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Diana", ((TextView) client.findViewById(R.id.text_first_name)).getText().toString());
        assertEquals("+79160000291", ((TextView) client.findViewById(R.id.text_phone)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        screen.findViewById(R.id.button_details).performClick();
        // The previous dialog was dismissed, so waiting on isShowing ensures the latest dialog is
        // the new details one.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Screens.textView(details, "Furniture - Sofa"));
        assertNotNull(Screens.textView(details, "Keys at the gate"));
        ShadowDialog.getLatestDialog().dismiss();

        // The order is gone from the phone while the screen still shows it: each dialog only alerts.
        new CurrentOrderStorage(RuntimeEnvironment.getApplication()).clearEverything();
        // With storage cleared, both buttons show a plain message instead of their card.
        screen.findViewById(R.id.button_client).performClick();
        Screens.waitUntil(() -> "ClientInfo - current order not exist".equals(Screens.dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        screen.findViewById(R.id.button_details).performClick();
        Screens.waitUntil(() -> "OrderDetails - current order not exist".equals(Screens.dialogMessage()));
    }

    /** The device's geocoder: it knows one place. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Builds the one known place anew on each call. Both lookups compare against it.
         */
        private static Address place() {
            Address place = new Address(Locale.getDefault());
            place.setAddressLine(0, "Mytishchi, Mira st. 1");
            place.setLatitude(55.91);
            place.setLongitude(37.73);
            return place;
        }

        /**
         * Reporting a geocoder present lets the app call the lookups below.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLng, double upperRightLat, double upperRightLng) {
            Address place = place();
            boolean inBox = place.getLatitude() >= lowerLeftLat && place.getLatitude() <= upperRightLat && place.getLongitude() >= lowerLeftLng && place.getLongitude() <= upperRightLng;
            // Returns the place only when it lies inside the box and its line contains name. "Mira
            // st. 1" matches "Mytishchi, Mira st. 1". max is ignored.
            return inBox && place.getAddressLine(0).contains(name) ? Collections.singletonList(place) : Collections.<Address>emptyList();
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Matches exact doubles, so only the coordinates of place(), such as a point returned
            // by the name search, resolve to it.
            return latitude == place().getLatitude() && longitude == place().getLongitude() ? Collections.singletonList(place()) : Collections.<Address>emptyList();
        }
    }

    /** Drags the row of the given drag handle down by dy pixels, as a finger on the screen would. */
    private static void drag(RecyclerView list, View handle, int dy) {
        // Touch coordinates given to the list are relative to the list, so the handle's window
        // position is made relative and aimed at its centre.
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Half a move, then the full one, 50 ms apart, so the touch helper sees a drag in progress
        // before the finger lifts.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void driverAddsAStopChosenOnTheMapAndTheClientAcceptsTheNewRoute() throws Exception {
        final CurrentOrderActivity screen = beginAndOpen("+79990000030", 301, 0);
        // The driver searches an address on the map, then takes the point found and its name.
        EditCurrentOrderRouteUC.LatLng point = GApp.cnt().getEditCurrentOrderRouteUC().searchByAddress("Mira st. 1", new EditCurrentOrderRouteUC.LatLng(55.7, 37.6));
        String title = GApp.cnt().getEditCurrentOrderRouteUC().searchAddressByLatLng(point);
        assertEquals("Mytishchi, Mira st. 1", title);
        // The stop as EditStopActivity hands it back once the driver has chosen the point and named it.
        Bundle stop = new Bundle();
        // The same keys the edit screen reads back from the picker's result bundle.
        stop.putDouble("LAT_KEY", point.getLat());
        stop.putDouble("LNG_KEY", point.getLng());
        stop.putString("TITLE_KEY", title);

        // With every stop removed, a stop added is listed.
        screen.findViewById(R.id.button_edit_route).performClick();
        // The intent is captured first and the screen opened only after the stops are removed, so
        // it starts with an empty list.
        Intent emptyEdit = Screens.nextIntent();
        EditCurrentOrderRouteUC uc = GApp.cnt().getEditCurrentOrderRouteUC();
        // Removes the first key until none remain. Removing inside a by-index loop would skip
        // entries.
        while (uc.getEditableStops().size() > 0) {
            uc.removeStop(uc.getEditableStops().keyAt(0));
        }
        final EditCurrentOrderRouteActivity emptied = Screens.open(EditCurrentOrderRouteActivity.class, emptyEdit);
        // Starts the stop picker, then hands its result back as RESULT_OK with the stop bundle, as
        // if the picker had returned it.
        emptied.onAddClicked();
        shadowOf(emptied).receiveResult(Screens.nextIntent(), Activity.RESULT_OK, new Intent().putExtra("STOP_OPTIONS_EXTRA_KEY", stop));
        Screens.waitUntil(() -> Screens.textView(emptied.findViewById(R.id.recycler_view), title) != null);

        tapAndConfirm(screen, R.id.button_positive_local); // arrived at the first stop, which is locked now
        screen.findViewById(R.id.button_edit_route).performClick();
        Intent edit = Screens.nextIntent();
        final EditCurrentOrderRouteActivity editing = Screens.open(EditCurrentOrderRouteActivity.class, edit);
        Screens.waitUntil(() -> Screens.textView(editing.findViewById(R.id.recycler_view), "Add a stop") != null);
        // Dragging the locked stop below the next one moves nothing.
        RecyclerView list = (RecyclerView) editing.findViewById(R.id.recycler_view);
        // Moves the first row by one and a half row heights, past the second. The first stop stays
        // in place because it is locked.
        drag(list, list.getChildAt(0).findViewById(R.id.image_drag), list.getChildAt(0).getHeight() * 3 / 2);
        assertEquals("Moscow, Stop 1 of 301", uc.getEditableStops().valueAt(0).getName());
        ((View) Screens.textView(editing.findViewById(R.id.recycler_view), "Add a stop").getParent()).performClick();
        shadowOf(editing).receiveResult(Screens.nextIntent(), Activity.RESULT_OK, new Intent().putExtra("STOP_OPTIONS_EXTRA_KEY", stop));
        editing.findViewById(R.id.button_done).performClick();

        // Done asks for confirmation on its own screen. Its Done button becomes visible once that
        // screen has loaded.
        Intent confirmIntent = Screens.nextIntent();
        final Activity confirm = Screens.open(ConfirmEditedRouteActivity.class, confirmIntent);
        Screens.waitUntil(() -> confirm.findViewById(R.id.button_done).getVisibility() == View.VISIBLE);
        confirm.findViewById(R.id.button_done).performClick();
        Screens.waitUntil(confirm::isFinishing);
        // Robolectric does not pass results between activities, so each one is delivered by hand:
        // first to the editor, which then finishes, then to the current order.
        shadowOf(editing).receiveResult(confirmIntent, Activity.RESULT_OK, null);
        assertTrue(editing.isFinishing());

        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, null);
        Screens.waitUntil(() -> screen.getString(pro.bratedor.gruzer.usecases.R.string.current_order_last_edit_confirmed).equals(Screens.dialogMessage()));
        // The confirmed route has three addresses, and the screen says so with its confirmed
        // message.
        assertEquals(3, GApp.cnt().getCurrentOrderUC().getCurrentOrder().getAddresses().size());
    }

    @Test
    public void aDeclinedRouteKeepsTheOldOne() throws Exception {
        // The edit is made through the use cases alone, with no screens, up to requesting
        // confirmation.
        TestDriver.login("+79990000031");
        GApp.cnt().getOrderDetailsUC().beginOrderExecution(311);
        EditCurrentOrderRouteUC edit = GApp.cnt().getEditCurrentOrderRouteUC();
        edit.prepareForEdit();
        edit.addStop(55.9, 37.8, "Mytishchi");
        edit.requestRouteConfirmation();

        Screens.open(CurrentOrderActivity.class, new Intent());
        // Opening the screen shows the declined message, and the order keeps its two addresses.
        Screens.waitUntil(() -> RuntimeEnvironment.getApplication().getString(pro.bratedor.gruzer.usecases.R.string.current_order_last_edit_declined).equals(Screens.dialogMessage()));
        assertEquals(2, GApp.cnt().getCurrentOrderUC().getCurrentOrder().getAddresses().size());
    }
}
