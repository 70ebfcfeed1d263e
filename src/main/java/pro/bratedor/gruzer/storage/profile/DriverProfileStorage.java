/*
 * Persists the driver profile in one shared-preference file and its photo as a private app file.
 * Plain fields go under separate keys, the organization goes under one key as a JSON string, and a
 * boolean under PROFILE_KEY marks that a save completed. Reads, saves and clears share one lock,
 * and getProfile and getPhotoPath refuse to run until a save has set that flag. clearProfile drops
 * the flag, the update time and the photo, which is enough to make the profile read as absent.
 */
package pro.bratedor.gruzer.storage.profile;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.DriverProfile;
import pro.bratedor.gruzer.entities.PhotoFormat;
import pro.bratedor.gruzer.storage.exception.StorageException;

import ru.ixtalia.tools.calendar.CalendarHelper;
import ru.ixtalia.tools.sharedpref.SharedPreferencesStorage;

public class DriverProfileStorage {

    private final String SHARED_PREF_FILENAME = "DriverProfileStorage";
    /**
     * Base name of the photo file; the extension is picked from the photo format at save time.
     */
    private final String PHOTO_FILENAME_NO_EXT = "driver_photo";
    private Context appContext;

    /**
     * Set last in saveProfile and checked by getProfile, getPhotoPath and hasProfile, so it
     * decides whether a profile counts as stored.
     */
    private static final String PROFILE_KEY = "PROFILE_KEY";
    private static final String FIRST_NAME_KEY = "FIRST_NAME_KEY";
    private static final String LAST_NAME_KEY = "LAST_NAME_KEY";
    private static final String CAR_MODEL_NAME_KEY = "CAR_MODEL_NAME_KEY";
    private static final String CAR_NUMBER_KEY = "CAR_NUMBER_KEY";
    private static final String CAR_COLOR_NAME_KEY = "CAR_COLOR_NAME_KEY";
    private static final String CAR_LOADERMAN_SEATS_KEY = "CAR_LOADERMAN_SEATS_KEY";
    private static final String RATING_KEY = "RATING_KEY";
    private static final String ORG_KEY = "ORG_KEY";
    /**
     * The ORG_ keys from here on are field names inside the organization JSON object, not separate
     * preference keys.
     */
    private static final String ORG_ID_KEY = "ORG_ID_KEY";
    private static final String ORG_NAME_KEY = "ORG_NAME_KEY";
    private static final String ORG_INN_KEY = "ORG_INN_KEY";
    private static final String ORG_PHONE_KEY = "ORG_PHONE_KEY";
    private static final String ORG_CP_PHONE_KEY = "ORG_CP_PHONE_KEY";
    private static final String ORG_KS_KEY = "ORG_KS_KEY";
    private static final String ORG_CP_MAIL_KEY = "ORG_CP_MAIL_KEY";
    private static final String ORG_OGRN_KEY = "ORG_OGRN_KEY";
    private static final String ORG_ADDR_KEY = "ORG_ADDR_KEY";
    private static final String ORG_OKATO_KEY = "ORG_OKATO_KEY";
    private static final String ORG_TYPE_KEY = "ORG_TYPE_KEY";
    private static final String ORG_OKVED_KEY = "ORG_OKVED_KEY";
    private static final String ORG_OKPO_KEY = "ORG_OKPO_KEY";
    private static final String ORG_KPP_KEY = "ORG_KPP_KEY";
    private static final String ORG_CP_FIO_KEY = "ORG_CP_FIO_KEY";
    private static final String ORG_LEGAL_ADDRESS_KEY = "ORG_LEGAL_ADDRESS_KEY";
    private static final String ORG_BIK_KEY = "ORG_BIK_KEY";
    private static final String ORG_RS_KEY = "ORG_RS_KEY";
    private static final String ORG_BANK_KEY = "ORG_BANK_KEY";
    private static final String ORG_FOUNDATION_KEY = "ORG_FOUNDATION_KEY";
    private static final String ORG_ACTUAL_ADDRESS_KEY = "ORG_ACTUAL_ADDRESS_KEY";
    private static final String ORG_CONTRACT_NUM_KEY = "ORG_CONTRACT_NUM_KEY";
    private static final String ORG_GEN_DIR_KEY = "ORG_GEN_DIR_KEY";
    private static final String ORG_CONTRACT_AT_KEY = "ORG_CONTRACT_AT_KEY";
    /**
     * Holds the save time as ISO text; getLastUpdated returns null when it is missing.
     */
    private static final String LAST_UPDATE_KEY = "LAST_UPDATE_KEY";
    /**
     * Holds the photo's file name with extension, so removal and path lookup find the file under
     * the format it was saved in.
     */
    private static final String PHOTO_FILE_KEY = "PHOTO_FILE_KEY";

    private SharedPreferencesStorage storage;

    /**
     * Guards the multi-step reads and writes so another thread's getProfile waits until a save or
     * clear finishes.
     */
    private final Object sync = new Object();

    public DriverProfileStorage(Context appContext) {
        storage = new SharedPreferencesStorage(appContext, SHARED_PREF_FILENAME);
        this.appContext = appContext;
    }

