/*
 * Opens the SQLite database that holds editable stop records of the current order. Cupboard
 * creates the tables on first open and reworks them when the version rises.
 */
package pro.bratedor.gruzer.storage.current_order;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

class EditRouteSQLiteOpenHelper extends SQLiteOpenHelper {

    static {
        // Runs at class load, before any instance exists, so the record class is registered with
        // Cupboard before createTables or upgradeTables needs it.
        cupboard().register(CurrentOrderEditableStopRecord.class);
    }

    private static final String DATABASE_NAME = "current_order_editing_route.db";
    private static final int DATABASE_VERSION = 3;

    public EditRouteSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        cupboard().withDatabase(db).upgradeTables();
        // Each version step crossed runs its own delete after the tables are upgraded; a jump from
        // 1 to 3 passes both checks and deletes twice.
        if( oldVersion <= 1 && newVersion >= 2 )
            cupboard().withDatabase(db).delete(CurrentOrderEditableStopRecord.class, "");
        if( oldVersion <= 2 && newVersion >= 3 )
            cupboard().withDatabase(db).delete(CurrentOrderEditableStopRecord.class, "");
    }
}
