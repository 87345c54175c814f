/*
 * Runs the config request through the fetcher and acts only when the fetch state reaches FINISHED.
 * On error it passes the request's error to the callback. Otherwise it writes every FpSettings
 * field to preferences, reads them back through FpSettingsStore, and leaves clear() to that store.
 */
package com.calveria.android.config;

import android.content.SharedPreferences;

import com.calveria.android.ShieldCallback;
import com.calveria.android.common.FpSettings;
import com.calveria.android.request.ConfigFetcher;
import com.calveria.android.request.FpConfigRequest;

import java.util.HashSet;
import java.util.Map;

/**
 * Loads the fingerprint settings from the backend, stores them where FpSettingsStore reads them,
 * and hands the listener the same map FpSettingsStore gives.
 */
public class NetworkConfigLoader implements SettingsRepository {
    private final FpConfigRequest request;
    private final ConfigFetcher fetcher;
    private final SharedPreferences prefs;

    public NetworkConfigLoader(FpConfigRequest request, ConfigFetcher fetcher, SharedPreferences prefs) {
        this.request = request;
        this.fetcher = fetcher;
        this.prefs = prefs;
    }

    @Override
    public void load(ShieldCallback<Map<String, String>> callback) {
        fetcher.execute(request, state -> {
            // Earlier states are ignored, so the callback hears nothing until the fetch finishes.
            if (state != ConfigFetcher.FetchState.FINISHED) {
                return;
            }
            if (request.getError() != null) {
                // A null callback is allowed; the error is then dropped.
                if (callback != null) callback.onFailure(request.getError());
                return;
            }
            FpSettings config = request.getConfig();
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // FpSettingsStore read right after sees the new values. The module list is copied into
            // a HashSet because putStringSet needs a Set, so duplicates merge and order is lost.
            prefs.edit()
                    .putBoolean("encPL", config.getEncryptedPayload())
                    .putInt("settingsVersion", config.getVersion())
                    .putBoolean("fpAnalytics", config.getFpAnalytics())
                    .putBoolean("disableAutoFp", config.getFpDisableAuto())
                    .putInt("fpSettingCache", config.getSettingCache())
                    .putLong("fpConfigTimestampKey", config.getLastFetchTime())
                    .putStringSet("disabledModules", new HashSet<>(config.getDisabledModules()))
                    .apply();
            new FpSettingsStore(prefs).load(callback);
        });
    }

    @Override
    public void clear() {
        new FpSettingsStore(prefs).clear();
    }
}