    public void saveProfile(DriverProfile profile, byte[] photo, PhotoFormat photoFormat) throws StorageException {
        synchronized (sync) {
            storage.saveSharedPrefString(FIRST_NAME_KEY, profile.getFirstName());
            storage.saveSharedPrefString(LAST_NAME_KEY, profile.getLastName());
            storage.saveSharedPrefString(CAR_MODEL_NAME_KEY, profile.getCarModelName());
            storage.saveSharedPrefString(CAR_NUMBER_KEY, profile.getCarNumber());
            storage.saveSharedPrefString(CAR_COLOR_NAME_KEY, profile.getCarColorName());
            storage.saveSharedPrefInt(CAR_LOADERMAN_SEATS_KEY, profile.getCarLoadermanSeats());
            storage.saveSharedPrefDouble(RATING_KEY, profile.getRating());
            // A null photo leaves any earlier photo file and its key in place; a non-null one is
            // written before the organization and flags.
            if( photo !=null )
                savePhotoToFile(photo, photoFormat);
            // With no organization, the old JSON is removed so getProfile returns null for it
            // instead of a stale value.
            if( profile.getOrganization() != null )
                storage.saveSharedPrefString(ORG_KEY, toString(profile.getOrganization()));
            else
                if( storage.hasKey(ORG_KEY))
                    storage.removePref(ORG_KEY);
            // The update time is the device clock at save, not a value taken from the profile.
            storage.saveSharedPrefString(LAST_UPDATE_KEY, CalendarHelper.toISOFormat(Calendar.getInstance()));

            // Written last: if the photo write throws, the fields already saved stay, but this
            // call does not set the flag.
            storage.saveSharedPrefBoolean(PROFILE_KEY, true);
        }
    }

    public DriverProfile getProfile() throws StorageException {
        synchronized (sync) {
            // Throws when no save has set the flag, even though field keys may still be present
            // after clearProfile.
            if( !storage.hasKey(PROFILE_KEY) )
                throw new StorageException("DriverProfile not found in storage");
            DriverProfile.Organization organization;
            if( storage.hasKey(ORG_KEY) )
                organization = fromString(storage.getSharedPrefString(ORG_KEY));
            else
                organization = null;
            return new DriverProfile(
                    storage.getSharedPrefString(FIRST_NAME_KEY),
                    storage.getSharedPrefString(LAST_NAME_KEY),
                    storage.getSharedPrefString(CAR_MODEL_NAME_KEY),
                    storage.getSharedPrefString(CAR_NUMBER_KEY),
                    storage.getSharedPrefString(CAR_COLOR_NAME_KEY),
                    storage.getSharedPrefInt(CAR_LOADERMAN_SEATS_KEY),
                    storage.getSharedPrefDouble(RATING_KEY),
                    organization
                    );
        }
    }

    public boolean hasProfile() {
        // Reads the flag without taking the lock, so it can answer while a save is still running.
        return storage.hasKey(PROFILE_KEY);
    }

    public void clearProfile() {
        synchronized (sync) {
            // Field keys and the organization JSON stay in storage; removing the flag is what
            // hides them from getProfile.
            storage.removePref(PROFILE_KEY);
            storage.removePref(LAST_UPDATE_KEY);
            removePhotoFile();
        }
    }

