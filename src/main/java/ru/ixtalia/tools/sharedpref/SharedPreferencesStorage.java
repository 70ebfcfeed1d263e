/*
 * Reads and writes typed values in one named private SharedPreferences file, opening it through
 * the context on every call. Absent keys come back as fixed defaults (-1, false or null). Doubles
 * are stored as raw long bits, and integer lists, nulls included, are joined into one
 * dash-separated string.
 */
package ru.ixtalia.tools.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesStorage {
    private final Context appContext;
    private final String preferencesFileName;

    public SharedPreferencesStorage(Context appContext, String preferencesFileName) {
        this.appContext = appContext;
        this.preferencesFileName = preferencesFileName;
    }

    public String getSharedPrefString(String key) {
        // Returns null when the key is absent.
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }

    public void saveSharedPrefString(String key, String value) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored when this returns; every save method
        // here does the same.
        editor.commit();
    }

    public int getSharedPrefInt(String key) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        // An absent key returns -1, which cannot be told apart from a stored -1;
        // getSharedPrefIntIfExist makes that distinction.
        return sp.getInt(key, -1);
    }

    public Integer getSharedPrefIntIfExist(String key) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        // Returns null only when the key is missing, so a stored -1 comes back as -1.
        return (!sp.contains(key)) ? null : sp.getInt(key, -1);
    }

    public void saveSharedPrefInt(String key, int value) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public long getSharedPrefLong(String key) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        return sp.getLong(key, -1);
    }

    public void saveSharedPrefLong(String key, long value) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public double getSharedPrefDouble(String key) {
        // Reinterprets the bits of the long written by saveSharedPrefDouble, so the key must hold
        // a long; an absent key yields NaN because -1 has every bit set.
        return Double.longBitsToDouble(getSharedPrefLong(key));
    }

    public void saveSharedPrefDouble(String key, double value) {
        // Raw bits keep the exact double, -0.0 and NaN included, in a long slot under the same
        // key.
        saveSharedPrefLong(key, Double.doubleToRawLongBits(value));
    }

    public float getSharedPrefFloat(String key) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        return sp.getFloat(key, -1);
    }

    public void saveSharedPrefFloat(String key, float value) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public boolean getSharedPrefBoolean(String key) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        // Absent key gives false, the same as a stored false; hasKey tells them apart.
        return sp.getBoolean(key, false);
    }

    public void saveSharedPrefBoolean(String key, boolean value) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A missing key gives null and an empty string gives an empty list, so a saved empty list and
     * a never-saved key stay distinct; a part that is neither "null" nor a whole number makes
     * parseInt throw NumberFormatException.
     */
    public List<Integer> getSharedPrefIntList(String key) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        String strValue = sp.getString(key, null);
        List<Integer> result;
        if (strValue == null) {
            result = null;
        } else if (strValue.isEmpty()) {
            result = new ArrayList<Integer>();
        } else {
            // Only a dash after a digit or "null" separates, so a minus sign stays with its number:
            // "1--5" splits into "1" and "-5".
            String[] strings = strValue.split("(?<=[0-9l])-");
            result = new ArrayList<Integer>(strings.length);
            for (String part : strings) {
                if (part.equals("null")) {
                    result.add(null);
                } else {
                    result.add(Integer.parseInt(part));
                }
            }
        }
        return result;
    }

    public void saveSharedPrefIntList(String key, List<Integer> value) {
        // value must not be null; its size only presizes the string list.
        List<String> strings = new ArrayList<>(value.size());
        for (Integer integer : value) {
            if (integer == null) {
                strings.add("null");
            } else {
                strings.add(integer.toString());
            }
        }
        // [1, null, -5] joins to "1-null--5", which getSharedPrefIntList splits back into the same
        // three entries; an empty list joins to an empty string.
        String joined = TextUtils.join("-", strings);
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, joined);
        editor.commit();
    }

    public void removePref(String key) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    public boolean hasKey(String key) {
        SharedPreferences sp = appContext.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        return sp.contains(key);
    }
}
