package com.calveria.android.request;

import com.calveria.android.common.LevelLogger;
import com.calveria.android.internal.NativeUtils;
import com.calveria.android.internal.PayloadEncryptor;

import java.util.HashMap;

/**
 * Sends what a started module reports. It goes to the module's base URL when one is set, else to
 * the endpoint from discovery.
 */
public final class CustomAttrRequest extends SignedRequest {
    private final String sessionId;
    private String moduleUrl = "";

    public CustomAttrRequest(String siteId, String secret, String sessionId, LevelLogger logger,
                             PayloadEncryptor cipher, NativeUtils nativeUtils, String environment) {
        super(siteId, secret, logger, cipher, environment);
        this.sessionId = sessionId;
    }

    public void setModuleUrl(String moduleUrl) {
        this.moduleUrl = moduleUrl;
    }

    @Override
    public String getUrl() {
        return moduleUrl.isEmpty() ? super.getUrl() : moduleUrl;
    }

    /** Replaces the extra headers; the session id and the signature stay. */
    public void setHeaders(HashMap<String, String> extra) {
        headers.clear();
        headers.putAll(extra);
    }

    @Override
    public HashMap<String, String> getHeaders() {
        headers.put("SESSION_ID", sessionId);
        return super.getHeaders();
    }

    @Override
    public String getPath() {
        return "/shield-fp/v1/mobile/custom-attributes";
    }
}
