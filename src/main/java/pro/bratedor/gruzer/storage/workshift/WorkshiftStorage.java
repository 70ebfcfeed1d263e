/*
 * Persists the current workshift's loaderman count and duration estimate, plus a flag saying
 * whether the workshift was checked since login, in a SharedPreferencesStorage file. Every method
 * holds the instance's sync lock, so a save or clear of the three workshift keys is not
 * interleaved with a read through the same instance.
 */
package pro.bratedor.gruzer.storage.workshift;

import android.content.Context;

import pro.bratedor.gruzer.entities.Workshift;

import ru.ixtalia.tools.sharedpref.SharedPreferencesStorage;

public class WorkshiftStorage {

    public static final String WORKSHIFT_KEY = "Workshift"; //Ключ, говорящий о том, что смена была начата
    public static final String WORKSHIFT_LOADERMAN_COUNT_KEY = "WORKSHIFT_LOADERMAN_COUNT_KEY";
    public static final String WORKSHIFT_DURATION_ESTIMATE_KEY = "WORKSHIFT_DURATION_ESTIMATE_KEY";
    private static final String WORKSHIFT_CHECKED_SINCE_LOGIN_KEY = "WorkshiftCheckedSinceLogin";
    private final String SHARED_PREF_FILENAME = "WorkshiftStorage";
    private SharedPreferencesStorage storage;
    private final Object sync = new Object();

    public WorkshiftStorage(Context appContext) {
        storage = new SharedPreferencesStorage(appContext, SHARED_PREF_FILENAME);
    }

    /**
     * Only the key's presence counts; the saved true value is never read, and unsetting removes
     * the key.
     */
    public boolean wasWorkshiftCheckedSinceLogin() {
        synchronized (sync) {
            return storage.hasKey(WORKSHIFT_CHECKED_SINCE_LOGIN_KEY);
        }
    }

    public void setWorkshiftCheckedSinceLogin() {
        synchronized (sync) {
            storage.saveSharedPrefBoolean(WORKSHIFT_CHECKED_SINCE_LOGIN_KEY, true);
        }
    }

    public void unsetWorkshiftCheckedSinceLogin() {
        synchronized (sync) {
            storage.removePref(WORKSHIFT_CHECKED_SINCE_LOGIN_KEY);
        }
    }

    public void saveWorkshift(Workshift workshift) {
        synchronized (sync) {
            storage.saveSharedPrefInt(WORKSHIFT_LOADERMAN_COUNT_KEY, workshift.getLoadermanCount());
            storage.saveSharedPrefInt(WORKSHIFT_DURATION_ESTIMATE_KEY, workshift.getDurationEstimate());
            // The marker key is written after both numbers, and getWorkshift tests only this key
            // to decide that a workshift exists.
            storage.saveSharedPrefInt(WORKSHIFT_KEY, 1);
        }
    }

    public Workshift getWorkshift() {
        synchronized (sync) {
            Workshift ws = null;
            if (storage.hasKey(WORKSHIFT_KEY)) {
                // Without the marker key the result is null, even if count or estimate values are
                // still stored.
                ws = new Workshift(storage.getSharedPrefInt(WORKSHIFT_LOADERMAN_COUNT_KEY), storage.getSharedPrefInt(WORKSHIFT_DURATION_ESTIMATE_KEY));
            }
            return ws;
        }

    }
    public void clearWorkshift() {
        synchronized (sync) {
            storage.removePref(WORKSHIFT_KEY);
            storage.removePref(WORKSHIFT_LOADERMAN_COUNT_KEY);
            storage.removePref(WORKSHIFT_DURATION_ESTIMATE_KEY);
        }
    }

}
