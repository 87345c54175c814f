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
    void attachListener(@NonNull final EventData org);

    @AnyThread
    void sendCustomAttributesWithCallback(
            @NonNull String mountPoint,
            @Nullable HashMap<String, String> postData,
            @NonNull ShieldCallback<Boolean> callback);

    @AnyThread
    void sendCustomAttributes(@NonNull final String eventName, @Nullable HashMap<String, String> moreData);

    @AnyThread
    void updateFlag(boolean isDebug);

    /**
     * sendFingerprint and sendFingerprintWithRemoteSettings return results only through responseCallback, as a
     * ShieldConfig paired with a JSONObject.
     */
    @AnyThread
    void sendFingerprint(@NonNull final String url, @Nullable HashMap<String, String> postData, @NonNull final ShieldCallback<Pair<ShieldConfig, JSONObject>> responseCallback);

    @AnyThread
    void sendTamperedPayload(String token);

    @AnyThread
    void sendTamperedPayloadWithCallback(ShieldCallback<Boolean> response, String text);

    @AnyThread
    void sendDeviceAttributes(boolean enabled);

    @AnyThread
    void registerModule(@NonNull WeakReference<Activity> a, @NonNull ShieldModule m);

    @AnyThread
    void sendFingerprintWithRemoteSettings(@NonNull final String hash, @Nullable final HashMap<String, String> customData, @NonNull final ShieldCallback<Pair<ShieldConfig, JSONObject>> responseCallback);

    @AnyThread
    void sendDeviceAttributesWithCallback(boolean collecting, @NonNull final ShieldCallback<Boolean> responseCallback);
}
