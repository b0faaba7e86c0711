/*
 * Keeps chat-model profiles in SharedPreferences and sends OpenAI-style chat completion requests
 * to them over HTTPS. profiles, active, select and save read and rewrite the "profiles" JSON
 * array, the built-in profile's key and the "active" id. The static request methods build a
 * system-plus-user message body, and request turns thinking off with a host-specific field before
 * send posts the body and pulls out the first choice's text. When a server answers 400 or 422
 * naming that field, request retries once without it and caches the route, so later calls skip the
 * field. describeFailure turns the resulting exceptions into user-facing messages.
 */
package io.github.rallavan.xhsmodule;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AiModels {
    /**
     * The built-in profile; its key is always empty here, and profiles() pairs it with the key
     * stored under "deepseek_key".
     */
    static final Profile DEEPSEEK = new Profile("deepseek", "DeepSeek",
        "https://api.deepseek.com", "deepseek-flash", "");
    // Routes whose server rejected the thinking option; requests to them are sent without it.
    private static final LruCache<ModelRoute, Boolean> UNSUPPORTED_THINKING =
        new LruCache<>(32);
    /**
     * Rejection wording, in English or Chinese, that must appear alongside the option's name
     * before an error body counts as rejecting it.
     */
    private static final Pattern REJECTED_OPTION =
        Pattern.compile("unsupported|not support|not allowed|not permitted"
            + "|not a valid|invalid|unknown|unrecognized|unexpected"
            + "|extra_forbidden|extra (?:fields|inputs)|must be|expected"
            + "|allowed values|不支持|不允许|无效|未知|必须");

    /**
     * Each constant is one way of switching reasoning off: the body field name, plus a pattern
     * that spots that name in an error message.
     */
    private enum ThinkingOption {
        THINKING("thinking", Pattern.compile("\\bthinking\\b")),
        ENABLE_THINKING("enable_thinking", Pattern.compile("\\benable_thinking\\b")),
        REASONING_EFFORT("reasoning_effort", Pattern.compile("\\breasoning[_. ]effort\\b"));

        private final String field;
        private final Pattern mention;

        ThinkingOption(String field, Pattern mention) {
            this.field = field;
            this.mention = mention;
        }

        /**
         * Listed hosts take THINKING or ENABLE_THINKING by exact lower-cased match, with one
         * domain-suffix match; every other host falls back to REASONING_EFFORT.
         */
        static ThinkingOption forHost(String host) {
            String value = host.toLowerCase(Locale.ROOT);
            if ("api.deepseek.com".equals(value)
                || "api.z.ai".equals(value)
                || "open.bigmodel.cn".equals(value)) return THINKING;
            if ("api.siliconflow.cn".equals(value)
                || "api.siliconflow.com".equals(value)
                || value.endsWith(".maas.aliyuncs.com")
                || "dashscope.aliyuncs.com".equals(value)
                || "dashscope-intl.aliyuncs.com".equals(value)
                || "dashscope-us.aliyuncs.com".equals(value)) return ENABLE_THINKING;
            return REASONING_EFFORT;
        }

        /**
         * Each variant writes the value its field uses to disable thinking: a type object set to
         * "disabled", false, or "none".
         */
        void apply(JSONObject body) throws JSONException {
            switch (this) {
                case THINKING -> body.put(field, new JSONObject().put("type", "disabled"));
                case ENABLE_THINKING -> body.put(field, false);
                case REASONING_EFFORT -> body.put(field, "none");
            }
        }

        /**
         * True when a JSON error body names this field in error.param, or failing that, when the
         * lower-cased text both mentions the field and contains a rejection phrase; e.g. "Unknown
         * parameter: enable_thinking" matches both patterns. Non-JSON bodies skip the first test.
         */
        boolean rejectedBy(String detail) {
            try {
                JSONObject error = new JSONObject(detail).optJSONObject("error");
                if (error != null && field.equals(error.optString("param"))) return true;
            } catch (JSONException ignored) {
            }
            String text = detail.toLowerCase(Locale.ROOT);
            return mention.matcher(text).find() && REJECTED_OPTION.matcher(text).find();
        }
    }

    private final SharedPreferences preferences;

    AiModels(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Builds the list with the built-in profile first, then custom ones in stored order; a stored
     * entry missing any of its five fields makes getString throw JSONException.
     */
    List<Profile> profiles() throws JSONException {
        ArrayList<Profile> profiles = new ArrayList<>();
        profiles.add(new Profile(DEEPSEEK.id(), DEEPSEEK.name(), DEEPSEEK.endpoint(),
            DEEPSEEK.model(), preferences.getString("deepseek_key", "")));
        JSONArray custom = new JSONArray(preferences.getString("profiles", "[]"));
        for (int i = 0; i < custom.length(); i++) {
            var item = custom.getJSONObject(i);
            profiles.add(new Profile(item.getString("id"), item.getString("name"),
                item.getString("endpoint"), item.getString("model"), item.getString("key")));
        }
        return profiles;
    }

    /**
     * Returns the profile whose id equals the stored "active" id; an unknown id yields the
     * DEEPSEEK constant itself, whose key is empty.
     */
    Profile active() throws JSONException {
        String active = preferences.getString("active", DEEPSEEK.id());
        return profiles().stream().filter(item -> item.id().equals(active))
            .findFirst().orElse(DEEPSEEK);
    }

    void select(Profile profile) {
        preferences.edit().putString("active", profile.id()).apply();
    }

    /**
     * Validates, then writes the profile and makes it active through a single editor apply.
     */
    void save(Profile profile) throws JSONException {
        if (profile.name().isEmpty() || profile.model().isEmpty()) {
            throw new IllegalArgumentException("请填写名称和模型 ID");
        }
        // Called only to validate the endpoint; it throws IllegalArgumentException with a
        // user-facing message.
        requestUri(profile.endpoint());
        List<Profile> stored = profiles();
        // Names must be unique ignoring case, except against the profile's own stored entry, so
        // re-saving under the same id with its old name passes.
        if (stored.stream().anyMatch(item -> !item.id().equals(profile.id())
            && item.name().equalsIgnoreCase(profile.name()))) {
            throw new IllegalArgumentException("模型名称已存在");
        }
        var editor = preferences.edit().putString("active", profile.id());
        // The built-in profile persists only its key; its name, endpoint and model always come
        // from DEEPSEEK.
        if (DEEPSEEK.id().equals(profile.id())) {
            editor.putString("deepseek_key", profile.key()).apply();
            return;
        }
        // Rebuilds the custom list without the built-in entry and without any old copy of this id,
        // then appends the profile, so an edited profile moves to the end.
        JSONArray array = new JSONArray();
        for (Profile item : stored) {
            if (!item.id().equals(DEEPSEEK.id()) && !item.id().equals(profile.id())) array.put(encode(item));
        }
        array.put(encode(profile));
        editor.putString("profiles", array.toString()).apply();
    }

    private static JSONObject encode(Profile profile) throws JSONException {
        return new JSONObject().put("id", profile.id()).put("name", profile.name())
            .put("endpoint", profile.endpoint()).put("model", profile.model())
            .put("key", profile.key());
    }

    private static URI requestUri(String endpoint) {
        try {
            URI uri = URI.create(endpoint);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
                throw new IllegalArgumentException();
            }
            String value = endpoint.replaceAll("/+$", "");
            return URI.create(value.endsWith("/chat/completions")
                ? value : value + "/chat/completions");
        } catch (IllegalArgumentException ignored) {
            throw new IllegalArgumentException("请填写 HTTPS 模型地址，例如 https://example.com/v1");
        }
    }

    static String request(Profile profile, String system, String user)
        throws IOException, JSONException {
        return request(profile, system, user, 1024);
    }

    /**
     * Sends text plus images as a content array. Images are inlined through
     * NoteCommentImage.inlineJpeg only when both the endpoint (ignoring trailing slashes) and the
     * model equal the built-in profile's, and all images share one 24-second deadline.
     */
    static String requestWithImages(Profile profile, String system, String user,
            List<String> imageUrls) throws IOException, JSONException {
        if (profile.key().isEmpty()) throw new IllegalArgumentException("请先填写 API Key");
        JSONArray content = new JSONArray().put(new JSONObject()
            .put("type", "text").put("text", user));
        String endpoint = profile.endpoint().replaceAll("/+$", "");
        boolean deepseek = endpoint.equals(DEEPSEEK.endpoint())
            && profile.model().equals(DEEPSEEK.model());
        long deadline = SystemClock.elapsedRealtime() + 24_000;
        for (String url : imageUrls) {
            String image = deepseek ? NoteCommentImage.inlineJpeg(url, deadline) : url;
            content.put(new JSONObject().put("type", "image_url")
                .put("image_url", new JSONObject().put("url", image)));
        }
        return request(profile, system, content, 1024);
    }

    /**
     * Order matters: the specific network exceptions must be tested before the generic IOException
     * branch. IOException messages starting with "模型" are the ones send throws itself, so they are
     * shown as they are.
     */
    static String describeFailure(Exception error) {
        if (error instanceof IllegalArgumentException) return error.getMessage();
        if (error instanceof SocketTimeoutException) {
            return "模型服务请求超时，请检查手机网络后重试";
        }
        if (error instanceof UnknownHostException) {
            return "手机无法解析模型服务域名，请检查网络或模型地址";
        }
        if (error instanceof SSLException) {
            return "无法和模型服务建立 HTTPS 安全连接，请检查手机时间和网络";
        }
        if (error instanceof ConnectException) {
            return "手机无法连接模型服务，请检查网络或模型地址";
        }
        if (error instanceof JSONException) {
            return "模型服务返回的数据不是可识别的聊天响应";
        }
        if (error instanceof IOException && error.getMessage() != null
            && error.getMessage().startsWith("模型")) return error.getMessage();
        return "模型请求失败，请检查地址、API Key 和手机网络";
    }

    /**
     * A minimal request with a 32-token cap; success means the server returned non-blank text.
     */
    static void test(Profile profile) throws IOException, JSONException {
        request(profile, "你正在处理模型连通性测试。", "请回复 OK。", 32);
    }

    /**
     * user is either a String or a content JSONArray; the array form marks an image request so
     * that error messages use image wording.
     */
    private static String request(Profile profile, String system, Object user,
            int maxTokens) throws IOException, JSONException {
        if (profile.key().isEmpty()) throw new IllegalArgumentException("请先填写 API Key");
        JSONArray messages = new JSONArray()
            .put(new JSONObject().put("role", "system").put("content", system))
            .put(new JSONObject().put("role", "user").put("content", user));
        JSONObject body = new JSONObject().put("model", profile.model())
            .put("messages", messages).put("stream", false).put("max_tokens", maxTokens);
        ModelRoute route = new ModelRoute(requestUri(profile.endpoint()), profile.model());
        // Routes cached as rejecting the option get no thinking field at all; a route is
        // identified by the final request URI plus the model.
        ThinkingOption thinking = UNSUPPORTED_THINKING.get(route) == null
            ? ThinkingOption.forHost(route.uri().getHost()) : null;
        if (thinking != null) thinking.apply(body);
        // ThinkingOptionRejected is thrown only when thinking was non-null, so the catch can read
        // thinking.field.
        try {
            return send(profile, route.uri(), body, user instanceof JSONArray, thinking);
        } catch (ThinkingOptionRejected ignored) {
            // Retry once without the thinking option and remember the route.
            body.remove(thinking.field);
            String result = send(profile, route.uri(), body, user instanceof JSONArray, null);
            // Cached only after the retry succeeds, so a route whose retry also fails is tried
            // with the option again next time; the cache holds 32 routes, and evicted ones start
            // over.
            UNSUPPORTED_THINKING.put(route, true);
            return result;
        }
    }

    /**
     * Posts the body once and returns the stripped text of choices[0].message.content.
     */
    private static String send(Profile profile, URI uri, JSONObject body,
            boolean imageRequest, ThinkingOption thinking) throws IOException, JSONException {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(35_000);
            // With redirects off, a 3xx answer is reported as a non-2xx status instead of being
            // followed.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + profile.key());
            connection.setDoOutput(true);
            // Fixed-length mode streams the exact payload size instead of buffering the body.
            connection.setFixedLengthStreamingMode(payload.length);
            try (var output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // Only a 400 or 422 whose error body names the option that was sent becomes a
                // retry signal; every other failure becomes an IOException carrying the status.
                if (thinking != null && (status == 400 || status == 422)
                    && rejectedThinking(connection, thinking)) {
                    throw new ThinkingOptionRejected();
                }
                String imageHint = imageRequest && (status == 400 || status == 415
                    || status == 422) ? "，图文请求被拒绝" : "";
                throw new IOException("模型服务返回 HTTP " + status + imageHint);
            }
            try (var input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                var received = new ByteArrayOutputStream();
                while (true) {
                    int count = input.read(buffer);
                    if (count == -1) break;
                    // Caps the body at 1 MiB: with 1,045,000 bytes already received, a further
                    // 8,192-byte read would pass 1,048,576 and throws.
                    if (received.size() + count > 1024 * 1024) {
                        throw new IOException("模型响应过长");
                    }
                    received.write(buffer, 0, count);
                }
                var response = new JSONObject(new String(received.toByteArray(),
                    StandardCharsets.UTF_8));
                Object content = response.getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").opt("content");
                // Non-string content, such as null or an array of parts, counts as no text.
                if (!(content instanceof String text) || text.isBlank()) {
                    throw new IOException("模型未返回文字");
                }
                return text.strip();
            }
        } finally {
            // Runs on every path, including the retry signal, so each attempt uses its own
            // connection.
            connection.disconnect();
        }
    }

    /**
     * A private retry signal; it never leaves request, because the retry call passes a null option
     * and so cannot raise it again.
     */
    private static final class ThinkingOptionRejected extends IOException {
    }

    /**
     * Returns false when there is no error stream or reading fails, so an unreadable body leads to
     * a plain HTTP error.
     */
    private static boolean rejectedThinking(HttpsURLConnection connection,
            ThinkingOption option) {
        try (var stream = connection.getErrorStream()) {
            if (stream == null) return false;
            var detail = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Read at most 8 KiB of the error body.
            while (detail.size() < 8192) {
                // The min keeps the total at 8192: after 7,680 bytes, the next read asks for at
                // most 512.
                int count = stream.read(buffer, 0,
                    Math.min(buffer.length, 8192 - detail.size()));
                if (count == -1) break;
                detail.write(buffer, 0, count);
            }
            return option.rejectedBy(new String(detail.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Cache key for UNSUPPORTED_THINKING; record equality compares the URI and the model.
     */
    private record ModelRoute(URI uri, String model) {
    }

    record Profile(String id, String name, String endpoint, String model,
                   String key) {
        /**
         * String conversion shows only the name, so the key never appears in it.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
