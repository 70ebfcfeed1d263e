/*
 * Uploads locally stored location tracks to the server in batches of up to 100, deleting each
 * batch from storage only after the API call for it returns. A lock object makes flushes on one
 * instance run one at a time, and credentials are re-read from AuthStorage for every batch.
 */
package pro.bratedor.gruzer.logic.location;

import java.util.Calendar;
import java.util.List;

import pro.bratedor.gruzer.entities.AuthCredentials;
import pro.bratedor.gruzer.entities.LocationTrack;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.network.location.LocationAPI;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.location.LocationStorage;
import pro.bratedor.gruzer.storage.session.AuthStorage;

public class LocationLogic {

    /**
     * Lock for flushLocationsHistoryToServer, so flushes on the same instance run one after
     * another instead of reading the same stored batch at the same time.
     */
    private final Object sync = new Object();

    private AuthStorage authStorage;
    private LocationStorage locationStorage;
    private LocationAPI locationAPI;

    public LocationLogic(AuthStorage authStorage, LocationStorage locationStorage, LocationAPI locationAPI) {
        this.authStorage = authStorage;
        this.locationStorage = locationStorage;
        this.locationAPI = locationAPI;
    }

    public void flushLocationsHistoryToServer(boolean beforeNowOnly) throws StorageException, NetworkException, DeauthorizedException {
        synchronized (sync) {
            // Taken once before the loop, so every batch of one flush passes the same cutoff to
            // storage when beforeNowOnly is true.
            final Calendar now = Calendar.getInstance();
            for(;;) {
                final List<LocationTrack> history;
                if(beforeNowOnly){
                    history = locationStorage.getLocationsHistory(100, now);
                } else {
                    history = locationStorage.getLocationsHistory(100);
                }
                if(history.size() == 0){ // we stored no more locations
                    break;
                }
                final AuthCredentials credentials = authStorage.getCredentials();
                locationAPI.trackLocation(credentials, history);
                // Runs only if trackLocation returned; if it throws, the batch stays stored and
                // the exception ends the flush.
                locationStorage.removeLocationsFromHistory(history);
            }
        }
    }
}
