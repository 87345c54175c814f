package com.calveria.android;

import android.app.Activity;

import java.util.Map;

/**
 * An add-on the app registers with ShieldController.registerModule. It is started unless the
 * settings list it as disabled, and reports its values through the callback.
 */
public interface ShieldModule {
    String getName();

    /**
     * The address the module's values are sent to.
     */
    String getBaseUrl();

    void start(Activity activity, Callback callback);

    interface Callback {
        void onData(Map<String, Object> values);
    }
}
