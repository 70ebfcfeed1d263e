/*
 * Opens the SQLite database that keeps the location history rows. Cupboard builds the table on
 * creation and reworks its schema on each version rise.
 */
package pro.bratedor.gruzer.storage.location;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import pro.bratedor.gruzer.entities.LocationTrack;

class LocationSQLiteOpenHelper extends SQLiteOpenHelper {

    static {
        // Static registration runs before any helper exists, so the location entity is known to
        // Cupboard when tables are created or upgraded.
        cupboard().register(LocationTrack.class);
    }

    private static final String DATABASE_NAME = "gruzer_locations.db";
    private static final int DATABASE_VERSION = 3;


    public LocationSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        cupboard().withDatabase(db).upgradeTables();
        // A move from 1 to 3 satisfies both conditions, so the delete runs after upgradeTables
        // once for each step passed.
        if( oldVersion <= 1 && newVersion >= 2 )
            cupboard().withDatabase(db).delete(LocationTrack.class, "");
        if( oldVersion <= 2 && newVersion >= 3 )
            cupboard().withDatabase(db).delete(LocationTrack.class, "");
    }
}
