/*
 * Static helpers around org.json, plus conversions between JSON arrays and lists or SparseArrays
 * through small parser and generator callbacks. The per-element work is left to those callbacks. A
 * JSONException from any element stops the whole conversion, and no partial result is returned.
 */
package ru.ixtalia.tools.json;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.ixtalia.tools.money.Money;

/**
 * Reading and writing org.json values. The plain getters require the key: a missing key throws
 * JSONException. JSON null reads as null through getString.
 */
public class JsonHelper {

    /**
     * Builds one item from one array element, which must be a JSON object.
     */
    public interface JsonParser<T> {
        T fromJson(JSONObject json) throws JSONException;
    }

    /**
     * Reads both the key and the value from the same element object.
     */
    public interface JsonSparseArrayParser<T> {
        int keyFromJson(JSONObject json) throws JSONException;

        T valueFromJson(JSONObject json) throws JSONException;
    }

    public interface JsonGenerator<T> {
        JSONObject toJson(T item) throws JSONException;
    }

    public interface JsonSparseArrayGenerator<T> {
        JSONObject toJson(int key, T value) throws JSONException;
    }

    public static int getInt(JSONObject o, String key) throws JSONException {
        return o.getInt(key);
    }

    public static long getLong(JSONObject o, String key) throws JSONException {
        return o.getLong(key);
    }

    public static double getDouble(JSONObject o, String key) throws JSONException {
        return o.getDouble(key);
    }

    public static String getString(JSONObject o, String key) throws JSONException {
        // Present non-string values are turned into text, so a number 5 reads as "5".
        Object value = o.get(key);
        return value == JSONObject.NULL ? null : value.toString();
    }

    public static String getStringOrNull(JSONObject o, String key) throws JSONException {
        // isNull is true for a missing key and for JSON null alike, so neither case throws here.
        return isNullOrNotPresented(o, key) ? null : getString(o, key);
    }

    public static String getStringOrNullNoEmptyString(JSONObject o, String key) throws JSONException {
        String value = getStringOrNull(o, key);
        // An empty string is treated the same as a missing value.
        return value == null || value.isEmpty() ? null : value;
    }

    public static String getStringOrEmptyString(JSONObject o, String key) throws JSONException {
        String value = getStringOrNull(o, key);
        // A missing key and JSON null both come back as an empty string.
        return value == null ? "" : value;
    }

    /**
     * A NumberFormatException from the Money constructor is rethrown as JSONException naming the
     * key and the raw value, so callers handle one error type.
     */
    public static Money getMoney(JSONObject o, String key) throws JSONException {
        try {
            return new Money(o.getString(key));
        } catch (NumberFormatException e) {
            throw new JSONException("Invalid money value for " + key + ": " + o.opt(key));
        }
    }

    public static JSONObject getJsonObject(JSONObject o, String key) throws JSONException {
        return o.getJSONObject(key);
    }

    public static JSONArray getJsonArray(JSONObject o, String key) throws JSONException {
        return o.getJSONArray(key);
    }

    public static boolean isNullOrNotPresented(JSONObject o, String key) {
        // One call covers both cases because JSONObject.isNull does.
        return o.isNull(key);
    }

    public static JSONObject toJsonObject(String s) throws JSONException {
        return new JSONObject(s);
    }

    public static JSONArray toJsonArray(String s) throws JSONException {
        return new JSONArray(s);
    }

    public static <T> List<T> getListFromJsonArray(JSONArray array, JsonParser<T> parser) throws JSONException {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws if an element is not an object, which ends the whole parse.
            list.add(parser.fromJson(array.getJSONObject(i)));
        }
        return list;
    }

    public static <T> SparseArray<T> getSparseArrayFromJsonArray(JSONArray array, JsonSparseArrayParser<T> parser) throws JSONException {
        SparseArray<T> result = new SparseArray<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // When two elements share a key, the later one wins because SparseArray.put replaces
            // the existing entry.
            result.put(parser.keyFromJson(o), parser.valueFromJson(o));
        }
        return result;
    }

    public static <T> JSONArray listToJsonArray(List<T> list, JsonGenerator<T> generator) throws JSONException {
        JSONArray array = new JSONArray();
        for (T item : list) {
            // Array order follows list order.
            array.put(generator.toJson(item));
        }
        return array;
    }

    public static <T> JSONArray sparseArrayToJsonArray(SparseArray<T> sparseArray, JsonSparseArrayGenerator<T> generator) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < sparseArray.size(); i++) {
            // Iterates by index, so elements come out in ascending key order;
            // getSparseArrayFromJsonArray reads them back into the same mapping.
            array.put(generator.toJson(sparseArray.keyAt(i), sparseArray.valueAt(i)));
        }
        return array;
    }
}
