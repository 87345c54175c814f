package com.calveria.android.detection;

import android.content.Context;

import com.calveria.android.internal.NativeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports whether a hooking framework is present in the process, and whether Frida is worth
 * watching for, which takes the native library.
 */
public class HookStateChecker {
    private static final String[] HOOK_CLASSES = {
            "de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS$2",
            "top.canyie.pine.Pine"
    };

    private final NativeUtils nativeUtils;
    private final Context context;

    public HookStateChecker(NativeUtils nativeUtils, Context context) {
        this.nativeUtils = nativeUtils;
        this.context = context;
    }

    public boolean isMonitoringEnabled() {
        return nativeUtils.isLoaded();
    }

    /**
     * The hook classes found loaded, and whether the native check sees Frida.
     */
    public String getReport() throws JSONException {
        StringBuilder found = new StringBuilder();
        for (String name : HOOK_CLASSES) {
            try {
                Class.forName(name, false, context.getClassLoader());
                found.append(found.length() > 0 ? "," : "").append(name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        JSONObject report = new JSONObject();
        report.put("hook_classes", found.toString());
        report.put("frida", nativeUtils.isFridaDetected());
        return report.toString();
    }
}
