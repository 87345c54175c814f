package com.calveria.android.request;

import com.calveria.android.ShieldException;
import com.calveria.android.data.ShieldOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Sends requests over HTTP on its executor. A body reaches the request's onResponse; an HTTP
 * status of 400 or more reaches onError as a ShieldException of kind HTTP, and an unreachable
 * address, after the backup address, as one of kind NETWORK.
 */
public class ConfigFetcher {

    public enum FetchState {
        STARTED,
        FINISHED
    }

    public interface Listener {
        void onStateChanged(FetchState state);
    }

    /**
     * The HTTP status of the last answer, or "error" when the last request got none.
     */
    public static volatile String configStatus = "";

    private final ExecutorService executor;
    private final ShieldOptions options;

    private ConfigFetcher(ExecutorService executor, ShieldOptions options) {
        this.executor = executor;
        this.options = options;
    }

    public static ConfigFetcher create(ExecutorService executor, ShieldOptions options) {
        return new ConfigFetcher(executor, options);
    }

    public void execute(BaseRequest request) {
        execute(request, null);
    }

    public void execute(BaseRequest request, Listener listener) {
        executor.execute(() -> run(request, listener));
    }

    public void observe(BaseRequest request, Listener listener) {
        execute(request, listener);
    }

    private void run(BaseRequest request, Listener listener) {
        notify(listener, FetchState.STARTED);
        try {
            String answer;
            try {
                answer = send(request, request.getUrl());
            } catch (IOException | IllegalArgumentException first) {
                String backup = request.getBackupUrl();
                if (backup == null || backup.isEmpty()) {
                    throw first;
                }
                answer = send(request, backup);
            }
            request.onResponse(answer);
        } catch (Exception e) {
            if (!(e instanceof ShieldException)) {
                configStatus = "error";
            }
            request.onError(ShieldException.fromThrowable(e));
        }
        notify(listener, FetchState.FINISHED);
    }

    private void notify(Listener listener, FetchState state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    private String send(BaseRequest request, String host) throws IOException, ShieldException {
        String base = host == null || host.isEmpty() ? options.getBaseUrl() : host;
        // The body is built before the headers are read, since building it may add headers.
        Map<String, Object> body = request.getBody();
        String address = base.replaceAll("/+$", "") + request.getPath();
        boolean post = request.getMethod() == HttpMethod.POST;
        if (!post && body != null && !body.isEmpty()) {
            address += "?" + form(body);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod(request.getMethod().name());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if (header.getValue() != null) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (post) {
            boolean json = request.getBodyType() != BodyType.TEXT;
            Map<String, Object> fields = body != null ? body : new HashMap<>();
            byte[] bytes = (json ? new JSONObject(fields).toString() : form(fields)).getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        int status = connection.getResponseCode();
        configStatus = String.valueOf(status);
        String text = read(connection, status < 400 ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        if (status >= 400) {
            throw new ShieldException(ShieldException.Kind.HTTP, status, connection.getResponseMessage(), text, null);
        }
        return text;
    }

    private static String form(Map<String, Object> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String read(HttpURLConnection connection, InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
