/*
 * Runs the driver's SMS login and logout. requestSMSCode sends the phone number with the stored
 * device id. verifySMSCodeAndLogin then sends the received code with the same device id and stores
 * the returned session token, which is what doWeNeedToLogin checks. Server error codes are turned
 * into UCException messages taken from string resources.
 */
package pro.bratedor.gruzer.usecases.login;

import android.content.Context;

import pro.bratedor.gruzer.network.authorization.AuthorizationAPI;
import pro.bratedor.gruzer.network.exception.InvalidStatusCodeException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.storage.profile.DriverProfileStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;
import pro.bratedor.gruzer.storage.workshift.WorkshiftStorage;
import pro.bratedor.gruzer.usecases.R;
import pro.bratedor.gruzer.usecases.exception.UCException;

public class LoginUC {

	/**
	 * Thrown with no message when the server rejects the code with error code 62, so callers can
	 * tell a wrong code from other failures.
	 */
	public static class WrongSMSCodeException extends UCException {

	}

	private Context appContext;
	private AuthStorage authStorage;
    private WorkshiftStorage workshiftStorage;
    private DriverProfileStorage driverProfileStorage;
	private AuthorizationAPI authorizationAPI;

	public LoginUC(Context appContext, AuthStorage authStorage, WorkshiftStorage workshiftStorage, DriverProfileStorage driverProfileStorage, AuthorizationAPI authorizationAPI) {
		this.appContext = appContext;
		this.authStorage = authStorage;
        this.workshiftStorage = workshiftStorage;
        this.driverProfileStorage = driverProfileStorage;
		this.authorizationAPI = authorizationAPI;
	}
	
	public boolean doWeNeedToLogin() {
        // logout stores a null token, so after it this returns true.
        return authStorage.getSessionToken() == null;
	}
	
	public void requestSMSCode(String phoneNumber) throws UCException {
		
		try {
            String deviceId = authStorage.getDeviceId();
            authorizationAPI.requestSMS(deviceId, phoneNumber);

        } catch (InvalidStatusCodeException e) {
			// Codes 52, 65 and 66 each map to a localized R.string message. Any other code wraps
			// the original exception, whose message becomes the UCException message.
			if (e.getError().getErrorCode() == 52) {
				throw new UCException(appContext.getString(R.string.login_driver_not_found));
			} else if (e.getError().getErrorCode() == 65) {
				throw new UCException(appContext.getString(R.string.login_invalid_phone_number));
			} else if (e.getError().getErrorCode() == 66) {
				throw new UCException(appContext.getString(R.string.login_invalid_client_cant_login_as_driver));
			} else {
				throw new UCException(e);
			}
		} catch (NetworkException e) {
			throw new UCException(e);
		}		
	}

	public void verifySMSCodeAndLogin(String smsCode) throws UCException {

		try {
            String deviceId = authStorage.getDeviceId();
            String token = authorizationAPI.verifySmsCodeAndLogin(deviceId, smsCode);
			// The token is saved and the server-logout flag reset only after the API returns a
			// token, so a rejected code leaves both unchanged.
			authStorage.saveSessionToken(token);
            authStorage.setLoggedOutByServer(false);
		} catch (InvalidStatusCodeException e) {
			if (e.getError().getErrorCode() == 62) {
				throw new WrongSMSCodeException();
			} else {
				throw new UCException(e);
			}
		} catch (NetworkException e) {
			throw new UCException(e);
		}

	}
	
	public void logout() throws UCException {
        // Logout is refused while a workshift is stored, unless the server already logged the
        // driver out. Once allowed, the workshift-checked mark, the profile, the token and the
        // server-logout flag are all cleared.
        if (workshiftStorage.getWorkshift() != null && !authStorage.isLoggedOutByServer()) {
            throw new UCException(appContext.getString(R.string.logout_cant_logout_while_workshift));
        }

        workshiftStorage.unsetWorkshiftCheckedSinceLogin();
        driverProfileStorage.clearProfile();
        authStorage.saveSessionToken(null);
        authStorage.setLoggedOutByServer(false);
	}
}
