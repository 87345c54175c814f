/*
 * Reads a stored endpoint URL and version from SharedPreferences and passes them to the callback
 * under the map keys "url" and "version". The fallback flag switches the lookup to the
 * "fallback_endpoint" and "fallback_version" keys.
 */
package com.calveria.android.config;

import android.content.SharedPreferences;

import com.calveria.android.ShieldCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Endpoint loader from shared prefs
 */
public class PrefsEndpointLoader implements FingerprintFetcher {

    private final SharedPreferences prefs;

    private boolean fallback;

    public PrefsEndpointLoader(SharedPreferences prefs, boolean fallback) {
        this.prefs = prefs;
        this.fallback = fallback;
    }

    @Override
    public void fetch(ShieldCallback<Map<String, String>> callback) {
        final String endpointKey = fallback ? "fallback_endpoint" : "endpoint";
        final String versionKey = fallback ? "fallback_version" : "version";
        // A missing key yields an empty string. Any exception, including one thrown by onSuccess,
        // is caught and dropped, and the callback is then never called.
        try {
            // Retrieve the datas
            final String endpoint = prefs.getString(endpointKey, "");
            final String version = prefs.getString(versionKey, "");

            // Finish with results
            final Map<String, String> map = new HashMap<>();
            map.put("url", endpoint);
            map.put("version", version);
            callback.onSuccess(map);
        } catch (Exception e) {
        }
    }
}
