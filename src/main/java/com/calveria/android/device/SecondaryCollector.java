/*
 * Adds no behavior; it constructs a ReportCollector with the given context and native utilities.
 */
package com.calveria.android.device;

import android.content.Context;

import com.calveria.android.internal.NativeUtils;

public class SecondaryCollector extends ReportCollector {
    SecondaryCollector(Context context, NativeUtils nativeUtils) {
        super(context, nativeUtils);
    }
}
