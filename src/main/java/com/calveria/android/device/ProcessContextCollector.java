/*
 * Puts the process name, pid, uid and a comma-joined list of running process names into its
 * StringStore, then returns the stored values. The list comes from the provider and is read on the
 * supplied executor.
 */
package com.calveria.android.device;

import android.content.Context;
import android.os.Process;

import com.calveria.android.common.Logger;
import com.calveria.android.internal.NativeUtils;
import com.calveria.android.provider.ContextInfoProvider;

import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The app's process: its name, ids, and the processes it can see. The process list is read on
 * the executor and given up after 3 seconds.
 */
class ProcessContextCollector extends StringStore {
    private final ContextInfoProvider provider;
    private final ExecutorService executor;

    ProcessContextCollector(Context context, ContextInfoProvider provider, ExecutorService executor, NativeUtils nativeUtils) {
        this.provider = provider;
        this.executor = executor;
    }

    ConcurrentMap<String, String> collect() {
        put("process_name", provider.getProcessName());
        put("pid", String.valueOf(Process.myPid()));
        put("uid", String.valueOf(Process.myUid()));
        try {
            // Reading on the executor lets the 3-second get bound how long this caller waits.
            Future<List<String>> processes = executor.submit(provider::getRunningProcessNames);
            put("running_processes", String.join(",", processes.get(3, TimeUnit.SECONDS)));
        } catch (Exception e) {
            Logger.getDefault().error(e);
            put("running_processes", "error");
        }
        return getValues();
    }
}
