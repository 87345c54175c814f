/*
 * Resolves a fingerprint endpoint map, then combines it with fingerprint settings and hands the
 * result to a caller's callback. fetchConfig first picks an endpoint source: a remote loader when
 * the stored environment differs or no endpoint is stored, otherwise the stored endpoint in shared
 * preferences. On success it loads settings from the preference cache while they are fresh, or
 * from the network using the endpoint's "url" and "version" values. Both steps share the
 * preferences and store the settings loader so that cancel can clear it.
 */
package com.calveria.android.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.calveria.android.Shield;
import com.calveria.android.ShieldCallback;
import com.calveria.android.ShieldException;
import com.calveria.android.common.LevelLogger;
import com.calveria.android.common.Logger;
import com.calveria.android.request.ConfigFetcher;
import com.calveria.android.request.FetchResponse;
import com.calveria.android.request.FpConfigRequest;

import java.util.Map;

public class FingerprintManager {

    private ConfigFetcher configFetcher;
    private FingerprintFetcher fetcher;
    private SettingsRepository configLoader;
    private SharedPreferences preferences;
    /**
     * The endpoint preference key starts as "endpoint" and becomes "fallback_endpoint" in fallback
     * mode, so the two modes store endpoints under separate keys.
     */
    private String endpoint = "endpoint", environment;
    private FpConfigRequest fpRequest;
    private FetchResponse requestParams;
    private boolean useFallback;

    public FingerprintManager(Context context, String environment, ConfigFetcher configFetcher,
                              String siteKey, String secretKey, boolean useFallback, LevelLogger levelLogger) {
        // Any exception here is swallowed, so fields can stay null; fetchConfig checks preferences
        // for null before choosing a loader.
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            this.environment = environment;
            requestParams = new FetchResponse(siteKey, secretKey, environment, useFallback, levelLogger);
            fpRequest = new FpConfigRequest(siteKey, secretKey);
            this.configFetcher = configFetcher;
            this.useFallback = useFallback;
            endpoint = useFallback ? "fallback_endpoint" : "endpoint";
        } catch (Exception ignored) {}
    }

    /**
     * configLoader is only assigned inside a successful endpoint fetch; before that there is
     * nothing to clear.
     */
    public void cancel() {
        if (configLoader != null) configLoader.clear();
    }

    public void fetchConfig(ShieldCallback<Map<String, String>> listener) {
        try {
            // Fallback mode always fetches the endpoint remotely, since it never stores one under
            // its key, and then loads the settings like the primary mode.
            {
                // The comparison ignores case, so "PROD" stored and "prod" configured count as the
                // same environment and keep the stored endpoint.
                if (preferences != null && preferences.contains("environment") &&
                        !preferences.getString("environment", "").equalsIgnoreCase(environment)) {
                    preferences.edit().putString("environment", environment).apply();
                    // The endpoint stored for the old environment is removed so a later call
                    // cannot reuse it once the remote loader runs.
                    preferences.edit().remove(endpoint).apply();
                    fetcher = new RemoteEndpointLoader(requestParams, configFetcher, preferences, useFallback);
                } else if (preferences != null && preferences.contains(endpoint) &&
                        preferences.getString(endpoint, "").length() > 0) // reuse the stored endpoint
                    fetcher = new PrefsEndpointLoader(preferences, useFallback);
                else
                    fetcher = new RemoteEndpointLoader(requestParams, configFetcher, preferences, useFallback);

                fetcher.fetch(new ShieldCallback<Map<String, String>>() {
                    @Override
                    public void onFailure(@Nullable ShieldException error) {
                        listener.onFailure(error);
                    }

                    @Override
                    public void onSuccess(@Nullable final Map<String, String> map) {
                        if (map != null) {
                            LevelLogger.getInstance(Shield.LogLevel.INFO).info("SHIELD FP PROCESS -> success getting url");
                            try {
                                boolean hasUnExpiredConfigs = false;
                                // Cache age is limited by the "fpSettingCache" preference, 300000
                                // ms by default; settings stored 200000 ms ago pass because 200000
                                // <= 300000, while -1 means no timestamp and forces the network
                                // path.
                                long maxTimeMs = preferences.getInt("fpSettingCache", 5*60*1000); // 5 mins
                                long timeObtained = preferences.getLong("fpConfigTimestampKey", -1);
                                if (timeObtained != -1)
                                    hasUnExpiredConfigs = (System.currentTimeMillis() - timeObtained) <= maxTimeMs;

                                // Fresh settings are used only if the cached "encPL" entry exists;
                                // otherwise the endpoint map supplies the request URLs.
                                if (hasUnExpiredConfigs && preferences != null && preferences.contains("encPL")) {
                                    LevelLogger.getInstance(Shield.LogLevel.INFO).info("SHIELD FP PROCESS -> fetching cached configs");
                                    configLoader = new FpSettingsStore(preferences);
                                } else {
                                    LevelLogger.getInstance(Shield.LogLevel.INFO).info("SHIELD FP PROCESS -> fetching network configs");
                                    fpRequest.setUrl(map.get("url"));
                                    fpRequest.setBackupUrl(map.get("version"));
                                    configLoader = new NetworkConfigLoader(fpRequest, configFetcher, preferences);
                                }

                                configLoader.load(new ShieldCallback<Map<String, String>>() {
                                    @Override
                                    public void onFailure(@Nullable ShieldException error) {
                                        Logger.getDefault().error(error);
                                        LevelLogger.getInstance(Shield.LogLevel.INFO).info("SHIELD FP PROCESS -> failed getting configs");
                                        // A settings failure still reports success, with the
                                        // endpoint map alone, so callers receive the URL data even
                                        // without settings.
                                        listener.onSuccess(map);
                                    }

                                    @Override
                                    public void onSuccess(@Nullable Map<String, String> configuration) {
                                        if (configuration != null) {
                                            // putAll runs last, so endpoint entries overwrite
                                            // settings entries with the same key; a null
                                            // configuration is passed on as null.
                                            configuration.putAll(map);
                                        }

                                        LevelLogger.getInstance(Shield.LogLevel.INFO).info("SHIELD FP PROCESS -> success getting configs");
                                        listener.onSuccess(configuration);
                                    }
                                });
                            } catch (Exception e) {
                                // Exceptions in this block are only logged, and the listener
                                // receives no callback.
                                Logger.getDefault().error(e);
                            }
                        } else {
                            LevelLogger.getInstance(Shield.LogLevel.INFO).info("SHIELD FP PROCESS -> failed getting url");
                            // A null endpoint map ends the flow as a failure before any settings
                            // load.
                            listener.onFailure(ShieldException.fromThrowable(new Throwable("no url data found")));
                        }
                    }
                });

                // On a first run the environment is stored only after the fetch starts, so the
                // first call never takes the environment-mismatch branch.
                if (preferences != null && !preferences.contains("environment")) {
                    preferences.edit().putString("environment", environment).apply();
                }
            }
        } catch (Exception ex) {
            // The listener is checked for null only here; the fetch callbacks call it directly.
            if (listener != null)
                listener.onFailure(ShieldException.fromThrowable(ex));
        }
    }
}
