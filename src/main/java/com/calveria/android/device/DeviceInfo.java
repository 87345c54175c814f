/*
 * Builds a new map of build, locale and package values on every collect call. Nothing is cached,
 * so locale or timezone changes appear on the next call.
 */
package com.calveria.android.device;

import android.content.Context;
import android.os.Build;

import com.calveria.android.internal.NativeUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device attributes sent by sendDeviceAttributes: make, model, system and locale, and
 * whether the app asked for them itself.
 */
public class DeviceInfo {
    protected final Context context;

    public DeviceInfo(Context context, String siteId, NativeUtils nativeUtils) {
        this.context = context;
    }

    public Map<String, Object> collect(boolean manual) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("brand", Build.BRAND);
        attributes.put("manufacturer", Build.MANUFACTURER);
        attributes.put("model", Build.MODEL);
        attributes.put("device", Build.DEVICE);
        attributes.put("os_version", Build.VERSION.RELEASE);
        // The SDK level is stored as an Integer and is_manual as a Boolean, not as strings.
        attributes.put("sdk_int", Build.VERSION.SDK_INT);
        // Values look like "en_US" for the locale and "Europe/Berlin" for the timezone id.
        attributes.put("locale", Locale.getDefault().toString());
        attributes.put("timezone", TimeZone.getDefault().getID());
        attributes.put("package_name", context.getPackageName());
        attributes.put("is_manual", manual);
        return attributes;
    }
}
