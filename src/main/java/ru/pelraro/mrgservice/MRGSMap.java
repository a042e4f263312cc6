package ru.pelraro.mrgservice;

import java.util.HashMap;

/** A String-keyed map of values as read from JSON: nested objects are MRGSMap, arrays MRGSList. */
public class MRGSMap extends HashMap<String, Object> {

    public MRGSMap() {
    }

    public MRGSMap addObject(String key, Object value) {
        put(key, value);
        return this;
    }

    public void setObject(String key, Object value) {
        put(key, value);
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    public Object objectForKey(String key) {
        return get(key);
    }

    /** The value under the key, or defaultValue when the key is absent. */
    public Object get(String key, Object defaultValue) {
        return containsKey(key) ? get(key) : defaultValue;
    }

    /** Walks nested maps key by key; null as soon as a level is missing or not a map. */
    public Object getFromPath(String[] path) {
        Object current = this;
        for (String key : path) {
            if (!(current instanceof MRGSMap)) {
                return null;
            }
            current = ((MRGSMap) current).get(key);
        }
        return current;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }

    @Override
    public String toString() {
        return asJsonString();
    }
}
