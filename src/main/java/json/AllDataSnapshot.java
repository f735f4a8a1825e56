package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's JSON object: org.json's object whose nested objects and arrays are always
 * AllDataSnapshot and JsonArray, with lenient getters that take a default.
 */
public class AllDataSnapshot extends JSONObject {

    public AllDataSnapshot() {
    }

    public AllDataSnapshot(String json) throws JSONException {
        super(json);
        for (Iterator<String> it = keys(); it.hasNext(); ) {
            String key = it.next();
            super.put(key, adopt(opt(key)));
        }
    }

    /** Nested org.json values as this package's classes; everything else unchanged. */
    static Object adopt(Object value) throws JSONException {
        if (value instanceof JSONObject && !(value instanceof AllDataSnapshot)) {
            return new AllDataSnapshot(value.toString());
        }
        if (value instanceof JSONArray && !(value instanceof JsonArray)) {
            return new JsonArray(value.toString());
        }
        return value;
    }

    @Override
    public AllDataSnapshot put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public AllDataSnapshot putInt(String name, int value) {
        return put(name, (Object) value);
    }

    public AllDataSnapshot putLong(String name, long value) {
        return put(name, (Object) value);
    }

    public AllDataSnapshot putBoolean(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public AllDataSnapshot getJSONObject(String name) throws JSONException {
        return (AllDataSnapshot) adopt(super.getJSONObject(name));
    }

    @Override
    public JsonArray getJSONArray(String name) throws JSONException {
        return (JsonArray) adopt(super.getJSONArray(name));
    }

    @Override
    public JsonArray optJSONArray(String name) {
        return getArray(name);
    }

    public boolean hasKey(String name) {
        return has(name);
    }

    /** The nested object, or null when the key is missing or holds no object. */
    public AllDataSnapshot getObject(String name) {
        try {
            return has(name) ? getJSONObject(name) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The nested array, or null when the key is missing or holds no array. */
    public JsonArray getArray(String name) {
        try {
            return has(name) ? getJSONArray(name) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public AllDataSnapshot getJsonObject(String name) {
        return getObject(name);
    }

    public JsonArray getJsonArray(String name) {
        return getArray(name);
    }

    public int getInt(String name, int fallback) {
        return optInt(name, fallback);
    }

    public long getLong(String name, long fallback) {
        return optLong(name, fallback);
    }

    public double getDouble(String name, double fallback) {
        return optDouble(name, fallback);
    }

    public boolean getBoolean(String name, boolean fallback) {
        return optBoolean(name, fallback);
    }

    /** The value as text, or the fallback (which may be null) when missing or JSON null. */
    public String getString(String name, String fallback) {
        return isNull(name) ? fallback : optString(name, fallback);
    }
}
