/*
 * Runs a periodic hook check on a single-thread schedule and reports a checker summary into the
 * inherited StringStore. schedule starts a fixed-delay task only when the HookStateChecker has
 * monitoring enabled. Each run asks nativeUtils.listenForFrida; on a positive result it notifies
 * the given EventData and shuts the executor down. collect stores the checker's report under a key
 * from nativeUtils, and stop ends any running schedule.
 */
package com.calveria.android.device;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calveria.android.detection.HookStateChecker;
import com.calveria.android.event.EventData;
import com.calveria.android.internal.NativeUtils;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FridaWatcher extends StringStore {
    private final HookStateChecker detector;
    private final NativeUtils nativeUtils;
    private ScheduledThreadPoolExecutor executor;

    public FridaWatcher(Context context, @NonNull NativeUtils nativeUtils) {
        this.nativeUtils = nativeUtils;
        this.detector = new HookStateChecker(nativeUtils, context);
    }

    /**
     * A null event is allowed. On detection the executor is still shut down, so a positive result
     * ends the periodic checks whether or not anyone is notified.
     */
    private void checkFrida(EventData event) {
        boolean fridaDetected = false;
        if (this.nativeUtils.isLoaded()) {
            fridaDetected = this.nativeUtils.listenForFrida();
        }

        if (fridaDetected) {
            if (event != null) {
                event.notifyDetected();
            }

            this.executor.shutdownNow();
            this.executor = null;
        }

    }

    /**
     * Any exception from the checker becomes an empty string, so collect still stores an entry.
     */
    private String fetchDetectorResult() {
        try {
            return this.detector.getReport();
        } catch (Exception e) {
            return "";
        }
    }

    private boolean shouldRun() {
        return this.detector.isMonitoringEnabled();
    }

    /**
     * The first run comes 7 s after scheduling. The executor is reused, so calling schedule twice
     * before stop queues two periodic tasks on the same thread.
     */
    void schedule(EventData event) {
        if (this.shouldRun()) {
            if (this.executor == null) {
                this.executor = new ScheduledThreadPoolExecutor(1);
            }

            this.executor.scheduleWithFixedDelay(() -> {
                this.checkFrida(event);
            }, 7000L, 7000L, TimeUnit.MILLISECONDS);
        }
    }

    ConcurrentMap<String, String> collect() {
        if (this.nativeUtils.isLoaded()) {
            this.put(nativeUtils.getKeyValue("cs"), this.fetchDetectorResult());
        }

        return getValues();
    }

    /**
     * Clearing the field lets a later schedule create a fresh executor.
     */
    void stop() {
        ExecutorService executorService = this.executor;

        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
            this.executor = null;

        }
    }
}
