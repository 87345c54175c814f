/*
 * Turns the public send calls into settings-driven network requests. Most entry points wrap their
 * work in a CollectorTask and hand it to loadSettings or loadRemoteSettings. These fetch a
 * settings map through one of two FingerprintManager loaders, copy its url, version and flags into
 * the task, and run it, and the task checks errorMessage first. The task then builds a fresh
 * request, sets its headers and params, and passes it to the shared network executor; in three
 * cases the payload is first gathered on a dedicated executor. Helpers are created lazily on first
 * use and then reused, and a callback's result is posted to the main looper if the sending thread
 * was on it, otherwise run on a new thread.
 */
package com.calveria.android.config;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calveria.android.Shield;
import com.calveria.android.ShieldCallback;
import com.calveria.android.ShieldException;
import com.calveria.android.ShieldModule;
import com.calveria.android.common.CollectorTask;
import com.calveria.android.common.LevelLogger;
import com.calveria.android.common.Logger;
import com.calveria.android.common.ShieldConfig;
import com.calveria.android.common.CommonUtils.NamedExecutor;
import com.calveria.android.event.EventData;
import com.calveria.android.data.ShieldOptions;
import com.calveria.android.device.FallbackDeviceInfo;
import com.calveria.android.device.FingerprintCollector;
import com.calveria.android.internal.NativeUtils;
import com.calveria.android.internal.PayloadEncryptor;
import com.calveria.android.request.ConfigFetcher;
import com.calveria.android.request.CustomAttrRequest;
import com.calveria.android.request.DeviceAttrRequest;
import com.calveria.android.request.DeviceFingerprintRequest;
import com.calveria.android.request.FlagRequest;
import com.calveria.android.request.ScreenRequest;
import com.calveria.android.request.TamperedPayloadRequest;
import com.calveria.android.request.TokenRequest;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class ShieldImpl implements ShieldController {

    private final String packageName;
    /**
     * Only read by getLogConfig, which turns it into the cached LevelLogger on first use.
     */
    private final Shield.LogLevel logLevel;

    private final Context context;

    /**
     * analyticsEnabled and debugMode are only handed on to FingerprintCollector.create.
     */
    private final boolean analyticsEnabled;
    private final List<ShieldModule> modules;

    private final boolean debugMode;
    private final String sdkVersion;
    /**
     * Only passed to ConfigFetcher.create when the network executor is first built.
     */
    private final ShieldOptions options;
    private final String partnerId;
    /**
     * siteId, sessionId and apiKey are read when each request or helper is built. A later change
     * reaches new requests, but not cached helpers such as the settings loaders, the tracking
     * manager or the device info, which keep the values they were built with.
     */
    protected String siteId;
    protected String sessionId;
    protected String apiKey;
    private final String appId;
    /**
     * Created once on first use and shared by every request and by both settings loaders.
     */
    protected ConfigFetcher networkExecutor;
    /**
     * Fingerprint events gather their payload on this executor, screen events on customAttrThread
     * and device attributes on deviceAttrThread; each then hands its finished request to
     * networkExecutor.
     */
    protected ExecutorService mainThread;
    protected ExecutorService customAttrThread;
    protected ExecutorService deviceAttrThread;
    /**
     * Built lazily with the identifiers current at that moment; flush, attachListener and every
     * fingerprint event go through this one instance.
     */
    protected FingerprintCollector trackingManager;
    protected FallbackDeviceInfo deviceInfo;
    private WeakReference<Activity> activityRef;

    /**
     * One PayloadEncryptor over the shared NativeUtils, given to the screen, event,
     * custom-attribute and device-attribute requests and to the tracking manager.
     */
    private PayloadEncryptor nativeBridge;

    private NativeUtils nativeUtils;
    /**
     * settingsLoader is built with false and remoteSettingsLoader with true as their sixth
     * argument; each is cached, and cancel stops both.
     */
    private FingerprintManager settingsLoader;
    private FingerprintManager remoteSettingsLoader;
    private LevelLogger logConfig;

    /**
     * Only stores the arguments; no executor, loader or request exists until a call first needs
     * it.
     */
    public ShieldImpl(Context context, String siteId, String sessionId, String apiKey,
                      String partnerId, String appId, String sdkVersion, String packageName,
                      Shield.LogLevel logLevel, ShieldOptions options,
                      boolean analyticsEnabled, boolean debugMode,
                      List<ShieldModule> modules) {

        this.context = context;
        this.appId = appId;
        this.packageName = packageName;
        this.analyticsEnabled = analyticsEnabled;
        this.debugMode = debugMode;
        this.sdkVersion = sdkVersion;
        this.logLevel = logLevel;
        this.siteId = siteId;
        this.sessionId = sessionId;
        this.apiKey = apiKey;
        this.partnerId = partnerId;
        this.options = options;
        this.modules = modules;
        this.activityRef = activityRef;
    }

    /**
     * Same flow as sendFingerprint, but the settings come from the remote loader. A failed fetch
     * reaches the callback as onFailure carrying the "code: message" text.
     */
    @Override
    public void sendFingerprintWithRemoteSettings(@NonNull String screenName, @Nullable HashMap<String, String> values, @NonNull ShieldCallback<Pair<ShieldConfig, JSONObject>> callback) {
        loadRemoteSettings(new CollectorTask() {
            @Override
            public Void call() {
                // A non-empty errorMessage marks a failed fetch, after which the settings fields
                // may be unset, so the send is skipped.
                if (errorMessage != null && errorMessage.length() > 0) {
                    callback.onFailure(ShieldException.fromThrowable(new Throwable(errorMessage)));
                    return null;
                }
                // The "version" setting is what every request receives as its backup URL. If
                // disableAutoFp is on and the call is not manual, sendTrackEvent returns without
                // sending and this callback is never called.
                return sendTrackEvent(fpAnalytics, disableAutoFp, url, version, encryptPayload, settingsVersion, screenName, values, callback);
            }
        });
    }

    @Override
    public void flush() {
        // Delegates to the tracking manager, creating it first if no fingerprint event has done so
        // yet.
        getTrackingManager().flush();
    }

    /**
     * Fire-and-forget counterpart of sendDeviceAttributesWithCallback, but its settings come from
     * the remote loader rather than the plain one.
     */
    @Override
    public void sendDeviceAttributes(boolean isManual) {
        loadRemoteSettings(new CollectorTask() {
            @Override
            public Void call() {
                // Sends only when fpAnalytics is on. The settings-failure message in errorMessage is
                // not checked on this path.
                return fpAnalytics ? dispatchDeviceAttributes(url, version, encryptPayload, settingsVersion, isManual, null) : null;
            }
        });
    }

    @Override
    public void attachListener(@NonNull EventData eventData) {
        getTrackingManager().attachListener(eventData);
    }

    @Override
    public void preloadSettings() {
        // Runs the plain loader with a task that ignores everything it is given, so only the fetch
        // itself happens.
        loadSettings(new CollectorTask() {
            @Override
            public Void call() {
                return null;
            }
        });
    }

    @Override
    public void cancel() {
        // Each getter builds its loader, and the network executor, if none exists yet, so
        // cancelling before any send still creates both loaders.
        getSettingsLoader().cancel();
        getRemoteSettingsLoader().cancel();
    }

    @Override
    public void sendCustomAttributesWithCallback(@NonNull String eventName, @Nullable HashMap<String, String> values, @NonNull ShieldCallback<Boolean> callback) {
        // Screen events go through submitScreenEvent and the remote loader; without a callback, as
        // in sendCustomAttributes, failures are dropped silently.
        submitScreenEvent(eventName, values, callback);
    }

    @Override
    public void sendCustomAttributes(@NonNull String eventName, @Nullable HashMap<String, String> values) {
        submitScreenEvent(eventName, values, null);
    }

    @Override
    public void updateFlag(boolean enable) {
        // No errorMessage check here: after a failed fetch, sendFlag still runs with whatever url
        // and version the task holds.
        loadSettings(new CollectorTask() {
            @Override
            public Void call() {
                return sendFlag(url, version, enable);
            }
        });
    }

    @Override
    public void sendTamperedPayload(String tamperedPayload) {
        // Without a callback the remote loader is used and a settings failure just skips the send;
        // sendTamperedPayloadWithCallback uses the plain loader instead.
        loadRemoteSettings(new CollectorTask() {
            @Override
            public Void call() {
                if (errorMessage != null && errorMessage.length() > 0) {
                    return null;
                }
                return sendSessionEvent(url, version, null, tamperedPayload);
            }
        });
    }

    @Override
    public void sendTamperedPayloadWithCallback(ShieldCallback<Boolean> callback, String tamperedPayload) {
        loadSettings(new CollectorTask() {
            @Override
            public Void call() {
                // On loadSettings' second run after a throw, errorMessage holds that exception's
                // message and this branch reports it.
                if (errorMessage != null && errorMessage.length() > 0) {
                    callback.onFailure(ShieldException.fromThrowable(new Throwable(errorMessage)));
                    return null;
                }
                return sendSessionEvent(url, version, callback, tamperedPayload);
            }
        });
    }

    @Override
    public void sendToken() {
        // Same split as the tampered-payload pair: remote loader and a silent skip here, plain
        // loader and onFailure in sendTokenWithCallback.
        loadRemoteSettings(new CollectorTask() {
            @Override
            public Void call() {
                if (errorMessage != null && errorMessage.length() > 0) {
                    return null;
                }
                return submitToken(url, version, null);
            }
        });
    }

    @Override
    public void sendTokenWithCallback(ShieldCallback<Boolean> callback) {
        loadSettings(new CollectorTask() {
            @Override
            public Void call() {
                if (errorMessage != null && errorMessage.length() > 0) {
                    callback.onFailure(ShieldException.fromThrowable(new Throwable(errorMessage)));
                    return null;
                }
                return submitToken(url, version, callback);
            }
        });
    }

    @Override
    public void sendDeviceAttributesWithCallback(boolean isManual, @NonNull ShieldCallback<Boolean> callback) {
        loadSettings(new CollectorTask() {
            @Override
            public Void call() {
                if (errorMessage != null && errorMessage.length() > 0) {
                    callback.onFailure(ShieldException.fromThrowable(new Throwable(errorMessage)));
                    return null;
                }
                // When fpAnalytics is false nothing is sent and the callback is never called.
                return fpAnalytics ? dispatchDeviceAttributes(url, version, encryptPayload, settingsVersion, isManual, callback) : null;
            }
        });
    }

    @Override
    public void sendFingerprint(@NonNull String eventName, @Nullable HashMap<String, String> values, @NonNull ShieldCallback<Pair<ShieldConfig, JSONObject>> callback) {
        // Settings come from the plain loader; sendFingerprintWithRemoteSettings is the
        // remote-loader twin.
        loadSettings(new CollectorTask() {
            @Override
            public Void call() {
                if (errorMessage != null && errorMessage.length() > 0) {
                    callback.onFailure(ShieldException.fromThrowable(new Throwable(errorMessage)));
                    return null;
                }
                return sendTrackEvent(fpAnalytics, disableAutoFp, url, version, encryptPayload, settingsVersion, eventName, values, callback);
            }
        });
    }

    @Override
    public void registerModule(@NonNull final WeakReference<Activity> activityRef, @NonNull final ShieldModule module) {
        loadModule(activityRef, module);
    }

    /**
     * Points the module host's own CustomAttrRequest at the module's base URL before starting the
     * module, tagged with the settings version. Every exception, including one from module.start, is
     * swallowed.
     */
    private void loadModule(@NonNull final WeakReference<Activity> activityRef, @NonNull final ShieldModule module) {
        // The ModuleHost is constructed here, so its CustomAttrRequest exists before any settings
        // arrive.
        loadSettings(new ModuleHost() {
            @Override
            public Void call() {
                try {
                    request.setUrl(url);
                    request.setModuleUrl(module.getBaseUrl());
                    // As in the other paths, the "version" setting becomes the backup URL.
                    request.setBackupUrl(version);
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-FP-Setting-Version", settingsVersion);
                    request.setHeaders(headers);

                    // Modules listed as disabled in the settings are not started
                    if (!disabledModules.contains(module.getName())) {
                        // If the Activity has already been collected, the module is skipped
                        // without any report.
                        Activity strongRef = activityRef.get();
                        if (strongRef != null)
                            module.start(strongRef, new ModuleCallbackAdapter(this));
                    }
                } catch (Exception e) {
                }
                return null;
            }
        });
    }

    /**
     * The settings task of loadModule. A started module reports its values through it, and they
     * are sent with the CustomAttrRequest that loadModule pointed at the module's base URL.
     */
    public abstract class ModuleHost extends CollectorTask {
        /**
         * One request per registered module, reused for every send: each send replaces the params
         * and executes the same object again.
         */
        final CustomAttrRequest request = newCustomAttrRequest();

        public void send(Map<String, Object> values) {
            request.setParams(values);
            getNetworkExecutor().execute(request);
        }
    }

    /**
     * The payload holds only the session id and the tampered payload under "its"; without a
     * callback the request is fired and its outcome is never read.
     */
    private Void sendSessionEvent(String url, String backupUrl, final ShieldCallback<Boolean> callback, String tamperedPayload) {
        try {
            final TamperedPayloadRequest request = newSessionRequest();
            request.setUrl(url);
            request.setBackupUrl(backupUrl);
            final HashMap<String, Object> params = new HashMap<>();
            params.put("session_id", sessionId);
            params.put("its", tamperedPayload);
            request.setPayload(params);

            // Captured on the thread that runs the settings task; handleSessionState uses them to
            // pick where the callback runs.
            final Looper current = Looper.myLooper();
            final Thread cT = Thread.currentThread();
            if (callback != null) {
                getNetworkExecutor().execute(request, state -> {
                    handleSessionState(request, current, callback, cT, state);
                });
            } else {
                getNetworkExecutor().execute(request);
            }
        } catch (Exception e) {
            // Build or submit failures are only logged, and a waiting callback is not told.
            Logger.getDefault().error(e);
        }
        return null;
    }

    private Void sendFlag(String url, String backupUrl, boolean debug) {
        try {
            final FlagRequest request = newFlagRequest();
            request.setUrl(url);
            request.setBackupUrl(backupUrl);
            // Only the flag is sent; this path has no callback, and errors are logged.
            request.setEnabled(debug);
            getNetworkExecutor().execute(request);
        } catch (Exception e) {
            Logger.getDefault().error(e);
        }
        return null;
    }

    /**
     * Executes the collector methods and send to the endpoint
     *
     * @param url       the URL of the endpoint
     * @param backupUrl the BACKUP URL of the endpoint
     * @param enc       whether the payload should be encrypted or not
     * @param eventName event name
     * @param values    custom params
     * @param callback  callback to trigger after ending the task
     */
    final Void sendScreen(String url, String backupUrl, boolean enc, String settingsVersion,
                          @NonNull String eventName, @Nullable HashMap<String, String> values,
                          @Nullable ShieldCallback<Boolean> callback) {

        // Each call gets its own ScreenRequest, so calls in quick succession keep their own
        // URLs, params and result.
        final ScreenRequest request = newScreenRequest();
        request.setUrl(url);
        request.setBackupUrl(backupUrl);
        HashMap<String, String> headers = new HashMap<>();
        // The x-enc header repeats the flag given to setEncryptPayload, so the two must stay in
        // step.
        headers.put("x-enc", String.valueOf(enc));
        headers.put("X-FP-Setting-Version", settingsVersion);
        request.addHeaders(headers);
        request.setEncryptPayload(enc);
        final Looper current = Looper.myLooper();
        final Thread cT = Thread.currentThread();
        try {
            // Only a failure to submit is reported here; anything thrown later inside
            // submitScreenData falls outside this try.
            getCustomAttrThread().submit(() -> submitScreenData(request, eventName, values, callback, current, cT));
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(ShieldException.fromThrowable(e));
            }
        }
        return null;
    }

    /**
     * Executes the collector methods and send the devAttributes to the endpoint
     *
     * @param url            the URL of the endpoint
     * @param backupUrl      the BACKUP URL of the endpoint
     * @param enc            whether the payload should be encrypted or not
     * @param isManual       if event is dispatched manually
     * @param shieldCallback callback to trigger after ending the task
     */
    private Void dispatchDeviceAttributes(String url, String backupUrl, boolean enc, String settingsVersion,
                                          boolean isManual, final ShieldCallback<Boolean> shieldCallback) {

        // Like sendScreen, each call gets its own DeviceAttrRequest.
        final DeviceAttrRequest request = newDeviceAttrRequest();
        request.setUrl(url);
        request.setBackupUrl(backupUrl);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-enc", String.valueOf(enc));
        headers.put("X-FP-Setting-Version", settingsVersion);
        request.addHeaders(headers);
        request.setEncryptPayload(enc);
        try {
            final Looper current = Looper.myLooper();
            final Thread cT = Thread.currentThread();
            // A rejected submit is swallowed, so a waiting callback is not told.
            getDeviceAttrThread().submit(() -> submitDeviceAttributes(request, isManual, shieldCallback, current, cT));
        } catch (Exception e) {
        }

        return null;
    }

    private Void sendTrackEvent(boolean testMode, boolean disableAutoFp, String url, String backupUrl, boolean enc, String settingsVersion,
                                final String eventName,
                                final HashMap<String, String> values, @NonNull final ShieldCallback<Pair<ShieldConfig, JSONObject>> callback) {
        // A call counts as manual only when values maps "event_name" to "manual_triggered". With
        // disableAutoFp on, values {"event_name":"manual_triggered"} still send, while null values
        // or any other event_name return at once.
        boolean manual = values != null && Objects.equals(values.get("event_name"), "manual_triggered");
        if (disableAutoFp && !manual) return null;
        final DeviceFingerprintRequest request = newEventRequest();
        request.setUrl(url);
        request.setBackupUrl(backupUrl);
        HashMap<String, String> headers = new HashMap<>();
        // The trigger time is taken when this task runs, after the settings fetch, not when the
        // caller asked for the fingerprint.
        headers.put("Fp-Trigger-Time", String.valueOf(System.currentTimeMillis()));
        headers.put("x-enc", String.valueOf(enc));
        headers.put("X-FP-Setting-Version", settingsVersion);
        request.addHeaders(headers);
        request.setEncryptPayload(enc);
        final Looper current = Looper.myLooper();
        final Thread cT = Thread.currentThread();
        try {
            getMainThread().submit(() -> submitCustomEvent(request, testMode, values, eventName, current, callback, cT));
        } catch (Exception e) {
            // Only a failed submit reaches the callback from here; later results come through
            // handleEventState.
            callback.onFailure(ShieldException.fromThrowable(e));
        }
        return null;
    }

    /**
     * Built once and reused by the encryptor, device info, tracking manager and the event and
     * custom-attribute requests, so all of them share one instance.
     */
    private NativeUtils getNativeUtils() {
        if (nativeUtils == null)
            nativeUtils = new NativeUtils(context);
        return nativeUtils;
    }

    private ConfigFetcher getNetworkExecutor() {
        if (networkExecutor == null) {
            networkExecutor = ConfigFetcher.create(new NamedExecutor(1, "NetworkThread"), options);
        }
        return networkExecutor;
    }

    /**
     * Each factory builds a new request from the current siteId and apiKey. The fingerprint and
     * custom-attribute requests also get sessionId, while screen and device-attribute requests
     * carry session_id in their params instead.
     */
    private TamperedPayloadRequest newSessionRequest() {
        return new TamperedPayloadRequest(siteId, apiKey);
    }

    private ScreenRequest newScreenRequest() {
        return new ScreenRequest(siteId, apiKey, getLogConfig(), getNativeBridge(), packageName);
    }

    private DeviceFingerprintRequest newEventRequest() {
        return new DeviceFingerprintRequest(siteId, apiKey, sessionId, getLogConfig(), getNativeBridge(), getNativeUtils(), packageName);
    }

    private CustomAttrRequest newCustomAttrRequest() {
        return new CustomAttrRequest(siteId, apiKey, sessionId, getLogConfig(), getNativeBridge(), getNativeUtils(), packageName);
    }

    private FingerprintCollector getTrackingManager() {
        if (trackingManager == null) {
            trackingManager = FingerprintCollector.create(context, siteId, sessionId, appId, sdkVersion, getNativeUtils(), analyticsEnabled, debugMode, getNativeBridge(), modules);
        }
        return trackingManager;
    }

    private FlagRequest newFlagRequest() {
        return new FlagRequest(siteId, apiKey, sessionId);
    }

    private FingerprintManager getSettingsLoader() {
        if (settingsLoader == null)
            settingsLoader = new FingerprintManager(context, packageName, getNetworkExecutor(), siteId, apiKey, false, getLogConfig());
        return settingsLoader;
    }

    private Void submitToken(String url, String backupUrl, final ShieldCallback<Boolean> shieldCallback) {
        try {
            final TokenRequest request = newTokenRequest();
            request.setUrl(url);
            request.setBackupUrl(backupUrl);
            // Same looper capture as sendSessionEvent, for the token callback.
            final Looper current = Looper.myLooper();
            final Thread cT = Thread.currentThread();
            if (shieldCallback != null) {
                getNetworkExecutor().execute(request, state -> {
                    handleTokenState(request, current, shieldCallback, cT, state);
                });
            } else {
                getNetworkExecutor().execute(request);
            }
        } catch (Exception e) {
            Logger.getDefault().error(e);
        }
        return null;
    }

    private LevelLogger getLogConfig() {
        if (logConfig == null)
            logConfig = LevelLogger.getInstance(logLevel);
        return logConfig;
    }

    private FallbackDeviceInfo getDeviceInfo() {
        if (deviceInfo == null)
            deviceInfo = new FallbackDeviceInfo(context, siteId, getNativeUtils());
        return deviceInfo;
    }


    private PayloadEncryptor getNativeBridge() {
        if (nativeBridge == null)
            nativeBridge = new PayloadEncryptor(getNativeUtils());
        return nativeBridge;
    }

    private TokenRequest newTokenRequest() {
        return new TokenRequest(siteId, apiKey, sessionId);
    }

    /**
     * Only the FINISHED state is acted on. A caller on the main looper gets the result posted
     * there; any other caller, including one on another looper, gets a new thread that only
     * borrows the original thread's name.
     */
    private void handleTokenState(TokenRequest request, Looper current, ShieldCallback<Boolean> shieldCallback, Thread cT, ConfigFetcher.FetchState state) {
        if (state == ConfigFetcher.FetchState.FINISHED) {
            if (current != null && current == Looper.getMainLooper()) {
                new Handler(current).post(() -> {
                    notifyTokenResultAsync(request, shieldCallback);
                });
            } else {
                new Thread(() -> notifyTokenResult(request, shieldCallback), cT.getName()).start();
            }
        }
    }

    private void submitScreenData(ScreenRequest request, @NonNull String eventName, @Nullable HashMap<String, String> values,
                                  @Nullable ShieldCallback<Boolean> callback, Looper current, Thread cT) {
        // Built-in keys go in first, so caller values override them: a key "Session_ID" is
        // lowercased to session_id and replaces the real session id. Null keys are dropped, and of
        // two keys differing only in case, the one iterated last wins.
        HashMap<String, Object> params = new HashMap<>();
        params.put("screen_name", eventName);
        params.put("site_id", siteId);
        // partner_id is added only when non-empty, here and in the other payloads.
        if (partnerId != null && partnerId.length() > 0) {
            params.put("partner_id", partnerId);
        }
        params.put("session_id", sessionId);
        if (values != null) {
            for (String key : values.keySet()) {
                if (key != null) {
                    params.put(key.toLowerCase(), values.get(key));
                }
            }
        }
        request.setParams(params);
        if (callback != null) {
            getNetworkExecutor().execute(request, state -> {
                handleScreenState(request, current, callback, cT, state);
            });
        } else {
            getNetworkExecutor().execute(request);
        }
    }

    private void submitDeviceAttributes(DeviceAttrRequest request, boolean manual, final ShieldCallback<Boolean> shieldCallback,
                                        Looper current, Thread cT) {
        // A null or empty collection ends the call before anything is sent, and the callback is
        // then never invoked.
        Map<String, Object> params = getDeviceInfo().collect(manual);
        if (params == null || params.isEmpty()) return;
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("site_id", siteId);
        if (partnerId != null && partnerId.length() > 0) {
            payload.put("partner_id", partnerId);
        }
        payload.put("session_id", sessionId);
        // Collected values are added last and override site_id, partner_id or session_id if they
        // use the same keys.
        payload.putAll(params);
        request.setParams(payload);
        if (shieldCallback != null) {
            getNetworkExecutor().execute(request, state -> {
                handleDeviceAttrState(request, current, shieldCallback, cT, state);
            });
        } else {
            getNetworkExecutor().execute(request);
        }
    }

    private void submitCustomEvent(DeviceFingerprintRequest request, boolean testMode, final HashMap<String, String> values, String eventName,
                                   Looper current, final ShieldCallback<Pair<ShieldConfig, JSONObject>> shieldCallback, Thread cT) {
        // The shared tracking manager's test mode is reset on every event from fpAnalytics, which
        // sendTrackEvent passes in as testMode.
        FingerprintCollector fcm = getTrackingManager();
        fcm.setTestMode(testMode);

        if (values != null) {
            String key = values.get("event_name");
        }
        // The collector's ConcurrentMap is copied, so the keys added below do not reach the
        // collector's own map.
        ConcurrentMap<String, String> attrs = fcm.collectContexts();
        HashMap<String, Object> params = new HashMap<>(attrs);
        // Unlike the screen path, the event name goes under upper-case SCREEN_NAME, and caller
        // keys are neither lowercased nor filtered, so they override collected keys of the same
        // name.
        params.put("SCREEN_NAME", eventName);
        if (partnerId != null && partnerId.length() > 0) {
            params.put("partner_id", partnerId);
        }
        if (values != null) {
            params.putAll(values);
        }
        request.setParams(params);

        // A callback is always attached here because sendTrackEvent requires one.
        getNetworkExecutor().execute(request, state -> {
            handleEventState(request, current, shieldCallback, cT, state);
        });
    }

    /**
     * Same dispatch rule as handleTokenState. The result is read from the call's own
     * ScreenRequest.
     */
    private void handleScreenState(ScreenRequest request, Looper current, ShieldCallback<Boolean> shieldCallback, Thread cT, ConfigFetcher.FetchState state) {
        if (state == ConfigFetcher.FetchState.FINISHED) {
            if (current != null && current == Looper.getMainLooper()) {
                new Handler(current).post(() -> {
                    notifyScreenResult(request, shieldCallback);
                });
            } else {
                new Thread(() -> notifyScreenResultAsync(request, shieldCallback), cT.getName()).start();
            }
        }
    }


    private ExecutorService getDeviceAttrThread() {
        if (deviceAttrThread == null) {
            deviceAttrThread = new NamedExecutor(1, "DeviceAttributesThread");
        }
        return deviceAttrThread;
    }

    /**
     * Same dispatch rule as handleTokenState, reading the call's own DeviceAttrRequest.
     */
    private void handleDeviceAttrState(DeviceAttrRequest request, Looper current, final ShieldCallback<Boolean> shieldCallback, Thread cT, ConfigFetcher.FetchState state) {
        if (state == ConfigFetcher.FetchState.FINISHED) {
            if (current != null && current == Looper.getMainLooper()) {
                new Handler(current).post(() -> {
                    notifyDeviceAttrResultAsync(request, shieldCallback);
                });
            } else {
                new Thread(() -> notifyDeviceAttrResult(request, shieldCallback), cT.getName()).start();
            }
        }
    }

    /**
     * The two notify methods chosen between have the same body; the choice only decides the
     * thread.
     */
    private void handleEventState(DeviceFingerprintRequest request, Looper current, ShieldCallback<Pair<ShieldConfig, JSONObject>> shieldCallback, Thread cT, ConfigFetcher.FetchState state) {
        if (state == ConfigFetcher.FetchState.FINISHED) {
            if (current != null && current == Looper.getMainLooper()) {
                new Handler(current).post(() -> {
                    notifyEventResult(request, shieldCallback);
                });
            } else {
                new Thread(() -> notifyEventResultAsync(request, shieldCallback), cT.getName()).start();
            }
        }
    }

    /**
     * Reads the outcome from the call's own TokenRequest. An error wins over the response.
     */
    private void notifyTokenResult(TokenRequest request, ShieldCallback<Boolean> callback) {
        if (request.error != null) {
            callback.onFailure(request.error);
        } else {
            callback.onSuccess(request.result);
        }
    }

    private void notifyScreenResult(ScreenRequest request, ShieldCallback<Boolean> callback) {
        if (request.error != null) {
            callback.onFailure(request.error);
        } else {
            callback.onSuccess(request.result);
        }
    }

    /**
     * An error wins. Otherwise settings and resultJson come from the call's own request.
     */
    private void notifyEventResult(DeviceFingerprintRequest request, ShieldCallback<Pair<ShieldConfig, JSONObject>> callback) {
        if (request.error != null) {
            callback.onFailure(request.error);
        } else {
            callback.onSuccess(new Pair<>(request.config, request.resultJson));
        }
    }

    private void notifyDeviceAttrResult(DeviceAttrRequest request, ShieldCallback<Boolean> callback) {
        if (request.error != null) {
            callback.onFailure(request.error);
        } else {
            callback.onSuccess(request.result);
        }
    }

    /**
     * Same body as notifyTokenResult; handleTokenState picks this one for the main-looper case.
     */
    private void notifyTokenResultAsync(TokenRequest request, ShieldCallback<Boolean> callback) {
        if (request.error != null) {
            callback.onFailure(request.error);
        } else {
            callback.onSuccess(request.result);
        }
    }

    private void notifyScreenResultAsync(ScreenRequest request, ShieldCallback<Boolean> callback) {
        if (request.error != null) {
            callback.onFailure(request.error);
        } else {
            callback.onSuccess(request.result);
        }
    }

    private void notifyEventResultAsync(DeviceFingerprintRequest request, ShieldCallback<Pair<ShieldConfig, JSONObject>> callback) {
        if (request.error != null) {
            callback.onFailure(request.error);
        } else {
            callback.onSuccess(new Pair<>(request.config, request.resultJson));
        }
    }

    private void notifyDeviceAttrResultAsync(DeviceAttrRequest request, ShieldCallback<Boolean> callback) {
        if (request.error != null) {
            callback.onFailure(request.error);
        } else {
            callback.onSuccess(request.result);
        }
    }

    /**
     * A NamedExecutor built here, not the Android main looper; fingerprint-event gathering runs on
     * it.
     */
    private ExecutorService getMainThread() {
        if (mainThread == null) {
            mainThread = new NamedExecutor(1, "MainShieldThread");
        }
        return mainThread;
    }

    private ExecutorService getCustomAttrThread() {
        if (customAttrThread == null) {
            customAttrThread = new NamedExecutor(1, "CustomAttributesThread");
        }
        return customAttrThread;
    }

    private DeviceAttrRequest newDeviceAttrRequest() {
        return new DeviceAttrRequest(siteId, apiKey, getLogConfig(), getNativeBridge(), packageName);
    }

    private FingerprintManager getRemoteSettingsLoader() {
        if (remoteSettingsLoader == null)
            remoteSettingsLoader = new FingerprintManager(context, packageName, getNetworkExecutor(), siteId, apiKey, true, getLogConfig());
        return remoteSettingsLoader;
    }

    /**
     * Same dispatch rule as handleTokenState, for the tampered-payload request.
     */
    private void handleSessionState(TamperedPayloadRequest request, Looper current, ShieldCallback<Boolean> shieldCallback, Thread cT, ConfigFetcher.FetchState state) {
        if (state == ConfigFetcher.FetchState.FINISHED) {
            if (current != null && current == Looper.getMainLooper()) {
                new Handler(current).post(() -> {
                    notifySessionResult(request, shieldCallback);
                });
            } else {
                new Thread(() -> notifySessionResultAsync(request, shieldCallback), cT.getName()).start();
            }
        }
    }

    /**
     * A tampered-payload request reports success as plain true; only its error is read, through
     * getError.
     */
    private void notifySessionResult(TamperedPayloadRequest request, ShieldCallback<Boolean> callback) {
        if (request.getError() != null) {
            callback.onFailure(request.getError());
        } else {
            callback.onSuccess(true);
        }
    }

    private void notifySessionResultAsync(TamperedPayloadRequest request, ShieldCallback<Boolean> callback) {
        if (request.getError() != null) {
            callback.onFailure(request.getError());
        } else {
            callback.onSuccess(true);
        }
    }

    /**
     * Screen events use the remote loader whether or not a callback is given; with no callback, a
     * settings failure is dropped.
     */
    private void submitScreenEvent(@NonNull String eventName, @Nullable HashMap<String, String> values, @Nullable ShieldCallback<Boolean> callback) {
        loadRemoteSettings(new CollectorTask() {
            @Override
            public Void call() {
                if (errorMessage != null && errorMessage.length() > 0) {
                    if (callback != null) {
                        callback.onFailure(ShieldException.fromThrowable(new Throwable(errorMessage)));
                    }
                    return null;
                }
                return sendScreen(url, version, encryptPayload, settingsVersion, eventName, values, callback);
            }
        });
    }

    /**
     * Fetches settings through the loader built with the true flag and runs the task in every
     * outcome except an exception. On failure errorMessage carries "code: message", so each task
     * must check errorMessage before using the other fields. Exceptions thrown by the task itself
     * are swallowed here.
     */
    public void loadRemoteSettings(CollectorTask task) {
        try {
            getRemoteSettingsLoader().fetchConfig(new ShieldCallback<Map<String, String>>() {
                @Override
                public void onFailure(@Nullable ShieldException e) {
                    try {
                        // For example, a code of 500 with message "boom" gives "500: boom"; a null
                        // exception gives a fixed text instead.
                        String errorMessage = e != null ? e.code + ": " + e.message : "Unkown error";
                        task.setErrorMessage(errorMessage);
                        task.call();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onSuccess(@Nullable Map<String, String> data) {
                    try {
                        // Unlike loadSettings, a throw from mapping or from the task is swallowed
                        // here with no second run, so a callback may go unanswered.
                        applySettings(task, data);
                        task.call();
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Each settings key sets the task field of its name; encPL sets encryptPayload.
     * Boolean.parseBoolean gives true only for "true" in any case, so a missing key reads as false.
     */
    private void applySettings(CollectorTask task, @Nullable Map<String, String> data) {
        // A null map runs no setter, yet both loaders still call the task afterwards with
        // errorMessage unset.
        if (data != null) {
            task.setUrl(data.get("url"));
            task.setVersion(data.get("version"));
            task.setFpAnalytics(Boolean.parseBoolean(data.get("fpAnalytics")));
            task.setEncryptPayload(Boolean.parseBoolean(data.get("encPL")));
            task.setSettingsVersion(data.get("settingsVersion"));
            task.setDisableAutoFp(Boolean.parseBoolean(data.get("disableAutoFp")));
            task.setDisabledModules(parseDisabledModules(data.get("disabledModules")));
        }
    }

    /**
     * Strips every bracket and splits on a comma plus any spaces, e.g. "[a, b,c]" gives
     * {"a","b","c"}. "[]" gives a set holding only the empty string. A null argument, as from an
     * endpoint map whose settings failed to load, gives an empty set.
     */
    public Set<String> parseDisabledModules(String disabledModulesStr) {
        if (disabledModulesStr == null) return new HashSet<>();
        String cleanedArrayStr = disabledModulesStr.replaceAll("\\[|\\]", "");

        // Spaces before a comma and before the first element are kept: "[ a ,b]" gives {" a
        // ","b"}. String.split drops trailing empty parts, so "a," gives {"a"}.
        String[] elements = cleanedArrayStr.split(",\\s*");

        return new HashSet<>(Arrays.asList(elements));
    }

    /**
     * Same flow as loadRemoteSettings but with the plain loader, except that a throw during
     * mapping or the task leads to a second run carrying the exception message.
     */
    public void loadSettings(CollectorTask task) {
        try {
            getSettingsLoader().fetchConfig(new ShieldCallback<Map<String, String>>() {
                @Override
                public void onFailure(@Nullable ShieldException e) {
                    try {
                        String errorMessage = e != null ? e.code + ": " + e.message : "Unkown error";
                        task.setErrorMessage(errorMessage);
                        task.call();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onSuccess(@Nullable Map<String, String> callback) {
                    try {
                        applySettings(task, callback);
                        task.call();
                    } catch (Exception ex) {
                        // If mapping or the task throws, the message becomes errorMessage and the
                        // task runs a second time so it can report the failure. Setters applied
                        // before the throw stay in place, and a task that threw partway has
                        // already run once.
                        task.setErrorMessage(ex.getLocalizedMessage());
                        try {
                            task.call();
                        } catch (Exception ex1) {
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

}
