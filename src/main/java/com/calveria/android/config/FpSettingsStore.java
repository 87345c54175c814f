/*
 * Keeps fingerprint settings in SharedPreferences under seven fixed keys, and either wipes them or
 * reads them back as one map of strings. clear() removes each key on its own, and load() reads
 * each key with a default, turns every value into text and reports the map through the callback.
 * Both methods accept a null SharedPreferences: clear() then does nothing, and load() still
 * reports a map made from defaults and nulls. load() reports errors through the callback rather
 * than throwing them.
 */
package com.calveria.android.config;

import android.content.SharedPreferences;

import com.calveria.android.ShieldCallback;
import com.calveria.android.ShieldException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Repository to retrieve/clear Fingerprint settings kept in sharedPrefs
 */
public final class FpSettingsStore implements SettingsRepository {
    // The storage
    @Nullable private final SharedPreferences prefs;

    // Static data keys
    @NotNull private final String fpConfigTimestampKey = "fpConfigTimestampKey";
    /**
     * Each key name is also the map key under which load() reports that value, so renaming one
     * changes both the stored entry and the map that callers read.
     */
    @NotNull private final String fpSettingCacheKey = "fpSettingCache";
    @NotNull private final String disableAutoFpKey = "disableAutoFp";
    @NotNull private final String fpAnalyticsKey = "fpAnalytics";
    @NotNull private final String settingsVersionKey = "settingsVersion";
    @NotNull private final String encPLKey = "encPL";
    @NotNull private final String disabledModulesKey = "disabledModules";

    /**
     * Class constructor
     */
    public FpSettingsStore(@Nullable SharedPreferences prefs) {
        // A null prefs is accepted here and checked again on every use.
        this.prefs = prefs;
    }

    @Override
    public void clear() {
        // Each of the seven keys is removed through its own editor and apply() call. apply()
        // changes the in-memory preferences at once but writes to disk asynchronously, so a later
        // read sees the removal even if the write is still pending.
        if (this.prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor result = editor.remove(encPLKey);
                if (result != null) {
                    result.apply();
                }
            }
        }

        if (this.prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor result = editor.remove(settingsVersionKey);
                if (result != null) {
                    result.apply();
                }
            }
        }

        if (this.prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor result = editor.remove(fpAnalyticsKey);
                if (result != null) {
                    result.apply();
                }
            }
        }

        if (this.prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor result = editor.remove(disableAutoFpKey);
                if (result != null) {
                    result.apply();
                }
            }
        }

        if (this.prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor result = editor.remove(fpSettingCacheKey);
                if (result != null) {
                    result.apply();
                }
            }
        }

        if (this.prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor result = editor.remove(fpConfigTimestampKey);
                if (result != null) {
                    result.apply();
                }
            }
        }

        // This is the last of the seven removals; a key added to the class is only cleared if it
        // also gets a block here.
        if (this.prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor result = editor.remove(disabledModulesKey);
                if (result != null) {
                    result.apply();
                }
            }
        }
    }

    @Override
    public void load(@Nullable ShieldCallback<Map<String, String>> callback) {
        // Every read and the success callback run inside this try. A key stored with another type
        // makes SharedPreferences throw ClassCastException, and an exception thrown by onSuccess
        // itself also ends up in the catch and is reported through onFailure.
        try {
            // Try to retrieve encPL from prefs
            final boolean encPL = prefs != null ? prefs.getBoolean(encPLKey, true) : true;

            // Try to retrieve fpAnalytics from prefs
            final boolean fpAnalytics = prefs != null ? prefs.getBoolean(fpAnalyticsKey, false) : false;

            // Try to retrieve disableAutoFp from prefs
            final boolean disableAutoFp = prefs != null ? prefs.getBoolean(disableAutoFpKey, false) : false;

            // Try to retrieve settingsVersion from prefs
            final Integer settingsVersion = prefs != null ? prefs.getInt(settingsVersionKey, -1) : null;

            // Try to retrieve fpSettingCache from prefs
            final Integer fpCacheDuration = prefs != null ? prefs.getInt(fpSettingCacheKey, 300_000) : null;

            // Try to retrieve last timestamp saved
            final Long lastTimestamp = prefs != null ? prefs.getLong(fpConfigTimestampKey, -1) : null;

            // Try to retrieve the disabled modules
            Set<String> disabledModulesSet = prefs != null ? prefs.getStringSet(disabledModulesKey, SetsKt.emptySet()) : null;
            // When prefs is null the set above is null, so this replaces it and toString below
            // always has a set to print.
            disabledModulesSet = disabledModulesSet != null ? disabledModulesSet : SetsKt.emptySet();

            // Setup a map for return data
            Map<String, String> map = new HashMap<>();
            // With prefs present but empty, the map holds encPL "true", settingsVersion "-1",
            // fpAnalytics "false", disableAutoFp "false", fpSettingCache "300000",
            // fpConfigTimestampKey "-1" and disabledModules "[]".
            map.put(encPLKey, String.valueOf(encPL));
            // When prefs is null the version, cache duration and timestamp are boxed nulls, so
            // String.valueOf gives the text "null" for them rather than their defaults.
            map.put(settingsVersionKey, String.valueOf(settingsVersion));
            map.put(fpAnalyticsKey, String.valueOf(fpAnalytics));
            map.put(disableAutoFpKey, String.valueOf(disableAutoFp));
            map.put(fpSettingCacheKey, String.valueOf(fpCacheDuration));
            map.put(fpConfigTimestampKey, String.valueOf(lastTimestamp));
            // A set prints in bracket form, so a stored set {a, b} becomes "[a, b]" in the set's
            // own iteration order.
            map.put(disabledModulesKey, disabledModulesSet.toString());

            // With a null callback the map is built and then dropped.
            if (callback != null) callback.onSuccess(map);
        } catch (Throwable e) {
            if (callback != null) callback.onFailure(ShieldException.fromThrowable(e));
        }
    }
}
