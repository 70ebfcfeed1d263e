/*
 * Handles push-messaging work for the driver. It registers the device's push token with the server
 * under the stored credentials. It reacts to incoming push types by marking cached order lists in
 * MiscStorage as dirty. Registration errors are only logged, so registerGCMToken returns normally
 * whether or not the server accepted the token.
 */
package pro.bratedor.gruzer.usecases.gcm;

import android.content.Context;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.gcm.GcmAPI;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.misc.MiscStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;

import ru.ixtalia.tools.log.ALog;

public class GcmUC {

	private Context appContext;
	private AuthStorage authStorage;
	private MiscStorage miscStorage;
	private GcmAPI gcmAPI;

	public GcmUC(Context appContext, AuthStorage authStorage, MiscStorage miscStorage, GcmAPI gcmAPI) {
		this.appContext = appContext;
		this.authStorage = authStorage;
		this.miscStorage = miscStorage;
		this.gcmAPI = gcmAPI;
	}

	/**
	 * A deauthorization is only logged here, not passed to UnauthorizedHelper, so a failed
	 * registration neither signs the driver out nor reaches the caller.
	 */
	public void registerGCMToken(String token) {
        try {
            AuthCredentials credentials = authStorage.getCredentials();
            gcmAPI.registerToken(credentials, token);

        } catch (DeauthorizedException e) {
            ALog.error(e);
        } catch (StorageException e) {
            ALog.error(e);
        } catch (NetworkException e) {
            ALog.error(e);
        }
	}

    /**
     * Cancellation and assignment pushes both mark the accepted and the available lists dirty;
     * handleNewOrderAvailablePush marks only the available one.
     */
    public void handleOrderIsCanceledByUserPush() {
        miscStorage.setAcceptedOrdersListDirty(true);
        miscStorage.setAvailableOrdersListDirty(true);
    }

    public void handleOrderIsAssignedToYouPush() {
        miscStorage.setAcceptedOrdersListDirty(true);
        miscStorage.setAvailableOrdersListDirty(true);
    }

    public void handleNewOrderAvailablePush() {
        miscStorage.setAvailableOrdersListDirty(true);
    }
}
