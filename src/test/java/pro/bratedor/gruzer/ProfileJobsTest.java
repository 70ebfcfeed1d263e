/*
 * Checks the profile and the screens it leads to, plus feedback, push handling and runtime-error
 * reporting, from the driver's side. Most tests log in with TestDriver, some fetch the driver
 * profile first, then open a screen through Screens and read views, started intents, dialogs,
 * toasts or a web view's loaded address. Screens.waitUntil runs the main looper so background work
 * and server replies land before the assertions. Several tests also read app state through
 * GApp.cnt(), storage classes or the server's records to confirm a change went beyond the screen.
 */
package pro.bratedor.gruzer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import pro.bratedor.gruzer.activities.feedback.FeedbackActivity;
import pro.bratedor.gruzer.activities.order.OrderActivity;
import pro.bratedor.gruzer.activities.orders_history.OrdersHistoryActivity;
import pro.bratedor.gruzer.activities.profile.HandbookActivity;
import pro.bratedor.gruzer.activities.profile.ProfileActivity;
import pro.bratedor.gruzer.activities.profile.RulesActivity;
import pro.bratedor.gruzer.activities.profile.TariffsActivity;
import pro.bratedor.gruzer.activities.profile.org_info.OrganizationInfoActivity;
import pro.bratedor.gruzer.activities.profile.stats.BaseStatisticsFragment;
import pro.bratedor.gruzer.activities.profile.stats.DateView;
import pro.bratedor.gruzer.activities.profile.stats.DayStatisticsFragment;
import pro.bratedor.gruzer.activities.profile.stats.MonthStatisticsFragment;
import pro.bratedor.gruzer.activities.profile.stats.MonthView;
import pro.bratedor.gruzer.activities.profile.stats.StatisticsActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.gcm.GCMPushListenerService;
import pro.bratedor.gruzer.storage.misc.MiscStorage;
import pro.bratedor.gruzer.tools.NotificationIDs;

import ru.ixtalia.uitools.error.ErrorHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile and what it opens, feedback, pushes and crash reports.
 */
@RunWith(HostRunner.class)
public class ProfileJobsTest {

    private static Activity openProfile(String phone) throws Exception {
        TestDriver.login(phone);
        // The profile card and organisation details read the driver profile, so it is loaded
        // before the screen is created.
        GApp.cnt().getPostLoginLauncherUC().loadDriverProfileIfNeeded();
        return Screens.open(ProfileActivity.class, new Intent());
    }

    @Test
    public void profileShowsTheDriverHisCarAndTheWayToHisOrganisation() throws Exception {
        Activity profile = openProfile("+79990000036");
        View card = profile.findViewById(R.id.driver_profile_view);
        assertNotNull(Screens.textView(card, "Egor"));
        assertNotNull(Screens.textView(card, "K036OT777"));

        // nextIntent returns the screen the menu item started without opening it, so only its
        // class is checked.
        profile.findViewById(R.id.menu_organization).performClick();
        assertEquals(OrganizationInfoActivity.class.getName(), Screens.nextIntent().getComponent().getClassName());
    }

    @Test
    public void organisationInfoShowsTheEmployersDetails() throws Exception {
        TestDriver.login("+79990000036");
        GApp.cnt().getPostLoginLauncherUC().loadDriverProfileIfNeeded();
        Activity info = Screens.open(OrganizationInfoActivity.class, new Intent());

        assertNotNull(Screens.textView(info.findViewById(R.id.item_name), "Perevozchik LLC"));
        assertNotNull(Screens.textView(info.findViewById(R.id.item_inn), "7701234567"));
        assertNotNull(Screens.textView(info.findViewById(R.id.item_contract_num), "D-15/2016"));
    }

    @Test
    public void historyListsTheFinishedOrdersAndOpensOne() throws Exception {
        TestDriver.login("+79990000013");
        final Activity history = Screens.open(OrdersHistoryActivity.class, new Intent());
        final View list = history.findViewById(R.id.recycler_view);
        Screens.waitUntil(() -> Screens.textView(list, "Moscow, Test st. 162") != null);
        // The cancelled label shows that at least one listed order is marked cancelled.
        assertNotNull(Screens.textView(list, history.getString(R.string.orders_history_cancelled)));

        ((View) Screens.textView(list, "Moscow, Test st. 161").getParent()).performClick();
        Intent order = Screens.nextIntent();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("161", order.getData().getSchemeSpecificPart());
    }