    /**
     * Reverses toString: reads each ORG_ field from the JSON and parses the contract date from ISO
     * text; a missing field throws JSONException, which becomes an unchecked error.
     */
    private DriverProfile.Organization fromString(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return new DriverProfile.Organization(
                    jsonObject.getLong(ORG_ID_KEY),
                    jsonObject.getString(ORG_NAME_KEY),
                    jsonObject.getString(ORG_INN_KEY),
                    jsonObject.getString(ORG_PHONE_KEY),
                    jsonObject.getString(ORG_CP_PHONE_KEY),
                    jsonObject.getString(ORG_KS_KEY),
                    jsonObject.getString(ORG_CP_MAIL_KEY),
                    jsonObject.getString(ORG_OGRN_KEY),
                    jsonObject.getString(ORG_ADDR_KEY),
                    jsonObject.getString(ORG_OKATO_KEY),
                    jsonObject.getString(ORG_TYPE_KEY),
                    jsonObject.getString(ORG_OKVED_KEY),
                    jsonObject.getString(ORG_OKPO_KEY),
                    jsonObject.getString(ORG_KPP_KEY),
                    jsonObject.getString(ORG_CP_FIO_KEY),
                    jsonObject.getString(ORG_LEGAL_ADDRESS_KEY),
                    jsonObject.getString(ORG_BIK_KEY),
                    jsonObject.getString(ORG_RS_KEY),
                    jsonObject.getString(ORG_BANK_KEY),
                    jsonObject.getString(ORG_FOUNDATION_KEY),
                    jsonObject.getString(ORG_ACTUAL_ADDRESS_KEY),
                    jsonObject.getString(ORG_CONTRACT_NUM_KEY),
                    jsonObject.getString(ORG_GEN_DIR_KEY),
                    CalendarHelper.parseISOFormat(jsonObject.getString(ORG_CONTRACT_AT_KEY))
            );
        } catch (JSONException e) {
            throw new RuntimeException("Invalid organization json");
        } catch (ParseException e) {
            throw new RuntimeException("Invalid organization date ", e);
        }
    }

    /**
     * Builds one JSON object from the organization fields, with the contract date stored as ISO
     * text so fromString can parse it back.
     */
    private String toString(DriverProfile.Organization organization) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(ORG_ID_KEY, organization.id);
            jsonObject.put(ORG_NAME_KEY, organization.name);
            jsonObject.put(ORG_INN_KEY, organization.inn);
            jsonObject.put(ORG_PHONE_KEY, organization.phone);
            jsonObject.put(ORG_CP_PHONE_KEY, organization.cpPhone);
            jsonObject.put(ORG_KS_KEY, organization.ks);
            jsonObject.put(ORG_CP_MAIL_KEY, organization.cpMail);
            jsonObject.put(ORG_OGRN_KEY, organization.ogrn);
            jsonObject.put(ORG_ADDR_KEY, organization.addr);
            jsonObject.put(ORG_OKATO_KEY, organization.okato);
            jsonObject.put(ORG_TYPE_KEY, organization.type);
            jsonObject.put(ORG_OKVED_KEY, organization.okved);
            jsonObject.put(ORG_OKPO_KEY, organization.okpo);
            jsonObject.put(ORG_KPP_KEY, organization.kpp);
            jsonObject.put(ORG_CP_FIO_KEY, organization.cpFio);
            jsonObject.put(ORG_LEGAL_ADDRESS_KEY, organization.legalAddress);
            jsonObject.put(ORG_BIK_KEY, organization.bik);
            jsonObject.put(ORG_RS_KEY, organization.rs);
            jsonObject.put(ORG_BANK_KEY, organization.bank);
            jsonObject.put(ORG_FOUNDATION_KEY, organization.foundation);
            jsonObject.put(ORG_ACTUAL_ADDRESS_KEY, organization.actualAddress);
            jsonObject.put(ORG_CONTRACT_NUM_KEY, organization.contractNum);
            jsonObject.put(ORG_GEN_DIR_KEY, organization.genDir);
            jsonObject.put(ORG_CONTRACT_AT_KEY, CalendarHelper.toISOFormat(organization.contractAt));
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException("WTF?");
        }
    }

    /**
     * Returns the time of the last saveProfile call, or null before any save and once clearProfile
     * has run.
     */
    public Calendar getLastUpdated() {
        synchronized (sync) {
            try {
                if (!storage.hasKey(LAST_UPDATE_KEY))
                    return null;
                return CalendarHelper.parseISOFormat(storage.getSharedPrefString(LAST_UPDATE_KEY));
            } catch (ParseException e) {
                throw new RuntimeException("Invalid date format - profile last update");
            }
        }
    }

    private void savePhotoToFile(byte[] photo, PhotoFormat photoFormat) throws StorageException {
        try {
            String photoFile;
            // A null format throws NullPointerException from the switch; any enum value other than
            // JPG or PNG throws a runtime error before a file is opened.
            switch (photoFormat) {
                case JPG: photoFile = PHOTO_FILENAME_NO_EXT + ".jpg"; break;
                case PNG: photoFile = PHOTO_FILENAME_NO_EXT + ".png"; break;
                default: throw new RuntimeException("Invalid photo format");
            }
            // MODE_PRIVATE creates the file, or replaces one of the same name, in the app's
            // private files directory.
            OutputStream os = appContext.openFileOutput(photoFile, Context.MODE_PRIVATE);
            try {
                os.write(photo);
            } finally {
                os.close();
            }
            // The name is recorded only after the bytes are written and the stream closed, so a
            // failed write leaves the previous name.
            storage.saveSharedPrefString(PHOTO_FILE_KEY, photoFile);
        } catch (FileNotFoundException e) {
            // A missing-file error becomes an unchecked error with its cause kept, while other I/O
            // errors are wrapped in StorageException for the caller.
            throw new RuntimeException("WTF?", e);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Called under the lock from clearProfile; deletes the recorded file, then forgets its name,
     * and does nothing when no name is recorded.
     */
    private void removePhotoFile()  {
        if(storage.hasKey(PHOTO_FILE_KEY)) {
            String photoFileName = storage.getSharedPrefString(PHOTO_FILE_KEY);
            appContext.deleteFile(photoFileName);
            storage.removePref(PHOTO_FILE_KEY);
        }
    }

    /**
     * Resolves the stored file name to an absolute path in the app's private files directory;
     * returns null when a profile exists but no photo was saved.
     */
    public String getPhotoPath() throws StorageException {
        synchronized (sync) {
            if( !storage.hasKey(PROFILE_KEY) )
                throw new StorageException("DriverProfile not found in storage");
            String photoPath;
            if( !storage.hasKey(PHOTO_FILE_KEY) )
                photoPath = null;
            else
                photoPath = appContext.getFileStreamPath(storage.getSharedPrefString(PHOTO_FILE_KEY)).getAbsolutePath();
            return photoPath;
        }
    }

}
