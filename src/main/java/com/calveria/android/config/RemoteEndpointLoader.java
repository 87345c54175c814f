package com.calveria.android.config;

import android.content.SharedPreferences;

import com.calveria.android.ShieldCallback;
import com.calveria.android.ShieldException;
import com.calveria.android.request.ConfigFetcher;
import com.calveria.android.request.FetchResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Endpoint loader
 */
public class RemoteEndpointLoader implements FingerprintFetcher {
    private final FetchResponse response;

    private final SharedPreferences prefs;

    private final ConfigFetcher loader;

    private boolean useFallback;

    /**
     * Class Constructor
     */
    public RemoteEndpointLoader(FetchResponse response, ConfigFetcher loader, SharedPreferences prefs, boolean fallback) {
        this.response = response;
        this.loader = loader;
        this.prefs = prefs;
        this.useFallback = fallback;
    }

    /**
     * Internal handler
     */
    private void handleFetchState(ShieldCallback callback, ConfigFetcher.FetchState state) {
        try {
            final String endpointKey = useFallback? "fallback_endpoint" : "endpoint";
            final String versionKey = useFallback? "fallback_version" : "version";

            if (state == ConfigFetcher.FetchState.FINISHED) {
                // If it doesn't have an error, try to retrieve the endpoint
                if (this.response.error == null) {
                    // Try to get the endpoint in json, and then write to prefs
                    final String endpoint = this.response.json.getString("endpoint");
                    // The getString call above throws when "endpoint" is missing, which ends in
                    // onFailure. A missing version falls back to 1.
                    final int version = this.response.json.optInt("version", 1);

                    // Store data to disk
                    if (!this.useFallback) {
                        // Only the primary pair is persisted, and a fallback fetch never writes
                        // prefs. The version is stored as a string because PrefsEndpointLoader
                        // reads it with getString, which would throw on an int.
                        prefs.edit().putString(endpointKey, endpoint).apply();
                        prefs.edit().putString(versionKey, String.valueOf(version)).apply();
                    }

                    // Finish with results
                    final Map<String, String> map = new HashMap<>();
                    map.put("url", endpoint);
                    map.put("version", String.valueOf(version));
                    callback.onSuccess(map);
                } else {
                    // Finish with error
                    callback.onFailure(response.error);
                }
            }
        } catch (Exception e) {
            // JSON and prefs failures are wrapped in a ShieldException for the callback.
            callback.onFailure(ShieldException.fromThrowable(e));
        }
    }

    /**
     * Fetch method to retrieve endpoint
     * @param callback
     *      The callback to use
     */
    @Override
    public void fetch(ShieldCallback<Map<String, String>> callback) {
        // Every state change reaches handleFetchState, but the callback fires only on FINISHED.
        // Other states are ignored.
        this.loader.observe(this.response, (state) -> {
            handleFetchState(callback, state);
        });
    }
}
