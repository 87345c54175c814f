package com.calveria.android.config;

import com.calveria.android.ShieldModule;

import java.util.Map;

/**
 * Hands what a module reports on to the host that started it.
 */
public final class ModuleCallbackAdapter implements ShieldModule.Callback {

    public final ShieldImpl.ModuleHost host;

    public ModuleCallbackAdapter(ShieldImpl.ModuleHost host) {
        this.host = host;
    }

    @Override
    public void onData(Map<String, Object> values) {
        host.send(values);
    }
}
