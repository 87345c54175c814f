package com.calveria.android.config;

import com.calveria.android.ShieldCallback;

import java.util.Map;

/**
 * An interface for a configuration fetcher which is able to perform fetch operation (fetch web URL for fingerprint)
 */
public interface FingerprintFetcher {
    /**
     * Fetches the web URL for fingerprint
     *
     * @param callback The callback for performing an action on the web URL for fingerprint
     */
    void fetch(ShieldCallback<Map<String, String>> callback);
}
