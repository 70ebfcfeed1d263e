/*
 * Collects location fixes from the GPS and network providers on a dedicated HandlerThread and
 * passes the accepted ones to a Listener. startListen creates the thread and registers one shared
 * LocationListener with each provider the manager reports. stopListen unregisters that listener
 * and quits the thread that startListen created, so it expects startListen to have run first. The
 * listener rejects a non-GPS fix that arrives within 30 seconds of an accepted GPS fix.
 */
package pro.bratedor.gruzer.services.workshift;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.List;

import pro.bratedor.gruzer.app.GApp;

import ru.ixtalia.tools.log.ALog;

public class LocationUpdater {

    public interface Listener {
        void onUpdate(Location location);
    }

    private Listener listener;

    LocationManager lm;
    HandlerThread handlerThread;


    public LocationUpdater(Listener listener) {
        this.listener = listener;
        lm = (LocationManager) GApp.getApp().getSystemService(Context.LOCATION_SERVICE);
    }

    public void startListen() {

        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();
        // getLooper waits until the new thread's looper is ready, so all listener callbacks run on
        // that thread and not on the caller's.
        Looper looper = handlerThread.getLooper();


        final List<String> providers = lm.getAllProviders();

        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // GPS updates come at most every 1000 ms and only after at least 5 m of movement.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, locationListener, looper);
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // Network updates are requested less often than GPS: every 5000 ms at most, with the
            // same 5 m minimum distance.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener, looper);
        }
    }

    public void stopListen() {

        lm.removeUpdates(locationListener);
        handlerThread.quit();
    }

    // Private

    private LocationListener locationListener = new LocationListener() {

        // This is the wall-clock time at which lastLocation was accepted, not the time stored in
        // the fix itself.
        private long lastLocationTimestamp;
        private Location lastLocation = null;

        @Override
        public void onLocationChanged(Location location) {
            if (isMoreAccurateThanLastLocation(location)) {
                lastLocation = location;
                lastLocationTimestamp = System.currentTimeMillis();
                listener.onUpdate(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            ALog.debug("Location provider enabled: provider: %s", provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            ALog.debug("Location provider disabled: provider: %s", provider);
        }

        // Only a GPS-to-non-GPS switch can be rejected. For example, a network fix 10 s after an
        // accepted GPS fix gives timeDiff 10000, which lies inside (0, 30000), so it is dropped.
        // At 40 s it is accepted, and a zero or negative difference is accepted too.
        private boolean isMoreAccurateThanLastLocation(Location newLocation) {
            if (lastLocation == null) return true;

            if (lastLocation.getProvider().equals(LocationManager.GPS_PROVIDER) &&
                !newLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                final long timeDiff = System.currentTimeMillis() - lastLocationTimestamp;
                final long timeDiffThreshold = 1000 * 30;
                return !((0 < timeDiff) && (timeDiff < timeDiffThreshold));
            }

            return true;
        }
    };


}
