package com.calveria.android.provider;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app's process context from the system.
 */
public class ContextInfoProvider {
    private final Context context;

    public ContextInfoProvider(Context context) {
        this.context = context;
    }

    public String getProcessName() {
        return Application.getProcessName();
    }

    /**
     * The names of the processes the system lets this app see, which is its own on API 21 and
     * later.
     */
    public List<String> getRunningProcessNames() {
        List<String> names = new ArrayList<>();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                names.add(process.processName);
            }
        }
        return names;
    }
}
