/*
 * Drives the driver's workshift and profile actions. Opening a workshift sends it to the server
 * and then stores it. Closing one refuses while a current order is stored, then flushes location
 * history, clears the newest location, closes on the server and clears the stored workshift. The
 * stored workshift also decides which menu action is offered, and the profile getters read from
 * DriverProfileStorage. Deauthorization goes to UnauthorizedHelper, while network and storage
 * failures are rethrown as UCException.
 */
package pro.bratedor.gruzer.usecases.profile;

import android.content.Context;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.DriverProfile;
import pro.bratedor.gruzer.entities.Workshift;
import pro.bratedor.gruzer.logic.location.LocationLogic;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.workshift.WorkshiftAPI;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.location.LocationStorage;
import pro.bratedor.gruzer.storage.profile.DriverProfileStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.storage.workshift.WorkshiftStorage;
import pro.bratedor.gruzer.usecases.R;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

public class ProfileUC {

    private Context appContext;
    private AuthStorage authStorage;
    private WorkshiftStorage workshiftStorage;
    private LocationStorage locationStorage;
    private CurrentOrderStorage currentOrderStorage;
    private DriverProfileStorage driverProfileStorage;
    private WorkshiftAPI workshiftAPI;
    private LocationLogic locationLogic;

    public ProfileUC(Context appContext, AuthStorage authStorage, WorkshiftStorage workshiftStorage, LocationStorage locationStorage, CurrentOrderStorage currentOrderStorage, DriverProfileStorage driverProfileStorage, WorkshiftAPI workshiftAPI, LocationLogic locationLogic) {
        this.appContext = appContext;
        this.authStorage = authStorage;
        this.workshiftStorage = workshiftStorage;
        this.locationStorage = locationStorage;
        this.currentOrderStorage = currentOrderStorage;
        this.driverProfileStorage = driverProfileStorage;
        this.workshiftAPI = workshiftAPI;
        this.locationLogic = locationLogic;
    }

    /**
     * Opens a new workshift
     */
    public void openWorkshift(int loadermanCount, int durationEstimate) throws UCException {
        try {
            // The server is told first, and the workshift is saved locally only if openWorkshift
            // returns without an exception, so a network failure leaves nothing stored.
            Workshift workshift = new Workshift(loadermanCount, durationEstimate);
            AuthCredentials credentials = authStorage.getCredentials();
            workshiftAPI.openWorkshift(credentials, workshift);
            workshiftStorage.saveWorkshift(workshift);
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }

    /**
     * Closes an existing workshift.
     * There must be no current order when closing a workshift.
     */
    public void closeWorkshift() throws UCException {
        try {
            // This check runs before any side effect, so a refused close changes no location or
            // workshift state.
            if (currentOrderStorage.getCurrentOrder() != null) {
                throw new UCException(appContext.getString(R.string.error_cannot_close_workshift_while_active_order));
            }
            // The location steps come before the server close; if the close then fails, the newest
            // location is already cleared while the local workshift remains.
            locationLogic.flushLocationsHistoryToServer(false);
            locationStorage.clearNewestLocation();
            AuthCredentials credentials = authStorage.getCredentials();
            workshiftAPI.closeWorkshift(credentials);
            workshiftStorage.clearWorkshift();
        } catch (DeauthorizedException e) {
            UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
            throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
        } catch (StorageException e) {
            throw new UCException(e);
        } catch (NetworkException e) {
            throw new UCException(e);
        }
    }

    public WorkshiftMenuState getWorkshiftMenuState() {
        // A stored workshift means one is open, so only the close action applies; with no stored
        // workshift, the open action is offered.
        if (workshiftStorage.getWorkshift() == null) {
            return WorkshiftMenuState.OPEN_MENU_ACTIVE;
        } else {
            return WorkshiftMenuState.CLOSE_MENU_ACTIVE;
        }
    }

    public DriverProfileResult getDriverProfile() throws UCException {
        try {
            // Pairs the stored profile with the stored photo path as they are at call time; the
            // result is not refreshed later.
            return new DriverProfileResult(driverProfileStorage.getProfile(), driverProfileStorage.getPhotoPath());
        } catch (StorageException e) {
            throw new UCException(e);
        }
    }

    public int getDriverCarLoadermanSeats() throws UCException {
        try {
            // The seat count is read from the stored profile; if getProfile returned null, this
            // line would raise NullPointerException rather than UCException.
            return driverProfileStorage.getProfile().getCarLoadermanSeats();
        } catch (StorageException e) {
            throw new UCException(e);
        }
    }

    public enum WorkshiftMenuState {
        OPEN_MENU_ACTIVE, CLOSE_MENU_ACTIVE
    }

    /**
     * Plain holder returned by getDriverProfile, keeping the profile and photo path exactly as
     * read from storage.
     */
    public static class DriverProfileResult {
        private DriverProfile driverProfile;
        private String driverPhotoPath;
        public DriverProfileResult(DriverProfile driverProfile, String driverPhotoPath) {
            this.driverProfile = driverProfile;
            this.driverPhotoPath = driverPhotoPath;
        }
        public DriverProfile getDriverProfile() {
            return driverProfile;
        }
        public String getDriverPhotoPath() {
            return driverPhotoPath;
        }
    }

}
