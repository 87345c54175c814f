/*
 * Gathers device, app and environment signals into one concurrent string map held by the
 * StringStore base, by running the collectors that create wires up and merging each result with
 * put or putAll. collectContexts is the entry point: when the map holds at most one entry it also
 * runs the unchanged batch (core keys with the advertising id, environment report, process
 * contexts and Frida watcher output) on its own small pool beside the system and other batch;
 * otherwise only the latter runs. Every task has a timeout and turns failures into null, so
 * whatever was collected before a failure or timeout stays in the map.
 */
package com.calveria.android.device;

import android.content.Context;

import androidx.ads.identifier.AdvertisingIdInfo;

import com.calveria.android.AdvertisingIdClient;
import com.calveria.android.Shield;
import com.calveria.android.ShieldModule;
import com.calveria.android.provider.ContextInfoProvider;
import com.calveria.android.common.CommonUtils;
import com.calveria.android.common.LevelLogger;
import com.calveria.android.common.Logger;
import com.calveria.android.event.EventData;
import com.calveria.android.internal.NativeUtils;
import com.calveria.android.internal.PayloadEncryptor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;

public final class FingerprintCollector extends StringStore {

    private final Context appContext;
    private final String clientId;
    private final String sessionId;
    private final String environment;
    /**
     * Built in the constructor from the context rather than taken from create's nativeUtils
     * argument; it resolves the keys written by sendCoreKeys and fetchAdvertisingId.
     */
    private final NativeUtils nativeUtils;
    private final DeviceEnvReporter envReporter;
    private final ProcessContextCollector processContexts;
    private final AppConfig accountContexts;
    private final DeviceContextCollector systemContexts;
    private final AppContextCollector appContexts;
    private final HookDetector hookDetector;
    private final DisplayInfoCollector displayContexts;
    private final SecondaryCollector hardwareContexts;
    private final FridaWatcher fridaWatcher;
    private final SystemSettingsInfo settingsContexts;
    /**
     * Overwritten by the constructor; when true and the map already holds more than one entry,
     * collectContexts calls systemContexts.release().
     */
    private boolean firstRun = true;

    private FingerprintCollector(Context context,
                         String clientId,
                         String sessionId,
                         String environment,
                         ConcurrentMap<String, String> contexts,
                         DeviceEnvReporter envReporter,
                         ProcessContextCollector processContexts,
                         AppConfig accountContexts,
                         DeviceContextCollector systemContexts,
                         AppContextCollector appContexts,
                         HookDetector hookDetector,
                         DisplayInfoCollector displayContexts,
                         SecondaryCollector hardwareContexts,
                         FridaWatcher fridaWatcher,
                         SystemSettingsInfo settingsContexts, NativeSetup nativeSetup,
                         boolean firstRun,
                         List<ShieldModule> modules) {
        // The given map becomes the shared store that every collect method below writes into
        // through put and putAll.
        super(contexts);
        this.appContext = context;
        this.nativeUtils = new NativeUtils(context);
        this.clientId = clientId;
        this.sessionId = sessionId;
        this.environment = environment;
        this.envReporter = envReporter;
        this.processContexts = processContexts;
        this.accountContexts = accountContexts;
        this.systemContexts = systemContexts;
        this.appContexts = appContexts;
        this.hookDetector = hookDetector;
        this.displayContexts = displayContexts;
        this.hardwareContexts = hardwareContexts;
        this.fridaWatcher = fridaWatcher;
        this.settingsContexts = settingsContexts;
        this.firstRun = firstRun;
    }

    private void collectConfigContexts() {
        // Merged with putAll, so its keys overwrite any same-named entries already stored.
        putAll(envReporter.collect());
    }

    private void collectDeviceContexts() {
        putAll(processContexts.collect());
    }

    private void collectAppContexts() {
        putAll(fridaWatcher.collect());
    }

