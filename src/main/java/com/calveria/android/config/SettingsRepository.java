package com.calveria.android.config;

import com.calveria.android.ShieldCallback;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Repository to retrieve/clear stored Fingerprint settings
 */
public interface SettingsRepository {

    /**
     * Retrieve the stored Fingerprint settings
     * @param callback
     *     A ShieldCallback<Map<String, String>> receiving the stored settings.
     */
    void load(@Nullable ShieldCallback<Map<String, String>> callback);

    /**
     * Clears out the stored settings.
     */
    void clear();
}
