package json;

import org.json.JSONArray;
import org.json.JSONException;

/** The app's JSON array: org.json's array whose nested values are AllDataSnapshot and JsonArray. */
public class JsonArray extends JSONArray {

    public JsonArray() {
    }

    public JsonArray(String json) throws JSONException {
        super(json);
        for (int i = 0; i < length(); i++) {
            super.put(i, AllDataSnapshot.adopt(opt(i)));
        }
    }

    public JsonArray(int[] values) {
        for (int v : values) {
            put(v);
        }
    }

    public JsonArray add(Object value) {
        put(value);
        return this;
    }

    @Override
    public AllDataSnapshot getJSONObject(int index) throws JSONException {
        return (AllDataSnapshot) AllDataSnapshot.adopt(super.getJSONObject(index));
    }

    @Override
    public JsonArray getJSONArray(int index) throws JSONException {
        return (JsonArray) AllDataSnapshot.adopt(super.getJSONArray(index));
    }

    /** The nested object, or null when the index is out of range or holds no object. */
    public AllDataSnapshot getObject(int index) {
        try {
            return getJSONObject(index);
        } catch (JSONException e) {
            return null;
        }
    }

    public AllDataSnapshot getJsonObject(int index) {
        return getObject(index);
    }

    /** The nested array, or null when the index is out of range or holds no array. */
    public JsonArray getArray(int index) {
        try {
            return getJSONArray(index);
        } catch (JSONException e) {
            return null;
        }
    }

    public double getDouble(int index, double fallback) {
        return optDouble(index, fallback);
    }

    public String getString(int index, String fallback) {
        return isNull(index) ? fallback : optString(index, fallback);
    }
}
