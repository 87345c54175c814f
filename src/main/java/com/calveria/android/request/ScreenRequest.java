package com.calveria.android.request;

import com.calveria.android.common.LevelLogger;
import com.calveria.android.internal.PayloadEncryptor;

/**
 * Sends a screen's custom attributes (sendCustomAttributes).
 */
public final class ScreenRequest extends SignedRequest {
    public ScreenRequest(String siteId, String secret, LevelLogger logger, PayloadEncryptor cipher, String environment) {
        super(siteId, secret, logger, cipher, environment);
    }

    @Override
    public String getPath() {
        return "/shield-fp/v1/mobile/screen";
    }
}
