/*
 * Builds a signed POST request that sends collected device parameters to the server's mobile
 * device endpoint, and reads the reply into a config object and a result or an error. A caller
 * sets the params and, optionally, the encryption mode before the request body is built. getBody
 * turns the params into JSON, adds a device identifier where one is missing, and then either
 * encrypts the payload or signs it through extra headers. getHeaders and addHeaders both write
 * into one shared headers map, so headers added while building the body stay alongside the
 * timestamp and signature headers. onResponse and onError store their outcome in the public fields
 * for the caller to read afterwards.
 */
package com.calveria.android.request;

import com.google.gson.JsonElement;
import com.calveria.android.Shield;
import com.calveria.android.ShieldException;
import com.calveria.android.common.CommonUtils;
import com.calveria.android.common.LevelLogger;
import com.calveria.android.common.Logger;
import com.calveria.android.common.MethodAvailability;
import com.calveria.android.common.ShieldConfig;
import com.calveria.android.internal.JsonFlattener;
import com.calveria.android.internal.NativeUtils;
import com.calveria.android.internal.PayloadEncryptor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceFingerprintRequest extends BaseRequest {
    /**
     * Reused for every call to getBody: it is cleared and refilled each time, so callers always
     * get this same map instance back.
     */
    private final HashMap<String, Object> bodyParams = new HashMap<>();
    public ShieldConfig config;
    public JSONObject resultJson = new JSONObject();
    public ShieldException error;
    private final String siteId;
    private final String secret;
    private final LevelLogger logger;
    private final PayloadEncryptor cipher;
    /**
     * The constructor seeds this map with gzip and the session id, and later puts overwrite
     * entries that have the same key.
     */
    private final HashMap<String, String> headers = new HashMap<>();
    private final NativeUtils nativeUtils;
    private final String environment;
    private Map<String, Object> params;
    private boolean encryptPayload = true;

    public DeviceFingerprintRequest(String siteId,
                                    String secret,
                                    String sessionId,
                                    LevelLogger logger,
                                    PayloadEncryptor cipher,
                                    NativeUtils nativeUtils,
                                    String environment) {
        this.siteId = siteId;
        this.secret = secret;
        this.logger = logger;
        this.cipher = cipher;
        this.nativeUtils = nativeUtils;
        this.environment = environment;
        this.headers.put("Accept-Encoding", "gzip");
        this.headers.put("SESSION_ID", sessionId);
    }

    @Override
    public void onError(ShieldException error) {
        // HTTP failures also log their details; other kinds log only the message.
        if (error.kind == ShieldException.Kind.HTTP) {
            logger.infoError(error, "%s - %s", error.message, error.details);
        } else {
            logger.infoError(error, error.message);
        }
        this.error = error;
    }

    @Override
    public void onResponse(String body) {
        try {
            LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> getting response: " + body);
            // Clears any earlier error, so a successful parse leaves error null.
            this.error = null;
            JSONObject json = new JSONObject(body);
            // The value is discarded: if status is missing or not a boolean, this throws, and the
            // catch below records the exception as the error.
            json.getBoolean("status");
            String code = json.optString("code", "");
            if (config == null)
                config = new ShieldConfig();

            // Each opt call falls back to the current value, so keys missing from the response
            // keep the earlier settings.
            config.verboseLogging = json.optBoolean("auto_block", config.verboseLogging);
            config.sandboxMode = json.optBoolean("auto_captcha", config.sandboxMode);
            config.collectEnabled = json.optBoolean("callback", config.collectEnabled);
            config.sdkVersionCode = json.optLong("feature_version", config.sdkVersionCode);
            config.fraudDetection = json.optBoolean("mismatch-fp-setting-version", config.fraudDetection);

            // "001" marks a successful response
            if (code.equals("001")) {
                // optJSONObject gives null when result is absent or not an object, so resultJson
                // can become null here.
                this.resultJson = json.optJSONObject("result");
            } else {
                // A reply with no message becomes an error with an empty message.
                this.error = ShieldException.fromThrowable(new Throwable(json.optString("message")));
            }
        } catch (JSONException e) {
            this.error = ShieldException.fromThrowable(e);
            Logger.getDefault().error(e);
        }
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HashMap<String, String> getHeaders() {
        // Whole seconds; for example, 1234567 ms becomes 1234.
        long timestamp = System.currentTimeMillis() / 1000;
        this.headers.put("Timestamp", String.valueOf(timestamp));
        this.headers.put("Site-Id", this.siteId);
        // Recomputed on every call, so the signature always matches the Timestamp header just
        // written.
        String signature = Signer.sign(timestamp, this.siteId, this.secret);
        this.headers.put("Shield-Signature", signature);
        return this.headers;
    }

    @Override
    public Map<String, Object> getBody() {
        String data = "";
        try {
            JSONObject json = new JSONObject();
            // True only for "Dev" in any letter case; a null environment gives false. A params
            // entry with the same key overwrites this flag.
            json.put("test", this.environment != null && this.environment.equalsIgnoreCase("Dev"));

            for (Map.Entry<String, Object> entry : this.params.entrySet()) {
                // Non-null values are sent as their toString text, and null values as JSON null.
                if (entry.getValue() != null) {
                    json.put(entry.getKey(), entry.getValue().toString());
                } else {
                    json.put(entry.getKey(), JSONObject.NULL);
                }
            }

            // Add a device identifier when none was supplied in the params
            try {
                // Runs only when the native library is loaded and the keyed entry is absent or
                // empty. Any exception in this block is swallowed, so the body is still built
                // without the identifier.
                if (nativeUtils.isLoaded() && (!json.has(nativeUtils.getKeyValue("c")) || json.getString(nativeUtils.getKeyValue("c")).length() == 0)) {
                    // The UUID fallback drops its hyphens, which leaves 32 hex characters.
                    String deviceId = MethodAvailability.isAvailable() ? CommonUtils.generateDeviceId(nativeUtils, this.cipher) : UUID.randomUUID().toString().replaceAll("[^a-zA-Z0-9]", "");
                    JSONObject identifier = new JSONObject();
                    identifier.put(nativeUtils.getKeyValue("ef"), deviceId);
                    // The identifier is stored as a serialized JSON string, not as a nested
                    // object.
                    json.put(nativeUtils.getKeyValue("c"), identifier.toString());
                }
            } catch (Exception ignored) {
            }

            String payload = json.toString();
            if (this.encryptPayload) {
                data = this.cipher.encrypt(payload);
            } else {
                // Plain payload: sign it through extra headers instead
                JsonElement flat = JsonFlattener.flatten(json, true);
                long timestamp = System.currentTimeMillis() / 1000;
                String signature = Signer.sign(timestamp, flat.toString(), this.secret);
                String payloadHash = Signer.hashPayload(flat.toString(), this.secret);
                HashMap<String, String> signatureHeaders = new HashMap<>();
                signatureHeaders.put("timestamp-v2", String.valueOf(timestamp));
                signatureHeaders.put("x-ph", payloadHash);
                signatureHeaders.put("x-ph-v2", signature);
                // These headers go into the shared map, so they are sent with this request's
                // headers.
                addHeaders(signatureHeaders);
                data = payload;
            }
        } catch (Exception e) {
            // On failure, data keeps its empty-string value and is still sent.
            logger.infoError(e, "error serializing data");
        }
        this.bodyParams.clear();
        // The server receives one field, data, holding either the ciphertext or the plain JSON.
        this.bodyParams.put("data", data);
        LevelLogger.getInstance(Shield.logLevel).info("SHIELD FP PROCESS -> payload processed and sent to server");
        return this.bodyParams;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.TEXT;
    }

    @Override
    public String getSiteId() {
        return this.siteId;
    }

    @Override
    public String getPath() {
        return "/device/v2/mobile";
    }

    public void addHeaders(HashMap<String, String> extra) {
        this.headers.putAll(extra);
    }

    /**
     * Must be called before getBody, because getBody iterates over this map.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Defaults to true; false switches getBody to the signed plain-text path.
     */
    public void setEncryptPayload(boolean encryptPayload) {
        this.encryptPayload = encryptPayload;
    }
}
