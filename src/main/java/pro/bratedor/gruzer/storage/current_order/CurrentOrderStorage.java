/*
 * Keeps the one in-progress order on the device between app restarts. Plain fields and
 * JSON-encoded nested values go into a named SharedPreferences storage, and queued status changes
 * go into a SQLite table through Cupboard. The client photo goes into a private app file whose
 * name is kept in preferences. Separate boolean marker keys (for the order and for the
 * calculation) are written last on save and checked first on read, so data counts as present only
 * once it has been saved. Most public methods lock on one shared monitor so reads and writes from
 * different threads do not interleave. JSON and date parse failures are rethrown unchecked.
 */
package pro.bratedor.gruzer.storage.current_order;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.bratedor.gruzer.entities.AdvancedService;
import pro.bratedor.gruzer.entities.CargoCategory;
import pro.bratedor.gruzer.entities.CurrentOrder;
import pro.bratedor.gruzer.entities.CurrentOrderCalculation;
import pro.bratedor.gruzer.entities.CurrentOrderStatusChange;
import pro.bratedor.gruzer.entities.LastOrderEditStatus;
import pro.bratedor.gruzer.entities.OrderCost;
import pro.bratedor.gruzer.entities.PhotoFormat;
import pro.bratedor.gruzer.entities.VehicleType;
import pro.bratedor.gruzer.storage.exception.StorageException;

import ru.ixtalia.tools.calendar.CalendarHelper;
import ru.ixtalia.tools.json.JsonHelper;
import ru.ixtalia.tools.money.Money;
import ru.ixtalia.tools.sharedpref.SharedPreferencesStorage;

public class CurrentOrderStorage {

    //region --- Fields

    private final String SHARED_PREF_FILENAME = "CurrentOrderStorage";

    /**
     * One monitor guards both the preferences and the database. clearEverything calls
     * clearCalculation while already holding it, which works because Java monitors are reentrant.
     */
    private final Object sync = new Object();

    private SQLiteDatabase db;
    private DatabaseCompartment dbc;
    private SharedPreferencesStorage storage;

    //endregion Fields

    //region --- Constructor and close methods

    /**
     * @param appContext - applicationContext, not Activity context!
     */
    public CurrentOrderStorage(Context appContext) {
        // getWritableDatabase runs in the constructor, so creating or upgrading the database
        // happens when this object is built.
        db = new StatusChangeSQLiteOpenHelper(appContext).getWritableDatabase();
        dbc = CupboardFactory.cupboard().withDatabase(db);
        storage = new SharedPreferencesStorage(appContext, SHARED_PREF_FILENAME);

        // Kept only for the photo file operations; the field itself is declared further down with
        // the photo code.
        this.appContext = appContext;
    }

    //endregion - Constructor and close methods

    //region --- CurrentOrder

    //region ---- Current Order

    private static final String CURRENT_ORDER_KEY = "CURRENT_ORDER_KEY";
    private static final String ID_KEY = "ID_KEY";
    private static final String BEGIN_DATE_KEY = "BEGIN_DATE_KEY";
    private static final String PASSENGERS_COUNT_KEY = "PASSENGERS_COUNT_KEY";
    private static final String LOADERMEN_COUNT_KEY = "LOADERMEN_COUNT_KEY";
    private static final String CARGO_CATEGORY_KEY = "CARGO_CATEGORY_KEY";
    private static final String CARGO_SUBCATEGORY_KEY = "CARGO_SUBCATEGORY_KEY";
    private static final String VEHICLE_TYPE_KEY = "VEHICLE_TYPE_KEY";
    private static final String ADVANCED_SERVICES_KEY2 = "ADVANCED_SERVICES_KEY2";
    private static final String ROUTE_STOPS_KEY = "ROUTE_STOPS_KEY";
    private static final String ROUTE_POLYLINE_KEY = "ROUTE_POLYLINE_KEY";
    private static final String COMMENT_KEY = "COMMENT_KEY";
    private static final String STATUS_KEY = "STATUS_KEY";
    private static final String NEXT_STOP_PRIORITY_KEY = "NEXT_STOP_PRIORITY_KEY";
    private static final String IS_EDITING_KEY = "IS_EDITING_KEY";
    private static final String ORGANISATION_ID_KEY = "ORGANISATION_ID_KEY";
    private static final String ORGANISATION_NAME_KEY = "ORGANISATION_NAME_KEY";
    /**
     * Boolean presence flag, stored apart from the id and name keys; getCurrentOrder builds an
     * Organization only when this key exists.
     */
    private static final String ORGANISATION_KEY = "ORGANISATION_KEY";
    private static final String CALCULATION_TYPE_KEY = "CALCULATION_TYPE_KEY";
    private static final String LEASE_TIME_KEY = "LEASE_TIME_KEY";
    private static final String FREE_PENDING_INTERVAL_KEY = "FREE_PENDING_INTERVAL_KEY";
    private static final String FREE_PENDING_NOTICE_INTERVAL_KEY = "FREE_PENDING_NOTICE_INTERVAL_KEY";
    private static final String CLIENT_FIRST_NAME_KEY = "CLIENT_FIRST_NAME_KEY";
    private static final String CLIENT_LAST_NAME_KEY = "CLIENT_LAST_NAME_KEY";
    private static final String CLIENT_PHONE_KEY = "CLIENT_PHONE_KEY";

