/*
 * Stores device locations in two places: the single newest fix as separate shared-preference
 * entries, and a history of fixes as Cupboard rows in a SQLite database. Every public method runs
 * inside one lock object, so no two calls on the same instance interleave. History is read oldest
 * first, and entries are removed by passing back the objects that were read.
 */
package pro.bratedor.gruzer.storage.location;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import nl.qbusict.cupboard.DatabaseCompartment;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import pro.bratedor.gruzer.entities.LocationTrack;
import pro.bratedor.gruzer.storage.tools.CalendarFieldConverter;

import ru.ixtalia.tools.calendar.CalendarHelper;
import ru.ixtalia.tools.sharedpref.SharedPreferencesStorage;

public class LocationStorage {

    private final Object sync = new Object();
    private SQLiteDatabase db;
    private DatabaseCompartment dbc;
    private SharedPreferencesStorage spStorage;

    public LocationStorage(Context context) {
        // Opening the writable database here runs the helper's create or upgrade step before the
        // first query.
        db = new LocationSQLiteOpenHelper(context).getWritableDatabase();
        dbc = cupboard().withDatabase(db);
        spStorage = new SharedPreferencesStorage(context, "location");
    }

    public LocationTrack getNewestLocation() {
        synchronized (sync) {
            // The boolean under this key marks the other entries as valid; clearNewestLocation
            // removes only it, which alone makes the stored fields unreachable.
            if (!spStorage.hasKey("NewestLocation"))
                return null;

            try {
                return new LocationTrack(
                        CalendarHelper.parseISOFormat(spStorage.getSharedPrefString("NewestLocationtimestamp")),
                        spStorage.getSharedPrefDouble("NewestLocationlat"),
                        spStorage.getSharedPrefDouble("NewestLocationlng"),
                        spStorage.getSharedPrefInt("NewestLocationaccuracy")
                );
            } catch (ParseException e) {
                // A stored timestamp that fails to parse becomes an unchecked error, and the parse
                // cause is not attached.
                throw new RuntimeException("Cannot parse date");
            }
        }
    }

    public void setNewestLocation(LocationTrack locationTrack) {
        synchronized (sync) {
            spStorage.saveSharedPrefBoolean("NewestLocation", true);
            spStorage.saveSharedPrefString("NewestLocationtimestamp", CalendarHelper.toISOFormat(locationTrack.getTimestamp()));
            spStorage.saveSharedPrefDouble("NewestLocationlat", locationTrack.getLat());
            spStorage.saveSharedPrefDouble("NewestLocationlng", locationTrack.getLng());
            spStorage.saveSharedPrefInt("NewestLocationaccuracy", locationTrack.getAccuracy());
        }
    }

    public void clearNewestLocation() {
        synchronized (sync) {
            spStorage.removePref("NewestLocation");
        }
    }


    public void putLocationInHistory(LocationTrack locationTrack) {
        synchronized (sync) {
            dbc.put(locationTrack);
        }
    }

    public List<LocationTrack> getLocationsHistory(int limit) {
        synchronized (sync) {
            // Sorts by timestamp ascending, so with limit 50 the 50 oldest rows come back.
            return dbc.query(LocationTrack.class).orderBy("timestamp asc").limit(limit).list();
        }
    }

    public List<LocationTrack> getLocationsHistory(int limit, Calendar earlierThanMe) {
        synchronized (sync) {
            // The cutoff is turned into a long and bound as text; only rows stamped strictly
            // before it match, oldest first, up to limit.
            long earlierThanMeLong = CalendarFieldConverter.convertValue(earlierThanMe);
            return dbc.query(LocationTrack.class).withSelection("timestamp < ?", Long.toString(earlierThanMeLong)).orderBy("timestamp asc").limit(limit).list();
        }
    }

    public void removeLocationsFromHistory(List<LocationTrack> locationsToRemove) {
        // Deletes happen one by one while holding the lock, so no put or query runs between them.
        synchronized (sync) {
            for (LocationTrack location : locationsToRemove) {
                dbc.delete(location);
            }
        }
    }
}
