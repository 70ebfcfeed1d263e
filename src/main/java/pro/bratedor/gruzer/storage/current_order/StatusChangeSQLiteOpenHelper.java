/*
 * Opens the SQLite database that holds status-change entries of the current order. Cupboard builds
 * the table on first open and reworks it when DATABASE_VERSION is raised.
 */
package pro.bratedor.gruzer.storage.current_order;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import pro.bratedor.gruzer.entities.CurrentOrderStatusChange;

class StatusChangeSQLiteOpenHelper extends SQLiteOpenHelper {

    static {
        // Registration in a static block happens before the constructor can run, so onCreate and
        // onUpgrade always see the entity class.
        cupboard().register(CurrentOrderStatusChange.class);
    }

    private static final String DATABASE_NAME = "current_order_status_change.db";
    private static final int DATABASE_VERSION = 3;

    public StatusChangeSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        cupboard().withDatabase(db).upgradeTables();
        // The checks are cumulative: upgrading from 1 to 3 matches both ranges, so the delete runs
        // once per step.
        if( oldVersion <= 1 && newVersion >= 2 )
            cupboard().withDatabase(db).delete(CurrentOrderStatusChange.class, "");
        if( oldVersion <= 2 && newVersion >= 3 )
            cupboard().withDatabase(db).delete(CurrentOrderStatusChange.class, "");
    }
}
