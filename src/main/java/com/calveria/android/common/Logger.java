/*
 * Wraps android.util.Log behind one shared instance, which getDefault and getWithTag replace
 * whenever the tag differs. Since debugEnabled is fixed at false, only info and logErrorIf called
 * with force true write anything.
 */
package com.calveria.android.common;

import android.app.Application;
import android.util.Log;

public final class Logger {

    private static Logger instance;
    private static Application application;
    private final String tag;
    private final boolean debugEnabled=false;

    private Logger(String tag) {

        // A null or empty tag, as judged by CommonUtils.isEmpty, falls back to "Shield".
        if (CommonUtils.isEmpty(tag)) {
            this.tag = "Shield";
        } else {
            this.tag = tag;
        }

    }

    public static Logger getDefault() {
        // Replaces the shared instance whenever its tag is not "Shield", so alternating with
        // getWithTag("X") builds a new Logger on every call.
        if (instance == null || !instance.tag.equals("Shield")) {
            instance = new Logger("Shield");
        }
        return instance;
    }

    public static Logger getWithTag(String tag) {
        if (instance == null || !instance.tag.equals(tag)) {
            instance = new Logger(tag);
        }

        if (application == null) {
            // Goes through debug, which prints nothing while debugEnabled is false.
            instance.debug("Application is not initialized. There'll be no app_version");
        }

        return instance;
    }

    public void info(boolean force, String msg, Object... args) {
        if (force || debugEnabled) {
            // String.format throws if msg has a specifier without a matching argument.
            Log.i(tag, String.format(msg, args));
        }
    }

    public void logErrorIf(boolean force, Throwable t, String msg, Object... args) {
        // Non-short-circuit | gives the same result as || here because both operands are plain
        // booleans.
        if (force | debugEnabled) {
            Log.e(tag, String.format(msg, args), t);
        }
    }


    public void error(Throwable t) {
        if (debugEnabled) {
            if (t.getMessage() != null) {
                Log.e(tag, t.getLocalizedMessage(), t);
            } else {
                Log.e(tag, "",t);
            }
        }
    }

    public void errorWithCause(Throwable t, String msg, Object... args) {
        if (debugEnabled) {
            Log.e(tag, String.format(msg, args), t);
        }
    }

    public void debug(String msg, Object... args) {
        if (debugEnabled) {
            Log.d(tag, String.format(msg, args));
        }
    }

    public void verbose(String msg, Object... args) {
        if (debugEnabled) {
            Log.i(tag, String.format(msg, args));
        }
    }

    public static void setApplication(Application application) {
        // Only the first non-null application is kept; a null argument while unset leaves it
        // unset.
        if (Logger.application == null) {
            Logger.application = application;
        }
    }

}
