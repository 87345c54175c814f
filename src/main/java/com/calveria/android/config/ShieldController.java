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
    void initialize();

    @AnyThread
    void shutdown();

    @AnyThread
    void pause();

    @AnyThread
    void checkEnabled(ShieldCallback<Boolean> callback);

    @AnyThread
    void resume();

    @AnyThread
    void setConfig(@NonNull final EventData org);

    @AnyThread
    void runModule(
            @NonNull String mountPoint,
            @Nullable HashMap<String, String> postData,
            @NonNull ShieldCallback<Boolean> callback);

    @AnyThread
    void sendEvent(@NonNull final String eventName, @Nullable HashMap<String, String> moreData);

    @AnyThread
    void setDebug(boolean isDebug);

    /**
     * requestEndpoint and requestModule return results only through responseCallback, as a
     * ShieldConfig paired with a JSONObject.
     */
    @AnyThread
    void requestEndpoint(@NonNull final String url, @Nullable HashMap<String, String> postData, @NonNull final ShieldCallback<Pair<ShieldConfig, JSONObject>> responseCallback);

    @AnyThread
    void setToken(String token);

    @AnyThread
    void validate(ShieldCallback<Boolean> response, String text);

    @AnyThread
    void setEnabled(boolean enabled);

    @AnyThread
    void attachModule(@NonNull WeakReference<Activity> a, @NonNull ShieldModule m);

    @AnyThread
    void requestModule(@NonNull final String hash, @Nullable final HashMap<String, String> customData, @NonNull final ShieldCallback<Pair<ShieldConfig, JSONObject>> responseCallback);

    @AnyThread
    void setCollecting(boolean collecting, @NonNull final ShieldCallback<Boolean> responseCallback);
}
