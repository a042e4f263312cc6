/*
 * Converts JSON text into trees of MRGSMap and MRGSList and back, walking each tree recursively.
 * parse reads one value with JSONTokener, and fromJson rebuilds every nested object and array,
 * turning JSON null into Java null; toJson does the reverse for any Map or List. The public
 * readers then check the top-level type, so mapWithString("[1]") parses to an MRGSList and returns
 * null.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** JSON text to and from MRGSMap/MRGSList, deep. Readers give null for bad or mismatched input. */
public final class MRGSJson {
    private MRGSJson() {
    }

    public static MRGSMap mapWithString(String json) {
        Object value = parse(json);
        return value instanceof MRGSMap ? (MRGSMap) value : null;
    }

    public static MRGSList listWithString(String json) {
        Object value = parse(json);
        return value instanceof MRGSList ? (MRGSList) value : null;
    }

    public static String stringWithMap(MRGSMap map) {
        return toJson(map).toString();
    }

    public static String stringWithList(MRGSList list) {
        return toJson(list).toString();
    }

    /**
     * Null text and a syntax error both give null, so callers can't tell the two apart.
     */
    private static Object parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            // nextValue reads only the first JSON value, so text after it is not checked.
            return fromJson(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Keys become text through String.valueOf, so a null key is written as "null".
     */
    private static Object toJson(Object value) {
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
        } catch (JSONException e) {
            // A failed put is logged and stops the walk; control then reaches the last return,
            // which hands back the original Map or List unconverted.
            MRGSLog.error("MRGSJson can not write value", e);
        }
        // Java null becomes JSONObject.NULL so it is written as null instead of being dropped;
        // scalars pass through as they are.
        return value == null ? JSONObject.NULL : value;
    }
}
