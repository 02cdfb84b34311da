/*
 * Converts maps, Properties and strings to org.json values and writes fields without letting
 * JSONException escape. Writes go through put, which stores null as an empty string, and the parse
 * methods return an empty object or array instead of failing.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SPJSONUtil {

    /**
     * 字典 转换为 JSONObject
     */
    public static JSONObject mapToObject(final Map<String, String> map) {
        JSONObject json = new JSONObject();
        // map must not be null; null values become "" through put.
        for (String key : map.keySet()) {
            put(json, key, map.get(key));
        }
        return json;
    }

    /**
     * Properties 转换为 JSONObject
     * */
    public static JSONObject propertiesToObject(final Properties properties) {
        JSONObject json = new JSONObject();
        if (null != properties) {
            for (Object key : properties.keySet()) {
                try {
                    // A null property value makes toString throw here, so that key is skipped.
                    put(json, key.toString(), properties.get(key).toString());
                } catch (Exception ex) { }
            }
        }
        return json;
    }

    public static JSONObject parseObject(String str) {
        // Null, empty or malformed text yields a new empty object, so callers can read from it
        // without null checks.
        if (!TextUtils.isEmpty(str)) {
            try {
                return new JSONObject(str);
            } catch (Exception ex) { }
        }
        return new JSONObject();
    }

    public static JSONArray parseArray(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return new JSONArray(str);
            } catch (Exception ex) { }
        }
        return new JSONArray();
    }

    public static void put(JSONObject json, String name, Object value) {
        try {
            if (null != value) {
                // Boxed Integer, Long and Boolean are unboxed to use the typed JSONObject
                // overloads; any other object is stored as is.
                if (value instanceof Integer) {
                    json.put(name, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    json.put(name, ((Long) value).longValue());
                } else if (value instanceof Boolean) {
                    json.put(name, ((Boolean) value).booleanValue());
                } else {
                    json.put(name, value);
                }
            } else {
                json.put(name, "");
            }
        } catch(Exception ex) { }
    }

    public static void put(JSONObject json, String name, int value) {
        try {
            json.put(name, value);
        } catch (Exception ex) { }
    }

    public static void putStr(JSONObject json, String name, int value) {
        try {
            // Stores the number as text, so 7 is written as "7".
            json.put(name, String.valueOf(value));
        } catch (Exception ex) { }
    }

    public static void putProperties(JSONObject json, Properties properties) {
        if (null != properties) {
            for (Object key : properties.keySet()) {
                // getProperty returns null for non-string values, which put then writes as "".
                put(json, key.toString(), properties.getProperty(key.toString()));
            }
        }
    }

    public static int optInt(JSONObject json, String name, int fallback, int min, int max) {
        int v = json.optInt(name, fallback);
        // A result equal to fallback is returned unclamped, even outside [min, max]. For example,
        // with min 1, max 10 and fallback -1, a missing key gives -1 and 15 gives 10.
        return (v == fallback) ? v : Math.max(min, Math.min(v, max));
    }

    public static String toString(JSONObject json) {
        try {
            // Uses four-space indentation and falls back to compact text on failure.
            return json.toString(4);
        } catch (Exception ex) {
            return json.toString();
        }
    }

    public static String toString(JSONArray json) {
        try {
            return json.toString(4);
        } catch (Exception ex) {
            return json.toString();
        }
    }
}
