/*
 * Sends one JSON request over HTTPS and parses the reply as a JSONObject. A non-null body makes it
 * a POST; otherwise the connection's default method is used. Non-2xx statuses and oversized
 * replies raise IllegalArgumentException, which passes through unchanged, while any IOException,
 * including a timeout, becomes IllegalStateException; the connection is disconnected on every
 * path.
 */
package io.github.rallavan.xhsmodule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Minimal JSON-over-HTTPS client. */
final class PluginJsonService {
    private PluginJsonService() {
    }

    /**
     * The uri must be https, because the connection is cast to HttpsURLConnection before the try;
     * maxBytes caps the raw reply size.
     */
    static JSONObject request(
            URI uri, String headerName, String headerValue, JSONObject json, int readTimeoutMs,
            int maxBytes) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        try {
            // Redirects are not followed, so a 3xx response falls into the non-2xx rejection
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestProperty(headerName, headerValue);
            connection.setRequestProperty("Accept", "application/json");
            if (json != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                var body = json.toString().getBytes(StandardCharsets.UTF_8);
                // Declaring the exact length lets the body stream with a Content-Length header.
                connection.setFixedLengthStreamingMode(body.length);
                try (var out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalArgumentException("服务返回 HTTP " + status);
            }
            try (var in = connection.getInputStream()) {
                var buffer = new byte[8192];
                var output = new ByteArrayOutputStream();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before writing, so the buffer never exceeds maxBytes: with maxBytes
                    // 65536 and 60000 bytes held, an 8192-byte read gives 68192 and throws.
                    if (output.size() + n > maxBytes) {
                        throw new IllegalArgumentException("服务返回内容过大");
                    }
                    output.write(buffer, 0, n);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("无法连接服务或请求超时");
        } finally {
            connection.disconnect();
        }
    }
}
