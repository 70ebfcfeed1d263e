/*
 * Runs the startup checks after login: whether a workshift is active, and fetching the driver
 * profile when the cached one is stale. checkWorkshiftAndCurrentOrderState looks first at the
 * locally stored workshift, then at a per-login flag in WorkshiftStorage, and only then at the
 * network, where it also pulls the current order and stores it through CurrentOrderLogic.
 * loadDriverProfileIfNeeded refreshes the profile and avatar at most once per day, based on
 * DriverProfileStorage's last-update time. Deauthorization goes to UnauthorizedHelper; network and
 * storage failures become UCException.
 */
package pro.bratedor.gruzer.usecases.postlogin_launcher;

import android.content.Context;

import java.util.Calendar;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.PhotoFormat;
import pro.bratedor.gruzer.entities.Workshift;
import pro.bratedor.gruzer.logic.current_order.CurrentOrderLogic;
import pro.bratedor.gruzer.network.currentorder.CurrentOrderAPI;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.profile.DriverProfileAPI;
import pro.bratedor.gruzer.network.workshift.WorkshiftAPI;
import pro.bratedor.gruzer.storage.current_order.CurrentOrderStorage;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.profile.DriverProfileStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.storage.workshift.WorkshiftStorage;
import pro.bratedor.gruzer.usecases.exception.UCException;
import pro.bratedor.gruzer.usecases.tools.UnauthorizedHelper;

public class PostLoginLauncherUC {

    private WorkshiftStorage workshiftStorage;
    private AuthStorage authStorage;
    private WorkshiftAPI workshiftAPI;
    private CurrentOrderAPI currentOrderAPI;
    private CurrentOrderLogic currentOrderLogic;
    private CurrentOrderStorage currentOrderStorage;
    private DriverProfileStorage driverProfileStorage;
    private DriverProfileAPI driverProfileAPI;
    private Context appContext;

    public PostLoginLauncherUC(Context appContext, WorkshiftStorage workshiftStorage, AuthStorage authStorage, CurrentOrderStorage currentOrderStorage, DriverProfileStorage driverProfileStorage, WorkshiftAPI workshiftAPI, CurrentOrderAPI currentOrderAPI, DriverProfileAPI driverProfileAPI, CurrentOrderLogic currentOrderLogic) {
        this.workshiftStorage = workshiftStorage;
        this.authStorage = authStorage;
        this.currentOrderStorage = currentOrderStorage;
        this.driverProfileStorage = driverProfileStorage;
        this.workshiftAPI = workshiftAPI;
        this.currentOrderAPI = currentOrderAPI;
        this.driverProfileAPI = driverProfileAPI;
        this.currentOrderLogic = currentOrderLogic;
        this.appContext = appContext;
    }

    /**
     * The order of checks matters: a stored workshift wins with no network call, and once the
     * server has been asked during this login, a missing workshift is reported without asking
     * again.
     */
    public Result checkWorkshiftAndCurrentOrderState() throws UCException {
        try {
            Result result;
            if (workshiftStorage.getWorkshift() != null) {
                result = Result.WORKSHIFT_IS_LOCALLY_FOUND;
            } else if (workshiftStorage.wasWorkshiftCheckedSinceLogin()) {
                result = Result.NO_WORKSHIFT_FOUND;
            } else {
                AuthCredentials credentials = authStorage.getCredentials();

                Workshift workshift = workshiftAPI.getCurrentWorkshift(credentials);
                if (workshift == null) {
                    result = Result.NO_WORKSHIFT_FOUND;
                } else {
                    result = Result.WORKSHIFT_WAS_DOWNLOADED;
                    // The current order is fetched only when a workshift exists, and it is stored
                    // before the workshift itself is saved.
                    CurrentOrderAPI.CurrentOrderResult currentOrderResult = currentOrderAPI.getCurrentOrder(credentials);
                    if (currentOrderResult != null) {
                        currentOrderLogic.getAvatarAndPaymentTypesAndStoreCurrentOrderResult(credentials, currentOrderResult);
                    }
                    workshiftStorage.saveWorkshift(workshift);
                }
                // Set after either server answer, so later calls skip the network. If any step
                // above throws, the flag stays unset and the next call retries.
                workshiftStorage.setWorkshiftCheckedSinceLogin();
            }
            return result;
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
     * Refreshes when nothing was ever stored or when 24*60*60*1000 = 86,400,000 ms have passed.
     * Example: after an update at 10:00, a call at 09:59 the next day does nothing, while a call
     * at 10:00 or later fetches again.
     */
    public void loadDriverProfileIfNeeded() throws UCException {
        Calendar profileLastUpdate = driverProfileStorage.getLastUpdated();
        if (profileLastUpdate == null || (profileLastUpdate.getTimeInMillis() + (24*60*60*1000)) <= Calendar.getInstance().getTimeInMillis()) {
            try {
                AuthCredentials credentials = authStorage.getCredentials();
                DriverProfileAPI.DriverProfileResult profileResult = driverProfileAPI.getProfile(credentials);
                DriverProfileAPI.AvatarResult avatarResult = null;
                // The avatar is downloaded only when the profile names a URL; otherwise the
                // profile is saved with a null avatar and a null photo format.
                if (profileResult.getAvatarUrl() != null) {
                    avatarResult = driverProfileAPI.getAvatar(profileResult.getAvatarUrl());
                }
                driverProfileStorage.saveProfile(profileResult.getDriverProfile(),
                        avatarResult == null ? null : avatarResult.getAvatar(),
                        avatarResult == null ? null : avatarResult.getPhotoFormat());
            } catch (DeauthorizedException e) {
                UnauthorizedHelper.handleDeauthorizedException(appContext, e, authStorage);
                // Reached only if handleDeauthorizedException returns normally; the throw ends the
                // method.
                throw new RuntimeException("Why handleDeauthorizedException didn't throw an Exception?");
            } catch (StorageException e) {
                throw new UCException(e);
            } catch (NetworkException e) {
                throw new UCException(e);
            }
        }
    }

    /**
     * Outcome of checkWorkshiftAndCurrentOrderState; WORKSHIFT_WAS_DOWNLOADED means the server
     * returned a workshift and it was just saved locally.
     */
    public enum Result {
        NO_WORKSHIFT_FOUND, WORKSHIFT_WAS_DOWNLOADED, WORKSHIFT_IS_LOCALLY_FOUND
    }

}
