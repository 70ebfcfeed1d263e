/*
 * Keeps the session token, a device id and a server-logout flag in a SharedPreferencesStorage
 * named "AuthStorage". getCredentials pairs the saved token with the device id into
 * AuthCredentials, and the device id is created on first read, then stored and reused.
 */
package pro.bratedor.gruzer.storage.session;

import android.content.Context;

import java.util.UUID;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.storage.exception.StorageException;

import ru.ixtalia.tools.sharedpref.SharedPreferencesStorage;

public class AuthStorage {

    private final String SHARED_PREF_FILENAME = "AuthStorage";
    private final static String KEY_SESSION_TOKEN = "SessionToken";
    private final static String KEY_DEVICE_ID = "DeviceId";
    private final static String KEY_LOGGED_OUT_BY_SERVER = "LoggedOutByServer";

    private SharedPreferencesStorage storage;

    public AuthStorage(Context appContext) {
        storage = new SharedPreferencesStorage(appContext, SHARED_PREF_FILENAME);
    }

    public String getSessionToken() {
        return storage.getSharedPrefString(KEY_SESSION_TOKEN);
    }

    public void saveSessionToken(String sessionToken) {
        storage.saveSharedPrefString(KEY_SESSION_TOKEN, sessionToken);
    }

    public String getDeviceId() {
        // The first call creates a random UUID and saves it; every later call finds the key and
        // returns that same stored value.
        if(!storage.hasKey(KEY_DEVICE_ID)) {
            String deviceId = UUID.randomUUID().toString();
            storage.saveSharedPrefString(KEY_DEVICE_ID, deviceId);
        }
        return storage.getSharedPrefString(KEY_DEVICE_ID);
    }


    public AuthCredentials getCredentials() throws StorageException {
        String sessionToken = getSessionToken();

        // The token is checked before getDeviceId, so a missing token throws without creating a
        // device id.
        if(sessionToken == null) {
            throw new StorageException("No auth token saved");
        }

        String deviceId = getDeviceId();

        return new AuthCredentials(deviceId, sessionToken);
    }

    public boolean isLoggedOutByServer() {
        // An absent key reads as false, so nothing is reported as a server logout until
        // setLoggedOutByServer has been called.
        return !storage.hasKey(KEY_LOGGED_OUT_BY_SERVER) ? false : storage.getSharedPrefBoolean(KEY_LOGGED_OUT_BY_SERVER);
    }

    public void setLoggedOutByServer(boolean isLoggedOutByServer) {
        storage.saveSharedPrefBoolean(KEY_LOGGED_OUT_BY_SERVER, isLoggedOutByServer);
    }

}
