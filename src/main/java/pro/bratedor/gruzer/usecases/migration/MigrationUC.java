/*
 * Keeps app data on disk in step with CURRENT_VERSION, which is stored as an int in a private
 * SharedPreferences file named "migration". When no number is stored, the current one is recorded
 * and nothing is migrated. An equal number does nothing, and a larger or negative one throws
 * MigrationException. Any value from 0 up to CURRENT_VERSION - 1 runs doMigration. Each step
 * clears the app's storage preference files and the driver photo, then writes its own target
 * version.
 */
package pro.bratedor.gruzer.usecases.migration;

import android.content.Context;
import android.content.SharedPreferences;

import pro.bratedor.gruzer.usecases.exception.UCException;

import ru.ixtalia.tools.log.ALog;

public class MigrationUC {

    public static class MigrationException extends UCException {

        public MigrationException(String detailMessage) {
            super("Migration failed: " + detailMessage);
        }
    }


    /**
     * Target version; doMigration has steps up to 3, so a stored value of 1 passes through 2 to
     * reach it.
     */
    private final int CURRENT_VERSION = 3;

    private final String MIGRATION_SP_FILENAME = "migration";
    private final String CURRENT_VERSION_SP_KEY = "CURRENT_VERSION_SP_KEY";

    private Context appContext;

    public MigrationUC(Context appContext) {
        this.appContext = appContext;
    }

    public void doMigrationIfNeeded() throws MigrationException {
        ALog.info("-----Migration-----");
        Integer versionOnDisc = getVersionOnDisc();

        if (versionOnDisc == null) {
            ALog.info("No version on disc");
            writeVersionToDisc(CURRENT_VERSION);
        } else if (versionOnDisc == CURRENT_VERSION) {
            ALog.info("Version on disc is equal to current " + CURRENT_VERSION);
        } else if (versionOnDisc > CURRENT_VERSION) {
            ALog.info("Version on disc is greater than current. WTF?");
            throw new MigrationException("Version on disc is greater than current, cannot downgrade");
        } else if (versionOnDisc < 0) {
            ALog.info("Version on disc is below zero. WTF?");
            throw new MigrationException("Version on disc is below zero, cannot migrate");
        } else {
            ALog.info("Migrating from %s to %s", versionOnDisc, CURRENT_VERSION);
            doMigration(versionOnDisc, CURRENT_VERSION);
            ALog.info("Migration from %s to %s completed", versionOnDisc, CURRENT_VERSION);
        }
    }

    private Integer getVersionOnDisc() {
        SharedPreferences sp = appContext.getSharedPreferences(MIGRATION_SP_FILENAME, Context.MODE_PRIVATE);
        // contains is checked first so that a missing key yields null. When the key exists, the -1
        // default is never returned in its place.
        return !sp.contains(CURRENT_VERSION_SP_KEY) ? null : sp.getInt(CURRENT_VERSION_SP_KEY, -1);
    }

    private void writeVersionToDisc(int version) throws MigrationException {
        SharedPreferences.Editor spEditor = appContext.getSharedPreferences(MIGRATION_SP_FILENAME, Context.MODE_PRIVATE).edit();
        spEditor.putInt(CURRENT_VERSION_SP_KEY, version);
        // commit writes synchronously and returns false on failure. That false becomes a
        // MigrationException, which stops doMigration before any later step.
        boolean res = spEditor.commit();
        if (!res) {
            throw new MigrationException(String.format("Writing version %s to disc returned false", version));
        } else {
            ALog.info("Version " + version + " written");
        }
    }

    private void doMigration(int from, int to) throws MigrationException {
        // Steps run in ascending order and each stores its version right after it finishes. For
        // example, from=1, to=3 runs 1to2, stores 2, then runs 2to3 and stores 3. from=2 runs only
        // the second step, and from=0 runs both.
        if (from <= 1 && to >= 2) {
            doMigration1to2();
            writeVersionToDisc(2);
        }

        if (from <= 2 && to >= 3) {
            doMigration2to3();
            writeVersionToDisc(3);
        }
    }

    private void doMigration1to2() throws MigrationException {
        appContext.getSharedPreferences("CurrentOrderStorage", Context.MODE_PRIVATE).edit().clear().commit();
        appContext.getSharedPreferences("location", Context.MODE_PRIVATE).edit().clear().commit();
        appContext.getSharedPreferences("MiscStorage", Context.MODE_PRIVATE).edit().clear().commit();

        SharedPreferences driverProfileStorage = appContext.getSharedPreferences("DriverProfileStorage", Context.MODE_PRIVATE);
        // The photo file name is read and the file deleted before this preference file is cleared,
        // since clearing first would lose the name.
        if (driverProfileStorage.contains("PHOTO_FILE_KEY")) {
            String photoFileName = driverProfileStorage.getString("PHOTO_FILE_KEY", "");
            appContext.deleteFile(photoFileName);
        }
        driverProfileStorage.edit().clear().commit();

        appContext.getSharedPreferences("AuthStorage", Context.MODE_PRIVATE).edit().clear().commit();
        appContext.getSharedPreferences("WorkshiftStorage", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private void doMigration2to3() throws MigrationException {
        appContext.getSharedPreferences("CurrentOrderStorage", Context.MODE_PRIVATE).edit().clear().commit();
        appContext.getSharedPreferences("location", Context.MODE_PRIVATE).edit().clear().commit();
        appContext.getSharedPreferences("MiscStorage", Context.MODE_PRIVATE).edit().clear().commit();

        SharedPreferences driverProfileStorage = appContext.getSharedPreferences("DriverProfileStorage", Context.MODE_PRIVATE);
        // Same order as in doMigration1to2: the photo is deleted while its name is still stored.
        if (driverProfileStorage.contains("PHOTO_FILE_KEY")) {
            String photoFileName = driverProfileStorage.getString("PHOTO_FILE_KEY", "");
            appContext.deleteFile(photoFileName);
        }
        driverProfileStorage.edit().clear().commit();

        appContext.getSharedPreferences("AuthStorage", Context.MODE_PRIVATE).edit().clear().commit();
        appContext.getSharedPreferences("WorkshiftStorage", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
