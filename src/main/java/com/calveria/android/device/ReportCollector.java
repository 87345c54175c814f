/*
 * Puts build hardware fields, the core count and total RAM into its StringStore and returns the
 * values.
 */
package com.calveria.android.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.calveria.android.common.CommonUtils;
import com.calveria.android.internal.NativeUtils;

import java.util.concurrent.ConcurrentMap;

/**
 * The device's hardware: board, chip, supported ABIs, processors and memory.
 */
public class ReportCollector extends StringStore {
    protected final Context context;

    ReportCollector(Context context, NativeUtils nativeUtils) {
        this.context = context;
    }

    ConcurrentMap<String, String> collectHardware() {
        put("hardware", Build.HARDWARE);
        put("board", Build.BOARD);
        // The ABIs are joined in the platform's order, for example
        // "arm64-v8a,armeabi-v7a,armeabi".
        put("supported_abis", String.join(",", Build.SUPPORTED_ABIS));
        put("processors", String.valueOf(CommonUtils.getProcessorCount()));
        ActivityManager manager = (ActivityManager) CommonUtils.getSystemService(context, Context.ACTIVITY_SERVICE);
        // When the service lookup gives null, total_memory is left out with no placeholder.
        if (manager != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            // totalMem is in bytes.
            put("total_memory", String.valueOf(memory.totalMem));
        }
        return getValues();
    }
}
