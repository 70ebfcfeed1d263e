package pro.bratedor.gruzer.usecases.workshift_service;

import android.content.Context;
import android.location.Location;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.LocationTrack;
import pro.bratedor.gruzer.entities.Workshift;
import pro.bratedor.gruzer.logic.location.LocationLogic;
import pro.bratedor.gruzer.logic.order_history.OrderHistoryLogic;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.workshift.WorkshiftAPI;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.location.LocationStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

import ru.ixtalia.tools.log.ALog;

/**
 * Use case behind the workshift service: location tracking, history flushing and checking the
 * workshift on the server.
 */
public class WorkshiftServiceUC {

    private LocationStorage locationStorage;
    private LocationLogic locationLogic;
    private OrderHistoryLogic orderHistoryLogic;
    private AuthStorage authStorage;
    private WorkshiftAPI workshiftAPI;
    private Context appContext;

    public WorkshiftServiceUC(Context appContext, LocationStorage locationStorage, LocationLogic locationLogic, OrderHistoryLogic orderHistoryLogic, AuthStorage authStorage, WorkshiftAPI workshiftAPI) {
        this.locationStorage = locationStorage;
        this.locationLogic = locationLogic;
        this.orderHistoryLogic = orderHistoryLogic;
        this.authStorage = authStorage;
        this.workshiftAPI = workshiftAPI;
        this.appContext = appContext;
    }

    /////////////////Public methods

    public void trackLocation(Location location) {
        ALog.debug("trackLocation");

        LocationTrack locationTrack = LocationTrack.createAtNow(location);

        // History is thinned to one track per more than 5 s, while the newest location is updated
        // on every call.
        if (lastPuttedInHistoryTrack == null || differByTimeEnough(locationTrack, lastPuttedInHistoryTrack)) {
            locationStorage.putLocationInHistory(locationTrack);
            // This is instance state, so the throttling applies only within one WorkshiftServiceUC
            // object.
            lastPuttedInHistoryTrack = locationTrack;
        }

        locationStorage.setNewestLocation(locationTrack);
    }

    /////////////////Private methods

    private LocationTrack lastPuttedInHistoryTrack = null;

    /**
     * @param currentTrack
     * @param lastPuttedInHistoryTrack
     * @return true if the time difference is negative or more than 5 sec
     */
    private static boolean differByTimeEnough(LocationTrack currentTrack, LocationTrack lastPuttedInHistoryTrack) {
        // A negative difference, for example after the clock moves back, also counts as enough;
        // 5000 ms apart exactly does not.
        long diff = currentTrack.getTimestamp().getTimeInMillis() - lastPuttedInHistoryTrack.getTimestamp().getTimeInMillis();
        return  diff < 0 || diff > 5000;
    }

    /**
     * Sends the location history to the server directly, ignoring any failure
     */
    public void sendLocationHistoryToServerIfPossible(){
        ALog.debug("sendLocationHistoryToServerIfPossible");

        try {
            // Failures are ignored, so the history stays in storage and can be sent on a later
            // call.
            locationLogic.flushLocationsHistoryToServer(true);
        } catch (StorageException | NetworkException | DeauthorizedException ignore) {
        }
    }

    /**
     * Sends the order status history to the server, ignoring any failure
     */
    public void sendOrderStatusHistoryToServerIfPossible() {
        ALog.debug("sendOrderStatusHistoryToServerIfPossible");
        try {
            //Internet problems could be encountered here, but we will just go on
            orderHistoryLogic.flushOrderStatusHistoryToServer();
        } catch (StorageException | NetworkException | DeauthorizedException e) {
            // On failure the history is left for a later attempt; the service keeps running.
            return;
        }
    }

    /**
     * DEAUTHORIZED differs from WORKSHIFT_DEAD: the session has ended, not only the shift.
     */
    public enum WorkshiftCheckResult {
        WORKSHIFT_ALIVE,
        WORKSHIFT_DEAD,
        DEAUTHORIZED
    }

    /**
     * Asks the server for the current workshift (blocking network call)
     *
     * @return DEAUTHORIZED on deauthorization, WORKSHIFT_ALIVE when the state cannot be determined
     */
    public WorkshiftCheckResult checkWorkshiftAliveOnServer() {
        ALog.debug("checkWorkshiftAliveOnServer");

        try {
            AuthCredentials authCredentials = authStorage.getCredentials();
            Workshift workshift = workshiftAPI.getCurrentWorkshift(authCredentials);
            // A null workshift from the server means no open shift.
            return workshift != null ? WorkshiftCheckResult.WORKSHIFT_ALIVE : WorkshiftCheckResult.WORKSHIFT_DEAD;
        } catch (DeauthorizedException deauthorizedException) {
            try {
                // The helper sets the logged-out-by-server flag before throwing; the UCException
                // is caught and turned into a result.
                UnauthorizedHelper.handleDeauthorizedException(appContext, deauthorizedException, authStorage);
                //UnauthorizedHelper throws exception, "throw" here is unreachable code but the compiler demands it
                throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
            } catch (UCException ignore) {
                // By this point the session is already marked as ended by the server.
                return WorkshiftCheckResult.DEAUTHORIZED;
            }
        } catch (StorageException | NetworkException e) {
            //We cannot get any information
            return WorkshiftCheckResult.WORKSHIFT_ALIVE;
        }
    }
}
