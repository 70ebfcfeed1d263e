/*
 * Keeps an editable copy of the order's route stops in SQLite through Cupboard, one record per
 * stop tagged with its priority. Reads turn the records into a SparseArray keyed by priority.
 * clearAndPutAllStops replaces the whole set, addStop and removeStop change one priority at a
 * time, and getEditableStops filters on the isEditable column. No method synchronizes.
 */
package pro.bratedor.gruzer.storage.current_order;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import pro.bratedor.gruzer.entities.CurrentOrderEditableStop;

public class EditCurrentOrderRouteStorage {

    private SQLiteDatabase db;
    private DatabaseCompartment dbc;

    public EditCurrentOrderRouteStorage(Context appContext) {
        db = new EditRouteSQLiteOpenHelper(appContext).getWritableDatabase();
        dbc = CupboardFactory.cupboard().withDatabase(db);
    }

    /**
     * If two records share a priority, SparseArray.put keeps the one that comes last. The result
     * is sorted by priority whatever order list() returns.
     */
    public SparseArray<CurrentOrderEditableStop> getAllStops() {
        List<CurrentOrderEditableStopRecord> records = dbc.query(CurrentOrderEditableStopRecord.class).list();

        SparseArray<CurrentOrderEditableStop> res = new SparseArray<>(records.size());
        for (CurrentOrderEditableStopRecord record : records) {
            res.put(record.getPriority(), record.getStop());
        }

        return res;
    }

    public void clearAndPutAllStops(SparseArray<CurrentOrderEditableStop> newStops) {
        // A null selection deletes every record, so afterwards the table holds exactly the stops
        // in newStops.
        dbc.delete(CurrentOrderEditableStopRecord.class, null, new String[0]);

        List<CurrentOrderEditableStopRecord> records = new ArrayList<>(newStops.size());
        // Indexing with keyAt and valueAt walks the entries in ascending priority order.
        for (int i = 0; i < newStops.size(); i++) {
            records.add(new CurrentOrderEditableStopRecord(newStops.keyAt(i), newStops.valueAt(i)));
        }

        dbc.put(records);
    }

    public void addStop(int priority, CurrentOrderEditableStop stop) {
        dbc.put(new CurrentOrderEditableStopRecord(priority, stop));
    }

    public void removeStop(int priority) {
        // Deletes by the priority column, so every record with that priority is removed.
        dbc.delete(CurrentOrderEditableStopRecord.class, "priority = ?", Integer.toString(priority));
    }

    public SparseArray<CurrentOrderEditableStop> getEditableStops() {
        List<CurrentOrderEditableStopRecord> records = dbc.query(CurrentOrderEditableStopRecord.class)
                .withSelection("isEditable = 1").list();

        SparseArray<CurrentOrderEditableStop> res = new SparseArray<>(records.size());
        for (CurrentOrderEditableStopRecord record : records) {
            res.put(record.getPriority(), record.getStop());
        }

        return res;
    }

    public void clear() {
        dbc.delete(CurrentOrderEditableStopRecord.class, null, new String[0]);
    }


}
