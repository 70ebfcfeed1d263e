/*
 * Logs out through the login use case, then starts the GCM unregister service; if logout throws
 * UCException, the service is not started.
 */
package pro.bratedor.gruzer.tools;

import pro.bratedor.gruzer.app.GApp;
import pro.bratedor.gruzer.gcm.GCMUnregisterService;
import pro.bratedor.gruzer.usecases.exception.UCException;

public class LogoutHelper {

	public static void logout() throws UCException {
		GApp.cnt().getLoginUC().logout();
		GCMUnregisterService.startService(GApp.getApp());
	}
}
