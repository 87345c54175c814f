/*
 * Builds a JSON session object holding two random ids fixed at construction, plus
 * device_intelligence values drawn from Random on each buildPayload call.
 */
package com.calveria.android.common;

import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class SessionPayload extends BaseInfo {

    private final String sessionId;
    private final String shieldId;

    public SessionPayload() {
        // Stripping non-alphanumerics removes the UUID's four hyphens, leaving a 32-character hex
        // id.
        sessionId = UUID.randomUUID().toString().replaceAll("[^a-zA-Z0-9]", "");
        shieldId = UUID.randomUUID().toString().replaceAll("[^a-zA-Z0-9]", "");

    }

    public JSONObject buildPayload() {

        JSONObject json = new JSONObject();
        try {
            json.put("version", "1.1.0");
            // Unix time in whole seconds as a string, e.g. 1700000000123 ms becomes "1700000000".
            json.put("timestamp", String.valueOf( System.currentTimeMillis() / 1000L));
            json.put("session_id", sessionId);
            json.put("platform", "Android");
            JSONObject deviceIntel = new JSONObject();
            deviceIntel.put("shield_id", shieldId);
            // nextInt(120) yields 0 to 119 inclusive; each boolean below comes from its own new
            // Random.
            deviceIntel.put("device_score", new Random().nextInt(120));
            deviceIntel.put("running_clone_apps", new Random().nextBoolean());
            deviceIntel.put("running_gps_spoofers", new Random().nextBoolean());
            deviceIntel.put("running_vpn_spoofers", new Random().nextBoolean());
            deviceIntel.put("is_jailbroken", new Random().nextBoolean());
            deviceIntel.put("is_emulated", new Random().nextBoolean());
            deviceIntel.put("app_tampering", new Random().nextBoolean());
            deviceIntel.put("suspicious_factory_reset", new Random().nextBoolean());
            json.put("device_intelligence", deviceIntel);
        } catch (Exception ignore) {

        }

        // If any put throws, the exception is dropped and the object is returned with the fields
        // added so far.
        return json;
    }
}
