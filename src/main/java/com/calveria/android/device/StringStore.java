/*
 * Holds string pairs in a ConcurrentMap that subclasses fill through put; callers read it back
 * through getValues, which returns the live map itself.
 */
package com.calveria.android.device;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StringStore {
    /* Instance Data: */
    private final ConcurrentMap<String, String> values;

    /* Constructor(s): */
    public StringStore() {
        this.values = new ConcurrentHashMap<String, String>();
    }

    public StringStore(final ConcurrentMap<String, String> values) {
        if (values == null) {
            throw new IllegalArgumentException("Map must not be null.");
        }
        this.values = values;
    }

    /* Public Instance Method(s): */

    public ConcurrentMap<String, String> getValues() {
        return values;
    }

    public void put(final String key, final String value) {
        // Null values become empty strings because ConcurrentHashMap rejects nulls; a null key
        // would still throw.
        final String finalValue = (value == null) ? "" : value;
        values.put(key, finalValue);
    }

    public void putAll(final ConcurrentMap<String, String> map) {
        values.putAll(map);
    }
}
