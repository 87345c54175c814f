package com.calveria.android.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flattens nested JSON objects into a sorted object with dotted keys
 */
public class JsonFlattener {

    /** Public API for flattening a JSON object
     * @param jsonObject The input JSON object to be flattened
     * @return JsonObject - resulting flattened JSON object
     */
    public static JsonObject flatten(JSONObject jsonObject, boolean obfuscate) {
        // Errors while flattening are swallowed, so whatever was flattened before the error is
        // still returned.
        JSONObject flat = new JSONObject();
        Map<String, Object> map = new HashMap<>();
        try {
            flattenInto(jsonObject, flat, "", obfuscate);
        } catch (Exception ignored) {
        }

        Iterator<String> iter = flat.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = flat.get(key);
                map.put(key, value);
            } catch (Exception ignored) {
            }
        }

        // Sorting makes the key order deterministic. Example: {"a":{"b":1},"c":[5,6]} becomes
        // "a.b"=1, "c0"=5, "c1"=6.
        TreeMap<String, Object> sorted = new TreeMap<>(map);
        JsonObject sortedJson = new JsonObject();
        for (Map.Entry<String, Object> entry : sorted.entrySet())
            try {
                // Each value is converted on its own; an entry that fails is skipped.
                sortedJson.add(entry.getKey(), new Gson().toJsonTree(entry.getValue()));
            } catch (Exception ignored) {
            }
        return sortedJson;
    }

    public static String filterAlphanumeric(String input) {
        StringBuilder result = new StringBuilder();

        // Keeps only ASCII letters and digits. Example: "Ab-1é" becomes "Ab1", since 'é' is a
        // letter outside Basic Latin.
        for (char c : input.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                // Only add to result if it's a basic Latin alphanumeric character
                if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN) {
                    result.append(c);
                }
            }
        }

        return result.toString();
    }

    /** Internal method for flattening a JSON object
     * @param jsonObject The input JSON object to be flattened
     * @param map A map to store flattened key-value pairs
     * @param prefix The current key prefix being processed
     * @throws JSONException If there's an error processing the JSON object
     */
    private static void flattenInto(JSONObject jsonObject, JSONObject map, String prefix, boolean obfuscate) throws JSONException {
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = jsonObject.get(key);

            if (value instanceof JSONObject) {
                // Nested objects extend the prefix with "key.".
                flattenInto((JSONObject) value, map, prefix + key + ".", obfuscate);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++)
                    if (array.get(i) instanceof JSONObject)
                        flattenInto((JSONObject) array.get(i), map, prefix + key + i + ".", obfuscate);
                    else {
                        Object element = array.get(i);
                        try {
                            if (obfuscate && element instanceof String) {
                                element = filterAlphanumeric(element.toString());
                            }
                        } catch (Throwable ignored) {}
                        // Arrays nested directly in arrays are stored as they are, not flattened.
                        map.put(prefix + key + i, element);
                    }
            } else {
                try {
                    if (obfuscate && value instanceof String) {
                        value = filterAlphanumeric(value.toString());
                    }
                } catch (Throwable ignored) {}
                map.put(prefix + key, value);
            }
        }
    }
}