    /**
     * Reads a statistics page's total-orders text; it is empty until that page's data has arrived.
     */
    private static String count(Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.text_total_orders_count)).getText().toString();
    }

    @Test
    public void statisticsShowTheDayTheMonthAndTheTotal() throws Exception {
        TestDriver.login("+79990000013");
        FragmentActivity statistics = Screens.open(StatisticsActivity.class, new Intent());
        final Fragment[] pages = new Fragment[3];
        for (Fragment page : statistics.getSupportFragmentManager().getFragments()) {
            if (page instanceof BaseStatisticsFragment) {
                // Puts each page in a fixed slot: a DayStatisticsFragment at 0, a
                // MonthStatisticsFragment at 1, any other BaseStatisticsFragment (the total page)
                // at 2; fragments that are not statistics pages are skipped.
                pages[page instanceof DayStatisticsFragment ? 0 : page instanceof MonthStatisticsFragment ? 1 : 2] = page;
            }
        }
        // While the month loads on a slow server, the driver can't turn to another month.
        MonthView month = (MonthView) pages[1].getView().findViewById(R.id.month_view);
        // The month label as shown while loading, kept to compare after the tap.
        String loading = month.getText().toString();
        // Idling the looper and tapping next both happen while the test holds the monitor of
        // HostRunner.server.
        synchronized (HostRunner.server) {
            shadowOf(Looper.getMainLooper()).idle();
            pages[1].getView().findViewById(R.id.button_next_day).performClick();
        }
        // An unchanged label shows the tap had no effect while the month was loading.
        assertEquals(loading, month.getText().toString());
        // Counts are compared only after all three pages have filled their totals.
        Screens.waitUntil(() -> count(pages[0]).length() > 0 && count(pages[1]).length() > 0 && count(pages[2]).length() > 0);

        // Three finished orders, one cancelled; the day and the month as the server counts them.
        assertEquals("3", count(pages[2]));
        assertEquals("1", ((TextView) pages[2].getView().findViewById(R.id.text_cancelled_orders_count)).getText().toString());
        Calendar day = ((DateView) pages[0].getView().findViewById(R.id.date_view)).getDate();
        // The day's expectation is asked of StatisticsUC for the date the day page shows.
        assertEquals(String.valueOf(GApp.cnt().getStatisticsUC().getDayStatistics(day).getTotalOrdersCount()), count(pages[0]));
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0 while getMonthStatistics takes the month number, so one is
        // added: March gives 2 + 1 = 3.
        assertEquals(String.valueOf(GApp.cnt().getStatisticsUC().getMonthStatistics(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1).getTotalOrdersCount()), count(pages[1]));
    }

    @Test
    public void statisticsBroughtBackAndLeftAtOnceCloseQuietly() throws Exception {
        TestDriver.login("+79990000013");
        Bundle state = new Bundle();
        // setup runs the screen through create, start and resume, so the saved state holds its
        // tabs as shown; the test passes if neither this nor the create-then-destroy below throws.
        Robolectric.buildActivity(StatisticsActivity.class).setup().saveInstanceState(state);
        // The system brings the screen back with its tabs, and the driver leaves before it shows.
        Robolectric.buildActivity(StatisticsActivity.class).create(state).destroy();
    }

    @Test
    public void handbookTariffsAndRulesLoadTheirPages() throws Exception {
        // Screens and expected addresses are paired by index, so both arrays must keep the same
        // order.
        Class<?>[] screens = {HandbookActivity.class, TariffsActivity.class, RulesActivity.class};
        String[] pages = {"http://admin.freight-app.example/instructions", "http://admin.freight-app.example/prices", "http://admin.freight-app.example/driver-rules"};
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            Activity screen = Screens.open((Class<Activity>) screens[i], new Intent());
            // The web view's shadow reports the last address the screen asked it to load.
            assertEquals(pages[i], shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
    }

    @Test
    public void driverSendsFeedbackOnceItHasAMessageAndAValidOrderNumber() throws Exception {
        TestDriver.login("+79990000036");
        final Activity feedback = Screens.open(FeedbackActivity.class, new Intent());
        // With no message the tap stops at an alert; each alert is dismissed with answerYes before
        // the next attempt.
        feedback.findViewById(R.id.button_done).performClick();
        assertEquals(feedback.getString(R.string.feedback_no_message_alert), Screens.dialogMessage());
        Screens.answerYes();

        ((EditText) feedback.findViewById(R.id.edit_message)).setText("The client asked for a receipt");
        ((EditText) feedback.findViewById(R.id.edit_order)).setText("1x");
        feedback.findViewById(R.id.button_done).performClick();
        // The message is now filled, so this alert comes from the order field alone, where "1x" is
        // not a number.
        assertEquals(feedback.getString(R.string.feedback_invalid_order_id), Screens.dialogMessage());
        Screens.answerYes();

        ((EditText) feedback.findViewById(R.id.edit_order)).setText("106");
        feedback.findViewById(R.id.button_done).performClick();
        // A valid order number lets the feedback go out; the screen finishes and a toast confirms
        // it.
        Screens.waitUntil(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_message_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fiveQuickTapsOnTheProfileRevealTheTestCrash() throws Exception {
        Activity profile = openProfile("+79990000036");
        // Five taps in a row on the driver card make the crash menu item available to the next
        // tap.
        for (int i = 0; i < 5; i++) {
            profile.findViewById(R.id.driver_profile_view).performClick();
        }
        profile.findViewById(R.id.menu_crash).performClick();
        try {
            Screens.answerYes();
            // fail throws AssertionError, an Error and not a RuntimeException, so the catch below
            // does not swallow it and the test fails if confirming does not crash.
            fail("the test crash must crash");
        } catch (RuntimeException e) {
            assertEquals("Test crash", e.getMessage());
        }
    }

    @Test
    public void aPushMarksTheListsTellsTheOpenOrderAndPostsANotification() throws Exception {
        TestDriver.login("+79990000036");
        MiscStorage miscStorage = new MiscStorage(RuntimeEnvironment.getApplication());
        // Clearing the flag first shows that the push, not an earlier load, marks the available
        // list dirty.
        miscStorage.setAvailableOrdersListDirty(false);
        // An order screen is open for 101 so the push about that order can alert it.
        final OrderActivity order = Screens.open(OrderActivity.class, OrderActivity.createIntent(RuntimeEnvironment.getApplication(), 101));
        Screens.waitUntil(() -> order.findViewById(R.id.progress_frame).getVisibility() != View.VISIBLE);

        // The intent carries what a GCM message delivers: sender, message type, the order id as a
        // string, and the text.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "gruzer").putExtra("type", "new_order").putExtra("order_id", "101").putExtra("message", "The order has changed");
        // The push service is built and started directly, as the system would on delivery.
        Robolectric.buildService(GCMPushListenerService.class, push).create().startCommand(0, 1);

        assertTrue(miscStorage.isAvailableOrdersListDirty());
        Screens.waitUntil(() -> order.getString(R.string.order_changed_alert).equals(Screens.dialogMessage()));
        NotificationManager notifications = (NotificationManager) order.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id NotificationIDs gives order 101; the intent
        // saved in its pending intent must open that order.
        Intent opens = shadowOf(shadowOf(notifications).getNotification(NotificationIDs.getNotificationForOrder(101)).contentIntent).getSavedIntent();
        assertEquals("101", opens.getData().getSchemeSpecificPart());
    }

    @Test
    public void aRuntimeErrorIsShownAndReportedToTheCrashCollector() throws Exception {
        Activity profile = openProfile("+79990000036");
        // The exception is a runtime one, so the helper shows an error dialog and sends a report.
        ErrorHelper.handleExceptionIfRuntime(profile, new IllegalStateException("Broken by the test"));
        assertNotNull(Screens.dialogMessage());
        // Reports reach the server in the background; each pass scans every crash report it holds
        // for the test's message.
        Screens.waitUntil(() -> {
            for (String report : HostRunner.server.crashReports()) {
                if (report.contains("Broken by the test")) {
                    return true;
                }
            }
            // The extra pause slows polling between scans; waitUntil still gives up after 30
            // seconds.
            Thread.sleep(100);
            return false;
        });
    }
}
