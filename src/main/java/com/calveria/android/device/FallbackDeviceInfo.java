/*
 * Passes its context, site identifier and NativeUtils unchanged to DeviceInfo and adds no behavior
 * of its own.
 */
package com.calveria.android.device;

import android.content.Context;

import com.calveria.android.internal.NativeUtils;

public class FallbackDeviceInfo extends DeviceInfo {

    /* Constructor(s): */
    public FallbackDeviceInfo(final Context context, final String siteId, final NativeUtils nativeUtils) {
        super(context, siteId, nativeUtils);
    }
}
