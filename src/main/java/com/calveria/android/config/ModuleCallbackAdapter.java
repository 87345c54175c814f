package com.calveria.android.config;

import com.calveria.android.ShieldModule;

/**
 * Only stores the host. No callback method is overridden here.
 */
public final class ModuleCallbackAdapter implements ShieldModule.Callback {

    public final ShieldImpl.ModuleHost host;

    public ModuleCallbackAdapter(ShieldImpl.ModuleHost host) {
        this.host = host;
    }
}
