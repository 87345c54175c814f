package com.calveria.android.device;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.calveria.android.internal.NativeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * The packages installed on the device that the app can see.
 */
public class ContextCollector extends StringStore {
    protected final Context context;

    ContextCollector(Context context, NativeUtils nativeUtils) {
        this.context = context;
    }

    /**
     * The sorted package names joined with commas, and their count; "error" when the list can't be
     * read.
     */
    ConcurrentMap<String, String> collectInstalledApps() {
        try {
            List<String> names = new ArrayList<>();
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                names.add(info.packageName);
            }
            Collections.sort(names);
            put("installed_apps", String.join(",", names));
            put("installed_apps_count", String.valueOf(names.size()));
        } catch (Exception e) {
            put("installed_apps", "error");
        }
        return getValues();
    }
}
