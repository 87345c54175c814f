package com.calveria.android.request;

import com.calveria.android.common.LevelLogger;
import com.calveria.android.internal.PayloadEncryptor;

/**
 * Sends the device attributes (sendDeviceAttributes).
 */
public final class DeviceAttrRequest extends SignedRequest {
    public DeviceAttrRequest(String siteId, String secret, LevelLogger logger, PayloadEncryptor cipher, String environment) {
        super(siteId, secret, logger, cipher, environment);
    }

    @Override
    public String getPath() {
        return "/shield-fp/v1/mobile/device-attributes";
    }
}