    /**
     * Returns null unless saveCurrentOrder has set the marker key; otherwise rebuilds the order
     * from one key per field. Nested values are parsed back from the JSON strings written by the
     * *ToJson helpers below.
     */
    public CurrentOrder getCurrentOrder() {
        synchronized (sync) {
            try {
                if (!storage.hasKey(CURRENT_ORDER_KEY))
                    return null;

                CurrentOrder.Organization organization = null;
                if (storage.hasKey(ORGANISATION_KEY)) {
                    organization = new CurrentOrder.Organization(
                            storage.getSharedPrefLong(ORGANISATION_ID_KEY),
                            storage.getSharedPrefString(ORGANISATION_NAME_KEY));
                }

                // Read without a presence check, unlike organization and lease time, so whatever
                // fromString does with the stored string decides the result.
                CurrentOrder.CalculationType calculationType = CurrentOrder.CalculationType.fromString(
                        storage.getSharedPrefString(CALCULATION_TYPE_KEY));

                // The key is checked first so that a lease time that was never saved comes back as
                // null rather than as a stored int.
                Integer leaseTime = null;
                if (storage.hasKey(LEASE_TIME_KEY))
                    leaseTime = storage.getSharedPrefInt(LEASE_TIME_KEY);

                // Argument order must match the CurrentOrder constructor exactly; a reordered or
                // added field has to be changed here, in saveCurrentOrder, and in the key list
                // together.
                return new CurrentOrder(
                        storage.getSharedPrefLong(ID_KEY),
                        CalendarHelper.parseISOFormat(storage.getSharedPrefString(BEGIN_DATE_KEY)),
                        storage.getSharedPrefInt(PASSENGERS_COUNT_KEY),
                        storage.getSharedPrefInt(LOADERMEN_COUNT_KEY),
                        cargoCategoryFromJson(new JSONObject(storage.getSharedPrefString(CARGO_CATEGORY_KEY))),
                        cargoCategoryFromJson(new JSONObject(storage.getSharedPrefString(CARGO_SUBCATEGORY_KEY))),
                        vehicleTypeFromJson(new JSONObject(storage.getSharedPrefString(VEHICLE_TYPE_KEY))),
                        servicesFromJson(new JSONArray(storage.getSharedPrefString(ADVANCED_SERVICES_KEY2))),
                        stopsFromJson(new JSONArray(storage.getSharedPrefString(ROUTE_STOPS_KEY))),
                        storage.getSharedPrefString(ROUTE_POLYLINE_KEY),
                        storage.getSharedPrefString(COMMENT_KEY),
                        storage.getSharedPrefInt(STATUS_KEY),
                        storage.getSharedPrefInt(NEXT_STOP_PRIORITY_KEY),
                        storage.getSharedPrefBoolean(IS_EDITING_KEY),
                        storage.getSharedPrefInt(FREE_PENDING_INTERVAL_KEY),
                        storage.getSharedPrefInt(FREE_PENDING_NOTICE_INTERVAL_KEY),
                        storage.getSharedPrefString(CLIENT_FIRST_NAME_KEY),
                        storage.getSharedPrefString(CLIENT_LAST_NAME_KEY),
                        storage.getSharedPrefString(CLIENT_PHONE_KEY),
                        organization,
                        calculationType,
                        leaseTime
                );
            } catch (ParseException e) {
                // ParseException comes from the ISO begin date and JSONException from the nested
                // fields; both become unchecked so callers need no checked handling.
                throw new RuntimeException(e);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes every field under its own key and sets the marker last. The calculation type must be
     * non-null because toString is called on it. Organization and lease time are optional, and
     * their keys are removed when absent.
     */
    public void saveCurrentOrder(CurrentOrder currentOrder) {
        synchronized (sync) {
            storage.saveSharedPrefLong(ID_KEY, currentOrder.getId());
            storage.saveSharedPrefString(BEGIN_DATE_KEY, CalendarHelper.toISOFormat(currentOrder.getBeginDate()));
            storage.saveSharedPrefInt(PASSENGERS_COUNT_KEY, currentOrder.getPassengersCount());
            storage.saveSharedPrefInt(LOADERMEN_COUNT_KEY, currentOrder.getLoadermenCount());
            storage.saveSharedPrefString(CARGO_CATEGORY_KEY, cargoCategoryToJson(currentOrder.getCargoCategory()).toString());
            storage.saveSharedPrefString(CARGO_SUBCATEGORY_KEY, cargoCategoryToJson(currentOrder.getCargoSubcategory()).toString());
            storage.saveSharedPrefString(VEHICLE_TYPE_KEY, vehicleTypeToJson(currentOrder.getVehicleType()).toString());
            storage.saveSharedPrefString(ADVANCED_SERVICES_KEY2, servicesToJson(currentOrder.getAdvancedServices()).toString());
            storage.saveSharedPrefString(ROUTE_STOPS_KEY, stopsToJson(currentOrder.getRouteStops()).toString());
            storage.saveSharedPrefString(ROUTE_POLYLINE_KEY, currentOrder.getRoutePolyline());
            storage.saveSharedPrefString(COMMENT_KEY, currentOrder.getComment());
            storage.saveSharedPrefInt(STATUS_KEY, currentOrder.getStatus());
            storage.saveSharedPrefInt(NEXT_STOP_PRIORITY_KEY, currentOrder.getNextStopPriority());
            storage.saveSharedPrefBoolean(IS_EDITING_KEY, currentOrder.isEditing());
            storage.saveSharedPrefInt(FREE_PENDING_INTERVAL_KEY, currentOrder.getFreePendingInterval());
            storage.saveSharedPrefInt(FREE_PENDING_NOTICE_INTERVAL_KEY, currentOrder.getFreePendingNoticeInterval());
            storage.saveSharedPrefString(CLIENT_FIRST_NAME_KEY, currentOrder.getClientFirstName());
            storage.saveSharedPrefString(CLIENT_LAST_NAME_KEY, currentOrder.getClientLastName());
            storage.saveSharedPrefString(CLIENT_PHONE_KEY, currentOrder.getClientPhoneNumber());

            // When there is no organization, all three keys are removed so a later read yields
            // null instead of an organization left over from an earlier order.
            if (currentOrder.getOrganization() != null) {
                storage.saveSharedPrefLong(ORGANISATION_ID_KEY, currentOrder.getOrganization().id);
                storage.saveSharedPrefString(ORGANISATION_NAME_KEY, currentOrder.getOrganization().name);
                storage.saveSharedPrefBoolean(ORGANISATION_KEY, true);
            } else {
                storage.removePref(ORGANISATION_ID_KEY);
                storage.removePref(ORGANISATION_NAME_KEY);
                storage.removePref(ORGANISATION_KEY);
            }

            storage.saveSharedPrefString(CALCULATION_TYPE_KEY, currentOrder.getCalculationType().toString());

            // Same rule as organization: removing the key makes getCurrentOrder return a null
            // lease time.
            if (currentOrder.getLeaseTime() != null)
                storage.saveSharedPrefInt(LEASE_TIME_KEY, currentOrder.getLeaseTime());
            else
                storage.removePref(LEASE_TIME_KEY);

            // Written after all fields, so getCurrentOrder sees the order as present only after
            // the full save has run.
            storage.saveSharedPrefBoolean(CURRENT_ORDER_KEY, true);
        }
    }

    /**
     * Removing the marker makes getCurrentOrder return null; the individual field keys stay but
     * are overwritten by the next save. The photo file and its key, every queued status change and
     * the calculation marker are also dropped. LAST_EDIT_STATUS_KEY is not touched here.
     */
    public void clearEverything() {
        synchronized (sync) {
            storage.removePref(CURRENT_ORDER_KEY);
            removeClientPhotoFile(); // Delete file with saved photo
            // An empty selection with no arguments deletes every row of the status change table.
            dbc.delete(CurrentOrderStatusChange.class, "", new String[0]);
            clearCalculation();
        }
    }

    /**
     * Updates only these two keys and does not check the marker, so calling it with no saved order
     * writes values that getCurrentOrder still ignores.
     */
    public void setStatus(int newStatus, int nextStopPriority) {
        synchronized (sync) {
            storage.saveSharedPrefInt(STATUS_KEY, newStatus);
            storage.saveSharedPrefInt(NEXT_STOP_PRIORITY_KEY, nextStopPriority);
        }
    }

    /**
     * Leaves the stored next stop priority as it was.
     */
    public void setStatus(int newStatus) {
        synchronized (sync) {
            storage.saveSharedPrefInt(STATUS_KEY, newStatus);
        }
    }

    public void setIsEditing(boolean isEditing) {
        synchronized (sync) {
            storage.saveSharedPrefBoolean(IS_EDITING_KEY, isEditing);
        }
    }

    private static final String LAST_EDIT_STATUS_KEY = "LAST_EDIT_STATUS_KEY";

    /**
     * Stored apart from the order fields, so clearEverything does not reset it.
     */
    public void setLastEditStatus(LastOrderEditStatus status) {
        synchronized (sync) {
            storage.saveSharedPrefString(LAST_EDIT_STATUS_KEY, LastOrderEditStatus.toString(status));
        }
    }

    public LastOrderEditStatus getLastEditStatus() {
        synchronized (sync) {
            return LastOrderEditStatus.fromString(storage.getSharedPrefString(LAST_EDIT_STATUS_KEY));
        }
    }

    /**
     * Adds a row stamped with the current time. getOldestStatusChange and deleteStatusChange let a
     * consumer drain these rows oldest first.
     */
    public void putStatusChangeIntoQueue(int newStatus, int newNextStop) {
        synchronized (sync) {
            CurrentOrderStatusChange change = new CurrentOrderStatusChange(
                    newStatus, newNextStop, Calendar.getInstance());
            dbc.put(change);
        }
    }

    public CurrentOrderStatusChange getOldestStatusChange() {
        synchronized (sync) {
            // Sorts by the timestamp column and returns the first row; rows with equal timestamps
            // have no defined order between them.
            return dbc.query(CurrentOrderStatusChange.class).orderBy("timestamp ASC").get();
        }
    }

    public void deleteStatusChange(CurrentOrderStatusChange currentOrderStatusChange) {
        synchronized (sync) {
            // Cupboard deletes an entity by its _id, so the object passed in should be one read
            // back from the database, such as the result of getOldestStatusChange.
            dbc.delete(currentOrderStatusChange);
        }
    }

    //region ---- Current Order -> json

    private JSONArray stopsToJson(SparseArray<CurrentOrder.Stop> routeStops) {
        // The SparseArray key is written as "priority" in each object because a Stop does not
        // carry it; stopsFromJson reads that field back as the key.
        try {
            return JsonHelper.sparseArrayToJsonArray(routeStops, new JsonHelper.JsonSparseArrayGenerator<CurrentOrder.Stop>() {
                @Override
                public JSONObject toJson(int priority, CurrentOrder.Stop value) throws JSONException {
                    JSONObject res = new JSONObject();
                    res.put("priority", priority);
                    res.put("lat", value.getLat());
                    res.put("lng", value.getLng());
                    res.put("name", value.getName());
                    res.put("freeLoadingInterval", value.getFreeLoadingInterval());
                    res.put("freeLoadingNoticeInterval", value.getFreeLoadingNoticeInterval());
                    return res;
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * keyFromJson supplies the SparseArray key and valueFromJson the Stop. Field names must match
     * the ones written by stopsToJson.
     */
    private SparseArray<CurrentOrder.Stop> stopsFromJson(JSONArray jsonArray) {
        try {
            return JsonHelper.getSparseArrayFromJsonArray(jsonArray, new JsonHelper.JsonSparseArrayParser<CurrentOrder.Stop>() {
                @Override
                public int keyFromJson(JSONObject json) throws JSONException {
                    return JsonHelper.getInt(json, "priority");
                }

                @Override
                public CurrentOrder.Stop valueFromJson(JSONObject json) throws JSONException {
                    return new CurrentOrder.Stop(
                            JsonHelper.getDouble(json, "lat"),
                            JsonHelper.getDouble(json, "lng"),
                            JsonHelper.getString(json, "name"),
                            JsonHelper.getInt(json, "freeLoadingInterval"),
                            JsonHelper.getInt(json, "freeLoadingNoticeInterval")
                    );
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Used for both the category and the subcategory; the "id" and "name" fields must match
     * cargoCategoryFromJson.
     */
    private JSONObject cargoCategoryToJson(CargoCategory cargoCategory) {
        try {
            JSONObject res = new JSONObject();
            res.put("id", cargoCategory.getId());
            res.put("name", cargoCategory.getName());
            return res;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private CargoCategory cargoCategoryFromJson(JSONObject jsonObject) {
        try {
            return new CargoCategory(
                    JsonHelper.getInt(jsonObject, "id"),
                    JsonHelper.getString(jsonObject, "name")
            );
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes four fields, whose names must match the ones vehicleTypeFromJson reads.
     */
    private JSONObject vehicleTypeToJson(VehicleType vehicleType) {
        try {
            JSONObject res = new JSONObject();
            res.put("typeId", vehicleType.getTypeId());
            res.put("typeName", vehicleType.getTypeName());
            res.put("parentTypeId", vehicleType.getParentTypeId());
            res.put("parentTypeName", vehicleType.getParentTypeName());
            return res;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private VehicleType vehicleTypeFromJson(JSONObject jsonObject) {
        try {
            return new VehicleType(
                    JsonHelper.getInt(jsonObject, "typeId"),
                    JsonHelper.getString(jsonObject, "typeName"),
                    JsonHelper.getInt(jsonObject, "parentTypeId"),
                    JsonHelper.getString(jsonObject, "parentTypeName")
            );
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each service becomes an object with id, name and cost; servicesFromJson reverses it.
     */
    private JSONArray servicesToJson(List<AdvancedService> services) {
        try {
            return JsonHelper.listToJsonArray(services, new JsonHelper.JsonGenerator<AdvancedService>() {
                @Override
                public JSONObject toJson(AdvancedService advancedService) throws JSONException {
                    JSONObject res = new JSONObject();
                    res.put("id", advancedService.getId());
                    res.put("name", advancedService.getName());
                    // Money is written as the long from getTotalCents and rebuilt with new
                    // Money(long), so the amount is stored as an integer rather than a
                    // floating-point value.
                    res.put("cost", advancedService.getCost().getTotalCents());
                    return res;
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private List<AdvancedService> servicesFromJson(JSONArray jsonArray) {
        try {
            return JsonHelper.getListFromJsonArray(jsonArray, new JsonHelper.JsonParser<AdvancedService>() {
                @Override
                public AdvancedService fromJson(JSONObject object) throws JSONException {
                    return new AdvancedService(
                            JsonHelper.getInt(object, "id"),
                            JsonHelper.getString(object, "name"),
                            new Money(JsonHelper.getLong(object, "cost")));
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    //endregion

    //endregion

    //region ---- CurrentOrderPhoto

    private static final String CLIENT_PHOTO_FILE_KEY = "CLIENT_PHOTO_FILE_KEY";

    /**
     * The extension is chosen per PhotoFormat, so a JPG and a PNG get different file names;
     * CLIENT_PHOTO_FILE_KEY records which name holds the current photo.
     */
    private final String PHOTO_FILENAME_NO_EXT = "current_order_client_photo";
    private Context appContext;

    /**
     * Not synchronized. The file name key is saved only after the write and close both succeed, so
     * a failed write leaves the stored name as it was.
     */
    public void saveClientPhotoToFile(byte[] bytes, PhotoFormat photoFormat) throws StorageException {
        try {
            String filename;
            switch (photoFormat) {
                case JPG:
                    filename = PHOTO_FILENAME_NO_EXT + ".jpg";
                    break;
                case PNG:
                    filename = PHOTO_FILENAME_NO_EXT + ".png";
                    break;
                default:
                    throw new RuntimeException("Invalid photo format");
            }

            // MODE_PRIVATE replaces any existing file of the same name in the app's private files
            // directory.
            OutputStream ous = appContext.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                ous.write(bytes);
            } finally {
                ous.close();
            }
            storage.saveSharedPrefString(CLIENT_PHOTO_FILE_KEY, filename);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; it
            // is turned unchecked, while other I/O failures surface as the checked
            // StorageException.
            throw new RuntimeException("WTF?", e);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Has no lock of its own; its only caller, clearEverything, already holds the monitor. The key
     * is removed whatever deleteFile returns.
     */
    private void removeClientPhotoFile() {
        if (storage.hasKey(CLIENT_PHOTO_FILE_KEY)) {
            String photoFileName = storage.getSharedPrefString(CLIENT_PHOTO_FILE_KEY);
            appContext.deleteFile(photoFileName);
            storage.removePref(CLIENT_PHOTO_FILE_KEY);
        }
    }

    /**
     * Decoding happens outside the lock; only the path lookup is synchronized. Throws
     * StorageException when no order is saved and returns null when no photo is stored.
     * BitmapFactory.decodeFile also returns null for a file it cannot decode.
     */
    public Bitmap createClientPhotoBitmap() throws StorageException {
        String photoPath = getClientPhotoPath();

        if (photoPath != null) {
            return BitmapFactory.decodeFile(photoPath);
        } else {
            return null;
        }
    }

    /**
     * Requires a saved order even to ask about the photo. The path is built with getFileStreamPath
     * from the stored name and is not checked for existence.
     */
    public String getClientPhotoPath() throws StorageException {
        synchronized (sync) {
            if (!storage.hasKey(CURRENT_ORDER_KEY)) {
                throw new StorageException("ClientProfile request - current order not exist");
            }
            String res;

            if (!storage.hasKey(CLIENT_PHOTO_FILE_KEY)) {
                res = null;

            } else {
                String filename = storage.getSharedPrefString(CLIENT_PHOTO_FILE_KEY);
                File file = appContext.getFileStreamPath(filename);
                res = file.getAbsolutePath();
            }
            return res;
        }
    }

    //endregion

    //region ----- Payment Types

    private static final String CALCULATION_KEY = "CALCULATION_KEY";
    private static final String PAYMENT_TYPES_KEY = "PAYMENT_TYPES_KEY";
    private static final String ORDER_COST_KEY = "ORDER_COST_KEY";

    /**
     * Returns null unless saveCalculation has set the marker. The cost is rebuilt by passing the
     * stored JSON string to the OrderCost constructor, and a malformed string becomes a
     * RuntimeException.
     */
    public CurrentOrderCalculation getCalculation() {
        synchronized (sync) {
            CurrentOrderCalculation calculation;

            if (!storage.hasKey(CALCULATION_KEY)) {
                calculation = null;

            } else {
                try {
                    calculation = new CurrentOrderCalculation(
                            storage.getSharedPrefIntList(PAYMENT_TYPES_KEY),
                            new OrderCost(storage.getSharedPrefString(ORDER_COST_KEY)));
                } catch (JSONException e) {
                    throw new RuntimeException("OrderCost parse excepton", e);
                }
            }

            return calculation;
        }
    }

    /**
     * Stores the payment codes as an int list and the cost as its calculation JSON string, which
     * is the same string getCalculation hands back to OrderCost. The marker is written last.
     */
    public void saveCalculation(CurrentOrderCalculation calculation) {
        synchronized (sync) {
            storage.saveSharedPrefIntList(PAYMENT_TYPES_KEY, calculation.getPaymentCodes());
            storage.saveSharedPrefString(ORDER_COST_KEY, calculation.getOrderCost().getCalculation().getCalculationJsonString());
            storage.saveSharedPrefBoolean(CALCULATION_KEY, true);
        }
    }

    /**
     * Removes only the marker; the payment types and cost keys stay stored but are not read again
     * until a new save.
     */
    private void clearCalculation() {
        synchronized (sync) {
            storage.removePref(CALCULATION_KEY);
        }
    }

    //endregion

    //endregion

}
