package com.calveria.android.request;

import com.calveria.android.Shield;
import com.calveria.android.common.LevelLogger;

/**
 * Sends the session's token (sendToken); result is the backend's status.
 */
public final class TokenRequest extends SignedRequest {
    public TokenRequest(String siteId, String secret, String sessionId) {
        super(siteId, secret, LevelLogger.getInstance(Shield.logLevel), null, null);
        params.put("session_id", sessionId);
    }

    @Override
    public String getPath() {
        return "/shield-fp/v1/mobile/token";
    }
}
