/*
 * Holds the SDK-wide version and log level and builds the controller. Builder collects settings
 * through chained setters, and build() copies the chosen level into the static logLevel before
 * creating ShieldImpl. As a result, the most recent build sets logging for the whole process.
 */
package com.calveria.android;

import android.content.Context;

import com.calveria.android.config.ShieldController;
import com.calveria.android.config.ShieldImpl;
import com.calveria.android.data.ShieldOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's start: an app builds it once with its site id and secret key, then calls the
 * ShieldController it gets.
 */
public final class Shield {

    /**
     * From quietest to most verbose; LevelLogger compares the ordinals.
     */
    public enum LogLevel {
        NONE,
        INFO,
        DEBUG
    }

    /**
     * Passed to ShieldImpl by build().
     */
    public static final String SDK_VERSION = "1.6.20";

    /**
     * Static and shared: it stays NONE until a build() runs, and each build() overwrites it.
     */
    public static LogLevel logLevel = LogLevel.NONE;

    private Shield() {
    }

    public static final class Builder {
        private final Context context;
        private final String siteId;
        private final String secretKey;
        /**
         * Each Builder starts with a new random UUID with the hyphens removed, so the 36-character
         * form becomes 32 hex characters unless setSessionId replaces it.
         */
        private String sessionId = UUID.randomUUID().toString().replaceAll("[^a-zA-Z0-9]", "");
        private String partnerId = "";
        private ShieldOptions options;
        private LogLevel level = LogLevel.NONE;
        private boolean analytics;
        private boolean debug;
        private final List<ShieldModule> modules = new ArrayList<>();

        public Builder(Context context, String siteId, String secretKey) {
            // Keeps the application context when there is one, so a passed Activity is not what
            // gets held; otherwise it keeps the context as given.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.siteId = siteId;
            this.secretKey = secretKey;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setPartnerId(String partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public Builder setOptions(ShieldOptions options) {
            this.options = options;
            return this;
        }

        public Builder setLogLevel(LogLevel level) {
            this.level = level;
            return this;
        }

        public Builder setAnalytics(boolean analytics) {
            this.analytics = analytics;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder addModule(ShieldModule module) {
            modules.add(module);
            return this;
        }

        public ShieldController build() {
            logLevel = level;
            // The package name fills two argument positions, and options may still be null when
            // setOptions was never called.
            return new ShieldImpl(context, siteId, sessionId, secretKey, partnerId,
                    context.getPackageName(), SDK_VERSION, context.getPackageName(), level, options,
                    analytics, debug, modules);
        }
    }
}
