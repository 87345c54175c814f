/*
 * Two screening outcomes, allow with code 1 and block with code -1, plus a code-to-constant table
 * built once at class initialization.
 */
package com.calveria.android;

import android.util.SparseArray;

import java.util.EnumSet;

public enum ScreenResult {
    ALLOW(1),
    BLOCK(-1);

    // Maps each code to its result.
    private final static SparseArray<ScreenResult> lookup;
    static {
        lookup = new SparseArray<ScreenResult>();
        for (ScreenResult result : EnumSet.allOf(ScreenResult.class)) {
            // The two codes differ, so each constant gets its own key.
            lookup.put(result.getCode(), result);
        }
    }

    private final int code;

    private ScreenResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
