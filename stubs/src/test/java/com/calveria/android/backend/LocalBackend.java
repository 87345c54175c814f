/*
 * Stand-in for the SDK's backend, which can't be reached here: a small HTTP server on a loopback
 * port that serves every path the requests use. It checks the Site-Id, Timestamp and
 * Shield-Signature headers against the site's secret (HMAC-SHA256 of "timestamp:siteId", hex),
 * refuses a bad signature with 401, answers from what it received, and keeps every request.
 *
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.calveria.android.backend.LocalBackend -Dexec.args="SITE SECRET 8080"
 */
package com.calveria.android.backend;

import com.calveria.android.common.CommonUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class LocalBackend {

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> query;
        public final String body;
        public final int status;

        Received(String method, String path, Map<String, String> query, String body, int status) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.status = status;
        }

        /** The payload: the JSON body, or the "data" form field read as JSON; null when unreadable. */
        public JSONObject payload() {
            return LocalBackend.payload(body);
        }
    }

    static JSONObject payload(String body) {
        try {
            return body.startsWith("{") ? new JSONObject(body) : new JSONObject(form(body).get("data"));
        } catch (Exception e) {
            return null;
        }
    }

    private final String siteId;
    private final String secret;
    /** The fp-data-configs "settings": ENCRYPTED_PAYLOAD, FP_ANALYTICS, FP_DISABLE_AUTO, ..._MODULE. */
    public final Map<String, Integer> settings = new HashMap<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private int settingsVersion = 1;

    public LocalBackend(String siteId, String secret, int port) throws IOException {
        this.siteId = siteId;
        this.secret = secret;
        settings.put("ENCRYPTED_PAYLOAD", 0);
        settings.put("FP_ANALYTICS", 1);
        settings.put("FP_DISABLE_AUTO", 0);
        settings.put("FP_SETTING_CACHE", 300);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received on a path. */
    public List<Received> on(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) list.add(r);
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (!signed(exchange)) {
                status = 401;
                answer.put("status", false).put("code", "401").put("message", "bad signature");
            } else if (path.equals("/shield-fp/v1/mobile/endpoint")) {
                answer.put("endpoint", url()).put("version", settingsVersion);
            } else if (path.equals("/shield-fp/v1/mobile/fp-data-configs")) {
                answer.put("enabled", true).put("version", String.valueOf(settingsVersion))
                        .put("settings", new JSONObject(settings));
            } else if (path.startsWith("/shield-fp/v1/") || path.equals("/device/v2/mobile")) {
                JSONObject payload = payload(body);
                if (payload == null) {
                    answer.put("status", false).put("code", "002").put("message", "payload can't be read");
                } else {
                    answer.put("status", true).put("code", "001");
                    if (path.equals("/device/v2/mobile")) {
                        answer.put("result", new JSONObject()
                                .put("screen_name", payload.optString("SCREEN_NAME"))
                                .put("session_id", exchange.getRequestHeaders().getFirst("SESSION_ID"))
                                .put("values_received", payload.length()));
                    }
                }
            } else {
                status = 404;
                answer.put("status", false).put("code", "404").put("message", "no such path");
            }
        } catch (Exception e) {
            status = 500;
        }
        Received r = new Received(exchange.getRequestMethod(), path, form(rawQuery), body, status);
        exchange.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
        received.add(r);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean signed(HttpExchange exchange) throws Exception {
        String site = exchange.getRequestHeaders().getFirst("Site-Id");
        String timestamp = exchange.getRequestHeaders().getFirst("Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("Shield-Signature");
        if (!siteId.equals(site) || timestamp == null || signature == null) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return CommonUtils.toHex(mac.doFinal((timestamp + ":" + site).getBytes(StandardCharsets.UTF_8))).equals(signature);
    }

    static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static void main(String[] args) throws Exception {
        LocalBackend backend = new LocalBackend(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        System.out.println("Backend stand-in for site " + args[0] + " at " + backend.url());
    }
}
