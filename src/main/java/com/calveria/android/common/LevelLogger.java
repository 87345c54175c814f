/*
 * Level-gated front for Logger: info and infoError forward to the default Logger with force set,
 * but only when the shared instance's level admits INFO.
 */
package com.calveria.android.common;

import com.calveria.android.Shield;

public final class LevelLogger {

    /**
     * Created on the first getInstance call; the level passed then is kept and later levels are
     * ignored.
     */
    private static LevelLogger sharedInstance;
    private final Shield.LogLevel level;

    private LevelLogger(String tag, Shield.LogLevel level) {
        this.level = level;
    }

    /**
     * Enabled when the configured ordinal is at least the message's, so levels declared later in
     * LogLevel admit more messages.
     */
    private boolean isEnabled(Shield.LogLevel messageLevel){
        return level.ordinal() >= messageLevel.ordinal();
    }

    public static LevelLogger getInstance(Shield.LogLevel level) {
        if (sharedInstance == null) {
            sharedInstance = new LevelLogger("Shield", level);
        }

        return sharedInstance;
    }


    public void info(String msg, Object ...args){
        if(isEnabled(Shield.LogLevel.INFO)) {
            Logger.getDefault().info(true, msg, args);
        }
    }

    public void infoError(Throwable e, String msg, Object ...args){
        if(isEnabled(Shield.LogLevel.INFO)) {
            Logger.getDefault().logErrorIf(true, e, msg, args);
        }
    }

}
