/*
 * Ends a workshift on the device without user involvement. It first tries to upload the stored
 * location history, then clears local state. The local clearing happens whatever the upload
 * outcome, and the retry loop blocks the calling thread while it waits.
 */
package pro.bratedor.gruzer.usecases.workshift_service;

import pro.bratedor.gruzer.logic.location.LocationLogic;
import pro.bratedor.gruzer.network.exception.DeauthorizedException;
import pro.bratedor.gruzer.network.exception.NetworkException;
import pro.bratedor.gruzer.storage.exception.StorageException;
import pro.bratedor.gruzer.storage.location.LocationStorage;
import pro.bratedor.gruzer.storage.workshift.WorkshiftStorage;

import ru.ixtalia.tools.log.ALog;

public class SilentWorkshiftCloseServiceUC {

    WorkshiftStorage workshiftStorage;

    LocationStorage locationStorage;

    LocationLogic locationLogic;

    public SilentWorkshiftCloseServiceUC(WorkshiftStorage workshiftStorage, LocationStorage locationStorage, LocationLogic locationLogic) {
        this.workshiftStorage = workshiftStorage;
        this.locationStorage = locationStorage;
        this.locationLogic = locationLogic;
    }


    /**
     * Tries to flush the location history to the server (up to 10 attempts, 20 seconds apart),
     * then clears the newest location and the local workshift.
     */
    public void closeWorkshiftSilently() {
        ALog.debug("closeWorkshiftSilently");

        // In the worst case, ten failures times 20000 ms gives about 200 seconds of sleeping
        // before it gives up.
        int counter = 0;
        while (counter < 10) {
            try {
                locationLogic.flushLocationsHistoryToServer(false);
                break;
            } catch (StorageException | NetworkException | DeauthorizedException e) {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e1) {
                    // An interrupt only cuts the current wait short; the attempt still counts and
                    // the loop goes on.
                    e1.printStackTrace();
                }
                counter++;
                continue;
            }
        }

        // Reached after the first successful flush or after the tenth failure.
        locationStorage.clearNewestLocation();
        workshiftStorage.clearWorkshift();
    }
}