    private void sendCoreKeys() {
        // The advertising id lookup runs first and can block up to 500 ms; the product type
        // written below is always "fraud" because "full" is passed in.
        fetchAdvertisingId();
        put(nativeUtils.getKeyValue("cy"), clientId);
        put(nativeUtils.getKeyValue("cz"), sessionId);
        put(nativeUtils.getKeyValue("da"), environment);
        put(nativeUtils.getKeyValue("cu"), Shield.SDK_VERSION);
        put(nativeUtils.getKeyValue("cv"), String.valueOf(1062000L));
        put(nativeUtils.getKeyValue("cx"), toProductType("full"));
    }

    // Waits at most 500 ms for the advertising id lookup on its own thread.
    private void fetchAdvertisingId() {
        // Without the native library, no advertising id key is written at all.
        if (nativeUtils.isLoaded()) {
            // Released by the worker after it writes the id, letting the caller's await return
            // early.
            CountDownLatch completable = new CountDownLatch(1);
            String keyIdfa = nativeUtils.getKeyValue("db");
            ExecutorService es = new CommonUtils.NamedExecutor(1, "IDFAThread");
            Runnable runnable = () -> {
                try {
                    // Play Services route: a null or empty id is stored as "error".
                    if (CommonUtils.isPlayServicesAvailable(appContext)) {
                        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdInfo(appContext);
                        if (adInfo.getId() != null && adInfo.getId().length() != 0) {
                            put(keyIdfa, adInfo.getId());
                        } else {
                            put(keyIdfa, "error");
                        }
                    } else if (CommonUtils.isAndroidXSupported() && androidx.ads.identifier.AdvertisingIdClient.isAdvertisingIdProviderAvailable(appContext)) {
                        Future<AdvertisingIdInfo> adInfoListenableFuture = androidx.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                        AdvertisingIdInfo adInfo = adInfoListenableFuture.get();
                        // A null id here throws, landing in the outer catch, which also stores
                        // "error".
                        if (adInfo.getId().length() == 0) {
                            put(keyIdfa, "error");
                        } else {
                            put(keyIdfa, adInfo.getId());
                        }
                    } else {
                        // Neither source detected: the Play client is still tried, and any failure
                        // is stored as "disabled".
                        try {
                            put(keyIdfa, AdvertisingIdClient.getAdInfo(appContext).getId());
                        } catch (Exception e) {
                            put(keyIdfa, "disabled");
                        }
                    }
                } catch (Exception ex) {
                    // Logger.error prints nothing while debugEnabled is false, so only the "error"
                    // value records the failure.
                    put(keyIdfa, "error");
                    Logger.getDefault().error(ex);
                }
                try {
                    // Runs after every branch, since each catch above swallows its exception.
                    completable.countDown();
                    es.shutdown();
                } catch (Exception ignore) {
                }
            };
            es.execute(runnable);
            try {

                // A timeout is not acted on: the worker keeps running and may put the id later,
                // after the caller has moved on.
                completable.await(500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Reached only if the wait is interrupted; shutdown stops new tasks but does not
                // cancel the running lookup.
                es.shutdown();
            }
        }

    }

    /**
     * Runs sequentially on one thread; collectors merge in this order, so a later putAll replaces
     * same-keyed entries from an earlier one.
     */
    private void collectSystemAndOtherContexts() {
            LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> start collecting system contexts");
            putAll(systemContexts.collectDeviceInfo());
            LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> end collecting system contexts");


            LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> start collecting other contexts");
            putAll(settingsContexts.collectSettings());
            putAll(appContexts.collectInstalledApps());
            putAll(hardwareContexts.collectHardware());
            putAll(accountContexts.collectAccounts());
            putAll(hookDetector.collectReport());
            putAll(displayContexts.collectDisplays());
            LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> end collecting other contexts");

    }




    private void collectUnchangedContexts() {
        LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> start collecting unchanged contexts");
        // The four collections below run in parallel on a private pool, and only when the native
        // library is loaded.
        if (nativeUtils.isLoaded()) {
            int cores = CommonUtils.getProcessorCount();
            // Half the processors, at least 1 and at most 4: 1 core gives 1, 6 gives 3, and 12
            // gives 6, which is clamped to 4.
            int poolSize = (cores / 2) != 0 ? cores / 2 : 1;
            poolSize = (poolSize > 4) ? 4 : poolSize;
            ExecutorService executor = new CommonUtils.NamedExecutor(poolSize, "ShieldUnchangedContext");

            // orTimeout fails the future after the limit without stopping the task, and
            // exceptionally maps every failure to null, so allOf below never sees it.
            CompletableFuture<Void> coreKeysFuture = CompletableFuture.runAsync(() -> this.sendCoreKeys(), executor)
                    .orTimeout(4, TimeUnit.SECONDS)
                    .exceptionally((e) -> {
                        Logger.getDefault().error(e);
                        return null;
                    });

            CompletableFuture<Void> configInfoFuture = CompletableFuture.runAsync(() -> this.collectConfigContexts(), executor)
                    .orTimeout(10, TimeUnit.SECONDS)
                    .exceptionally((e) -> {
                        Logger.getDefault().error(e);
                        return null;
                    });

            CompletableFuture<Void> deviceInfoFuture = CompletableFuture.runAsync(() -> this.collectDeviceContexts(), executor)
                    .orTimeout(12, TimeUnit.SECONDS)
                    .exceptionally((e) -> {
                        // errorWithCause, like error, prints only when debugEnabled, which is
                        // false.
                        Logger.getDefault().errorWithCause(e, "Device Context");
                        return null;
                    });

            CompletableFuture<Void> appInfoFuture = CompletableFuture
                    .runAsync(() -> this.collectAppContexts(), executor)
                    .orTimeout(8, TimeUnit.SECONDS)
                    .exceptionally((e) -> {
                        Logger.getDefault().error(e);
                        return null;
                    });
            try {
                // orTimeout timers start when each future is built, not when its task starts, so
                // queued tasks on a one-thread pool count their waiting time too; all four
                // therefore settle within 12 s, inside this 14 s bound.
                CompletableFuture.allOf(coreKeysFuture, configInfoFuture, deviceInfoFuture, appInfoFuture).get(14, TimeUnit.SECONDS);
            } catch (Exception e) {
                Logger.getDefault().error(e);
            } finally {
                // shutdown lets tasks that outlived their timeouts keep running and writing into
                // the map.
                executor.shutdown();
            }
        }
        LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> end collecting unchanged contexts");

    }

    public void setTestMode(boolean testMode) {
    }

    public void flush() {
        // Does nothing when fridaWatcher is null; otherwise stops it.
        if (fridaWatcher != null) {
            fridaWatcher.stop();
        }
    }

    public void attachListener(EventData eventData){
        // Hands the event data to the watcher's schedule; ignored when the watcher is null.
        if (fridaWatcher != null) {
            fridaWatcher.schedule(eventData);
        }
    }

    public ConcurrentMap<String, String> collectContexts() {
        // Blocks the caller until the batches finish or time out, then shuts this two-thread pool
        // and returns getValues().
        ThreadPoolExecutor executor = new CommonUtils.NamedExecutor(2, "ShieldContextThread");
        CompletableFuture<Void> wrappedFuture = null;
        // An empty or one-entry map is treated as not yet holding the unchanged signals, e.g. size
        // 0 on a first call runs both batches, while 40 entries runs only the second.
        if (getValues().size() <= 1) {
            wrappedFuture = CompletableFuture.runAsync(() -> this.collectUnchangedContexts(), executor)
                    .orTimeout(14, TimeUnit.SECONDS)
                    .exceptionally((e) -> {
                        LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> error collecting unchanged contexts");
                        return null;
                    });

        } else if (firstRun) {
            // On a repeat call with firstRun set, the system collector is released before the
            // second batch runs it again.
            systemContexts.release();
        }
        CompletableFuture<Void> unwrappedFuture = CompletableFuture.runAsync(() -> this.collectSystemAndOtherContexts(), executor)
                .orTimeout(12, TimeUnit.SECONDS)
                .exceptionally((e) -> {
                    LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> error collecting system/other contexts");
                    return null;
                });

        if (wrappedFuture != null) {
            try {
                // exceptionally maps any failure to null, so get throws only on the 28 s timeout
                // or an interruption, both logged as a timeout.
                CompletableFuture.allOf(unwrappedFuture, wrappedFuture)
                        .exceptionally((e) -> null)
                        .get(28, TimeUnit.SECONDS);
                LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> end collecting all contexts");
            } catch (Exception e) {
                LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> timeout collecting all contexts");
            }
        } else {
            try {
                // Same pattern with only the second batch, capped at 12 s to match that batch's
                // own timeout.
                CompletableFuture.allOf(unwrappedFuture)
                        .exceptionally((e) -> null)
                        .get(12, TimeUnit.SECONDS);
                LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> end collecting all contexts");
            } catch (Exception e) {
                LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> timeout collecting all contexts");
            }

        }
        // Reached on every path because both waits catch their exceptions; running tasks are not
        // interrupted.
        executor.shutdown();
        return getValues();
    }

    public static FingerprintCollector create(
            final Context context,
            final String clientId,
            final String sessionId,
            final String environment,
            final String fingerprintProfile,
            final NativeUtils nativeUtils,
            final boolean testMode,
            final boolean firstRun,
            PayloadEncryptor payloadEncryptor,
            List<ShieldModule> modules) {
        // Wires a new collector set around an empty ConcurrentHashMap; appConfig serves both as
        // the account collector and inside DeviceContextCollector, and two named pools sized by
        // CommonUtils.getPoolSize go to the environment reporter and the process collector.
        AppConfig appConfig = new AppConfig(context, testMode, nativeUtils);
        CommonUtils.NamedExecutor deviceExecutor = new CommonUtils.NamedExecutor(CommonUtils.getPoolSize("Device"), "DeviceContextThread");
        CommonUtils.NamedExecutor appExecutor = new CommonUtils.NamedExecutor(CommonUtils.getPoolSize("App"), "AppContextThread");
        ContextInfoProvider contextInfoProvider = new ContextInfoProvider(context);
        FingerprintCollector profile = new FingerprintCollector(
                context,
                clientId,
                sessionId, environment, new ConcurrentHashMap<>(),
                new DeviceEnvReporter(
                        context,
                        nativeUtils,
                        payloadEncryptor,
                        appExecutor),
                new ProcessContextCollector(
                        context,
                        contextInfoProvider,
                        deviceExecutor,
                        nativeUtils
                ),
                appConfig,
                new DeviceContextCollector(context, appConfig, fingerprintProfile, nativeUtils),
                new AppContextCollector(context, nativeUtils),
                new HookDetector(nativeUtils),
                new DisplayInfoCollector(context, nativeUtils),
                new SecondaryCollector(context, nativeUtils),
                new FridaWatcher(context, nativeUtils),
                new SystemSettingsInfo(context, nativeUtils),
                new NativeSetup(nativeUtils),
                firstRun, modules);

        return profile;
    }

    /**
     * Maps case-insensitively: "full" or "FULL" to "fraud", "credit" and "creditChoice" to those
     * exact spellings, and null or anything else to "lite".
     */
    private String toProductType(String product) {
        if (product == null) {
            return "lite";
        } else {
            try {
                if (product.equalsIgnoreCase("full")) {
                    return "fraud";
                } else if (product.equalsIgnoreCase("credit")) {
                    return "credit";
                } else {
                    return product.equalsIgnoreCase("creditChoice") ? "creditChoice" : "lite";
                }
            } catch (Exception e) {
                return "error";
            }
        }
    }

}
