/*
 * Adds accessibility-service and running-task entries to the inherited device map, then lets the
 * superclass collection run and return its result.
 */
package com.calveria.android.device;

import android.content.Context;
import android.text.TextUtils;

import com.calveria.android.internal.NativeUtils;

import java.util.concurrent.ConcurrentMap;

public class DeviceContextCollector extends AbstractDeviceInfo {

    DeviceContextCollector(Context context, AppConfig appConfig, String fingerprintProfile, NativeUtils nativeUtils) {
        super(context, appConfig, fingerprintProfile, nativeUtils);
    }


    @Override
    ConcurrentMap<String, String> collectDeviceInfo() {
        // Lists are comma-joined; an empty list yields an empty string value.
        put(keys.getKeyValue("N"),TextUtils.join(",", getEnabledAccessibilityServices(context)));
        put(keys.getKeyValue("O"),TextUtils.join(",", getInstalledAccessibilityServices(context)));
        put(keys.getKeyValue("I"),getRunningTasks(context));

        return super.collectDeviceInfo();
    }



}
