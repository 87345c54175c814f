/*
 * Four risk outcomes, each carrying a fixed integer code; a static table from code to constant is
 * filled once when the class initializes.
 */
package com.calveria.android;

import android.util.SparseArray;

import java.util.EnumSet;

public enum RiskStatus {
    ALLOW(1),
    REVIEW(2),
    BLOCK(-3),
    SUSPEND(-4);

    // Maps each code to its status.
    private final static SparseArray<RiskStatus> lookup;
    static {
        lookup = new SparseArray<RiskStatus>();
        for (RiskStatus status : EnumSet.allOf(RiskStatus.class)) {
            // All four codes differ, so no put overwrites another entry.
            lookup.put(status.getCode(), status);
        }
    }

    private final int code;

    private RiskStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
