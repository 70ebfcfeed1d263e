/*
 * Checks the workshift from the driver's side and the service that runs during it, with GPS faked
 * through Robolectric's location manager shadow. Tests open a shift either through the profile
 * screen or directly through ProfileUC.openWorkshift, then read the menu state and ask the server
 * whether the shift is alive. The tracking test feeds fixes to a running WorkshiftService and
 * waits for the server's day statistics to show the distance. The last test plants a shift in
 * local storage and checks that the service and home screen close it.
 */
package pro.bratedor.gruzer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Calendar;

import pro.bratedor.gruzer.activities.home.HomeActivity;
import pro.bratedor.gruzer.activities.profile.ProfileActivity;
import pro.bratedor.gruzer.activities.profile.StartWorkshiftActivity;
import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.entities.Workshift;
import pro.bratedor.gruzer.services.workshift.WorkshiftService;
import pro.bratedor.gruzer.storage.location.LocationStorage;
import pro.bratedor.gruzer.storage.workshift.WorkshiftStorage;
import pro.bratedor.gruzer.usecases.profile.ProfileUC;
import pro.bratedor.gruzer.usecases.workshift_service.WorkshiftServiceUC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening and closing a workshift, tracking during it, and the server closing it.
 */
@RunWith(HostRunner.class)
public class WorkshiftJobsTest {

    /**
     * Shadow of the app's LocationManager, used to switch the GPS provider and feed fixes.
     */
    private static ShadowLocationManager gps() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * A GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * values.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void driverOpensAWorkshiftOnceGpsIsOn() throws Exception {
        TestDriver.login("+79990000032");
        GApp.cnt().getPostLoginLauncherUC().loadDriverProfileIfNeeded();
        // GPS is off at first, so the first tap must stop at the error dialog.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity profile = Screens.open(ProfileActivity.class, new Intent());

        profile.findViewById(R.id.menu_open_workshift).performClick();
        assertEquals(profile.getString(R.string.profile_no_gps_enabled_error), Screens.dialogMessage());
        Screens.answerYes();
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        profile.findViewById(R.id.menu_open_workshift).performClick();

        // With GPS on, the tap starts the start-workshift screen, which next opens as the app
        // would.
        final Activity start = Screens.next();
        assertEquals(StartWorkshiftActivity.class, start.getClass());
        start.findViewById(R.id.button_ok).performClick();
        Screens.waitUntil(start::isFinishing);
        // Confirming starts WorkshiftService; the started service is checked by class.
        assertEquals(WorkshiftService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(ProfileUC.WorkshiftMenuState.CLOSE_MENU_ACTIVE, GApp.cnt().getProfileUC().getWorkshiftMenuState());
        // Asked through the use case, the server sees the shift as alive.
        assertEquals(WorkshiftServiceUC.WorkshiftCheckResult.WORKSHIFT_ALIVE, GApp.cnt().getWorkshiftServiceUC().checkWorkshiftAliveOnServer());
    }

    @Test
    public void driverClosesTheWorkshift() throws Exception {
        TestDriver.login("+79990000033");
        GApp.cnt().getPostLoginLauncherUC().loadDriverProfileIfNeeded();
        // The shift is opened through the use case, so this test covers only closing.
        GApp.cnt().getProfileUC().openWorkshift(0, 8);
        Activity profile = Screens.open(ProfileActivity.class, new Intent());

        profile.findViewById(R.id.menu_close_workshift).performClick();
        Screens.answerYes();
        // Confirming the close finishes the profile screen.
        Screens.waitUntil(profile::isFinishing);
        assertEquals(ProfileUC.WorkshiftMenuState.OPEN_MENU_ACTIVE, GApp.cnt().getProfileUC().getWorkshiftMenuState());
        assertEquals(WorkshiftServiceUC.WorkshiftCheckResult.WORKSHIFT_DEAD, GApp.cnt().getWorkshiftServiceUC().checkWorkshiftAliveOnServer());
    }

    @Test
    public void duringTheWorkshiftTheDriversTrackReachesTheServer() throws Exception {
        TestDriver.login("+79990000034");
        GApp.cnt().getProfileUC().openWorkshift(0, 8);
        // The service is started by hand, since the shift was opened without the screen.
        ServiceController<WorkshiftService> service = Robolectric.buildService(WorkshiftService.class).create().startCommand(0, 1);

        final LocationStorage locations = new LocationStorage(RuntimeEnvironment.getApplication());
        gps().simulateLocation(fix(55.75, 37.60));
        // The first fix is stored locally before anything is sent.
        Screens.waitUntil(() -> locations.getLocationsHistory(100).size() == 1);
        // The track keeps one point per 5 s; the device's clock goes on too.
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        gps().simulateLocation(fix(55.77, 37.60));

        // The service sends the track every 10 s; the server counts the 2.2 km between the points.
        Screens.waitUntil(() -> {
            // Each poll asks the server for today's statistics, and the pause spaces those
            // requests.
            Thread.sleep(500);
            return GApp.cnt().getStatisticsUC().getDayStatistics(Calendar.getInstance()).getKilometersGone() >= 2;
        });
        // Once sent, the points are gone from local history.
        assertTrue(locations.getLocationsHistory(100).isEmpty());
        // Destroying the service ends its work before the test returns.
        service.destroy();
    }

    @Test
    public void whenTheServerHasClosedTheWorkshiftItClosesHereAndHomeSaysSo() throws Exception {
        TestDriver.login("+79990000035");
        final WorkshiftStorage workshiftStorage = new WorkshiftStorage(RuntimeEnvironment.getApplication());
        // The shift is planted in local storage only, not opened through ProfileUC.
        workshiftStorage.saveWorkshift(new Workshift(0, 8));
        final Activity home = Screens.open(HomeActivity.class, new Intent());

        // Started, the service checks the shift with the server, and the home screen shows the
        // closed-by-server dialog.
        Robolectric.buildService(WorkshiftService.class).create().startCommand(0, 1);
        Screens.waitUntil(() -> home.getString(R.string.home_workshift_closed_by_server).equals(Screens.dialogMessage()));
        // Runs the service the app started in response; afterwards local storage no longer holds
        // the shift.
        Screens.runNextService();
        Screens.waitUntil(() -> workshiftStorage.getWorkshift() == null);
    }
}
