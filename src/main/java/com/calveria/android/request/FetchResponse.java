package com.calveria.android.request;

import com.calveria.android.ShieldException;
import com.calveria.android.common.LevelLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Endpoint discovery: asks the base URL of ShieldOptions for the endpoint and version the other
 * requests use. json holds the answer, error the failure.
 */
public final class FetchResponse extends SignedRequest {
    public JSONObject json = new JSONObject();

    public FetchResponse(String siteId, String secret, String environment, boolean fallback, LevelLogger logger) {
        super(siteId, secret, logger, null, environment);
        params.put("environment", String.valueOf(environment));
        params.put("fallback", fallback);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return "/shield-fp/v1/mobile/endpoint";
    }

    @Override
    public void onResponse(String s) {
        try {
            json = new JSONObject(s);
            error = null;
        } catch (JSONException e) {
            error = ShieldException.fromThrowable(e);
        }
    }
}
