/*
 * Web search for plugins. search sends the query with the plugin's own API key to the Brave Search
 * API through PluginJsonService and turns the top results into readable text: one block of title,
 * link and snippet per result. Bad input and an unknown provider raise IllegalArgumentException,
 * whose message reaches the plugin word for word.
 */
package io.github.rallavan.xhsmodule;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class PluginSearch {
    private static final int RESULTS = 5;

    private PluginSearch() {
    }

    static String search(String query, String key, String provider) throws Exception {
        String text = query == null ? "" : query.strip();
        if (text.isEmpty() || text.length() > 400) {
            throw new IllegalArgumentException("请输入 1 到 400 字的搜索内容");
        }
        if (key == null || key.isBlank()) throw new IllegalArgumentException("请先填写搜索 API Key");
        // Brave, PluginApi's default, is the only provider.
        if (!"brave".equals(provider)) throw new IllegalArgumentException("不支持的搜索服务：" + provider);
        JSONObject web = PluginJsonService.request(
                URI.create("https://api.search.brave.com/res/v1/web/search?count=" + RESULTS
                        + "&q=" + URLEncoder.encode(text, StandardCharsets.UTF_8)),
                "X-Subscription-Token", key.strip(), null, 15_000, 1024 * 1024)
                .optJSONObject("web");
        JSONArray results = web == null ? null : web.optJSONArray("results");
        var output = new StringBuilder();
        for (int i = 0; results != null && i < results.length() && i < RESULTS; i++) {
            JSONObject item = results.optJSONObject(i);
            if (item == null) continue;
            // Brave marks the matched words with <strong> tags, which are dropped.
            output.append(output.length() == 0 ? "" : "\n\n").append(i + 1).append(". ")
                    .append(item.optString("title").replaceAll("<[^>]+>", "")).append('\n')
                    .append(item.optString("url")).append('\n')
                    .append(item.optString("description").replaceAll("<[^>]+>", "").strip());
        }
        return output.length() == 0 ? "没有找到相关网页" : output.toString();
    }
}
