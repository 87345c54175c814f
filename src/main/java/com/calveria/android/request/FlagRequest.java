package com.calveria.android.request;

import com.calveria.android.Shield;
import com.calveria.android.common.LevelLogger;

/**
 * Turns the session's flag on or off (updateFlag).
 */
public final class FlagRequest extends SignedRequest {
    public FlagRequest(String siteId, String secret, String sessionId) {
        super(siteId, secret, LevelLogger.getInstance(Shield.logLevel), null, null);
        params.put("session_id", sessionId);
    }

    public void setEnabled(boolean enabled) {
        params.put("enabled", enabled);
    }

    @Override
    public String getPath() {
        return "/shield-fp/v1/mobile/flag";
    }
}
