/*
 * Keeps a few app-wide flags in one shared-preference file: whether the available and accepted
 * order lists need reloading, and whether the cost-view click hint was shown.
 */
package pro.bratedor.gruzer.storage.misc;

import android.content.Context;

import ru.ixtalia.tools.sharedpref.SharedPreferencesStorage;

public class MiscStorage {

    private final String SHARED_PREF_FILENAME = "MiscStorage";
    private SharedPreferencesStorage storage;

    public MiscStorage (Context appContext) {
        storage = new SharedPreferencesStorage(appContext, SHARED_PREF_FILENAME);
    }

    public boolean isAvailableOrdersListDirty() {
        // A missing key reads as dirty, so on a fresh install both order lists count as needing a
        // reload until a caller sets false.
        if( !storage.hasKey("AvailableOrdersListDirty") )
            return true;
        return storage.getSharedPrefBoolean("AvailableOrdersListDirty");
    }

    public void setAvailableOrdersListDirty(boolean availableOrdersListDirty) {
        storage.saveSharedPrefBoolean("AvailableOrdersListDirty", availableOrdersListDirty);
    }

    public boolean isAcceptedOrdersListDirty() {
        if( !storage.hasKey("AcceptedOrdersListDirty") )
            return true;
        return storage.getSharedPrefBoolean("AcceptedOrdersListDirty");
    }

    public void setAcceptedOrdersListDirty(boolean acceptedOrdersListDirty) {
        storage.saveSharedPrefBoolean("AcceptedOrdersListDirty", acceptedOrdersListDirty);
    }

    public boolean isCostViewClickHintShowedOnce() {
        // Here a missing key reads as false, the opposite default to the list flags, so the hint
        // counts as not yet shown.
        if( !storage.hasKey("CostViewClickHintShowedOnce") )
            return false;
        return storage.getSharedPrefBoolean("CostViewClickHintShowedOnce");
    }

    public void setCostViewClickHintShowedOnce(boolean isCostViewClickHintShowedOnce) {
        storage.saveSharedPrefBoolean("CostViewClickHintShowedOnce", isCostViewClickHintShowedOnce);
    }


}
