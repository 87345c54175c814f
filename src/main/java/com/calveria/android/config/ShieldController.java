/*
 * Declares the operations a Shield controller offers to its callers: flushing, cancelling and
 * preloading settings, sending tokens, custom attributes, device attributes, fingerprints and
 * tampered payloads, toggling a flag, attaching an event listener and registering modules. Several
 * send operations come in pairs, one with no result and one that reports a Boolean through a
 * ShieldCallback. Every method is marked @AnyThread, so an implementation must accept calls from
 * any thread.
 */
package com.calveria.android.config;

import android.app.Activity;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calveria.android.ShieldCallback;
import com.calveria.android.ShieldModule;
import com.calveria.android.common.ShieldConfig;
import com.calveria.android.event.EventData;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public interface ShieldController {

    @AnyThread
    void flush();

    @AnyThread
    void preloadSettings();

    @AnyThread
    void cancel();

    @AnyThread
    void sendTokenWithCallback(ShieldCallback<Boolean> callback);

    @AnyThread
    void sendToken();

    @AnyThread
    void attachListener(@NonNull final EventData eventData);

    @AnyThread
    void sendCustomAttributesWithCallback(
            @NonNull String eventName,
            @Nullable HashMap<String, String> values,
            @NonNull ShieldCallback<Boolean> callback);

    @AnyThread
    void sendCustomAttributes(@NonNull final String eventName, @Nullable HashMap<String, String> values);

    @AnyThread
    void updateFlag(boolean enable);

    /**
     * sendFingerprint and sendFingerprintWithRemoteSettings return results only through callback, as a
     * ShieldConfig paired with a JSONObject.
     */
    @AnyThread
    void sendFingerprint(@NonNull final String eventName, @Nullable HashMap<String, String> values, @NonNull final ShieldCallback<Pair<ShieldConfig, JSONObject>> callback);

    @AnyThread
    void sendTamperedPayload(String tamperedPayload);

    /**
     * Here the callback comes before the payload, whereas sendCustomAttributesWithCallback takes
     * its callback last.
     */
    @AnyThread
    void sendTamperedPayloadWithCallback(ShieldCallback<Boolean> callback, String tamperedPayload);

    @AnyThread
    void sendDeviceAttributes(boolean isManual);

    /**
     * The activity is passed in a WeakReference, so holding that reference does not by itself keep
     * the activity from being garbage-collected.
     */
    @AnyThread
    void registerModule(@NonNull WeakReference<Activity> activityRef, @NonNull ShieldModule module);

    @AnyThread
    void sendFingerprintWithRemoteSettings(@NonNull final String screenName, @Nullable final HashMap<String, String> values, @NonNull final ShieldCallback<Pair<ShieldConfig, JSONObject>> callback);

    @AnyThread
    void sendDeviceAttributesWithCallback(boolean isManual, @NonNull final ShieldCallback<Boolean> callback);
}
