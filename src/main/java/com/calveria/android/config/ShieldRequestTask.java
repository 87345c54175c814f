/*
 * Settings task that sends one screen event through owner.sendScreen, or reports a failed settings
 * fetch to its callback when one is set.
 */
package com.calveria.android.config;

import com.calveria.android.ShieldCallback;
import com.calveria.android.ShieldException;
import com.calveria.android.common.CollectorTask;

import java.util.HashMap;

class ShieldRequestTask extends CollectorTask {
    /**
     * owner must be set before call runs, or it throws; params and callback may stay null.
     */
    ShieldImpl owner;
    ShieldCallback callback;
    HashMap params;
    String eventName;

    @Override
    public Void call() {
        if (errorMessage != null && errorMessage.length() > 0) {
            if (callback != null) {
                callback.onFailure(ShieldException.fromThrowable(new Throwable(errorMessage)));
            }
            return null;
        }
        return owner.sendScreen(url, version, encryptPayload, settingsVersion, eventName, params, callback);
    }
}
