package com.calveria.android.request;

import com.google.gson.JsonElement;
import com.calveria.android.ShieldException;
import com.calveria.android.common.LevelLogger;
import com.calveria.android.internal.JsonFlattener;
import com.calveria.android.internal.PayloadEncryptor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the POST requests ShieldImpl sends: signed like their siblings (Timestamp, Site-Id,
 * Shield-Signature), answered with {status, code, message}, code "001" meaning success. With a
 * cipher the params go as one "data" field, encrypted, or plain and signed in x-ph headers;
 * without one they go as a JSON body.
 */
abstract class SignedRequest extends BaseRequest {
    private final String siteId;
    private final String secret;
    private final LevelLogger logger;
    private final PayloadEncryptor cipher;
    private final String environment;
    protected final HashMap<String, String> headers = new HashMap<>();
    protected Map<String, Object> params = new HashMap<>();
    private boolean encryptPayload = true;
    public ShieldException error;
    public Boolean result;

    SignedRequest(String siteId, String secret, LevelLogger logger, PayloadEncryptor cipher, String environment) {
        this.siteId = siteId;
        this.secret = secret;
        this.logger = logger;
        this.cipher = cipher;
        this.environment = environment;
    }

    @Override
    public String getSiteId() {
        return siteId;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    public void addHeaders(HashMap<String, String> extra) {
        headers.putAll(extra);
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setEncryptPayload(boolean encryptPayload) {
        this.encryptPayload = encryptPayload;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public BodyType getBodyType() {
        return cipher != null ? BodyType.TEXT : BodyType.JSON;
    }

    @Override
    public Map<String, Object> getBody() {
        if (cipher == null) {
            return params;
        }
        String data = "";
        try {
            JSONObject json = new JSONObject();
            json.put("test", environment != null && environment.equalsIgnoreCase("Dev"));
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : JSONObject.NULL);
            }
            if (encryptPayload) {
                data = cipher.encrypt(json.toString());
            } else {
                JsonElement flat = JsonFlattener.flatten(json, true);
                long timestamp = System.currentTimeMillis() / 1000;
                headers.put("timestamp-v2", String.valueOf(timestamp));
                headers.put("x-ph", Signer.hashPayload(flat.toString(), secret));
                headers.put("x-ph-v2", Signer.sign(timestamp, flat.toString(), secret));
                data = json.toString();
            }
        } catch (Exception e) {
            logger.infoError(e, "error serializing data");
        }
        HashMap<String, Object> body = new HashMap<>();
        body.put("data", data);
        return body;
    }

    @Override
    public HashMap<String, String> getHeaders() {
        long timestamp = System.currentTimeMillis() / 1000;
        headers.put("Timestamp", String.valueOf(timestamp));
        headers.put("Site-Id", siteId);
        headers.put("Shield-Signature", Signer.sign(timestamp, siteId, secret));
        return headers;
    }

    @Override
    public void onError(ShieldException err) {
        logger.infoError(err, "%s - %s", err.message, err.details);
        this.error = err;
        this.result = null;
    }

    @Override
    public void onResponse(String s) {
        try {
            this.error = null;
            JSONObject json = new JSONObject(s);
            this.result = json.getBoolean("status");
            if (!json.optString("code").equals("001")) {
                this.error = ShieldException.fromThrowable(new Throwable(json.optString("message")));
            }
        } catch (JSONException e) {
            this.error = ShieldException.fromThrowable(e);
        }
    }
}
