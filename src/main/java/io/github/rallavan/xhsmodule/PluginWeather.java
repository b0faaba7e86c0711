/*
 * Current weather for plugins from a QWeather-style API at the host the plugin's settings name.
 * current looks the district up (/geo/v2/city/lookup), then reads the weather now at the first
 * match (/v7/weather/now), both through PluginJsonService with the key in the X-QW-Api-Key header,
 * and checks the "code" in each reply besides the HTTP status. describeFailure turns the errors
 * into user-facing messages in the manner of AiModels.describeFailure.
 */
package io.github.rallavan.xhsmodule;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class PluginWeather {
    private PluginWeather() {
    }

    static String current(String host, String key, String district) throws Exception {
        String place = district == null ? "" : district.strip();
        if (place.isEmpty() || place.length() > 40) {
            throw new IllegalArgumentException("请输入要查询的城市或区县");
        }
        if (host.isBlank() || key.isBlank()) {
            throw new IllegalArgumentException("请先在天气助手设置中填写 API Host 和 API Key");
        }
        // The settings ask for the host name alone (a port may follow), not a URL.
        if (!host.strip().matches("[A-Za-z0-9.-]+(?::[0-9]{1,5})?")) {
            throw new IllegalArgumentException("天气 API Host 无效，只填写域名，例如 abc.qweatherapi.com");
        }
        String base = "https://" + host.strip();
        JSONObject lookup = get(base + "/geo/v2/city/lookup?number=1&location="
                + URLEncoder.encode(place, StandardCharsets.UTF_8), key);
        var locations = lookup.optJSONArray("location");
        if (locations == null || locations.length() == 0) {
            throw new IllegalArgumentException("没有找到" + place);
        }
        JSONObject location = locations.getJSONObject(0);
        JSONObject now = get(base + "/v7/weather/now?location="
                + URLEncoder.encode(location.getString("id"), StandardCharsets.UTF_8), key)
                .getJSONObject("now");
        return location.optString("name", place) + "：" + now.getString("text") + " "
                + now.getString("temp") + "°C，体感 " + now.optString("feelsLike") + "°C，"
                + now.optString("windDir") + " " + now.optString("windScale") + " 级，湿度 "
                + now.optString("humidity") + "%";
    }

    /**
     * "200" is success; "204" and "404" mean the place is unknown, and other codes are errors.
     */
    private static JSONObject get(String url, String key) throws Exception {
        JSONObject reply = PluginJsonService.request(URI.create(url), "X-QW-Api-Key", key.strip(),
                null, 15_000, 256 * 1024);
        String code = reply.optString("code");
        if (code.equals("204") || code.equals("404")) {
            throw new IllegalArgumentException("没有找到该地区的天气");
        }
        if (!code.equals("200")) throw new IllegalArgumentException("天气服务返回错误 " + code);
        return reply;
    }

    /**
     * PluginJsonService reports every connection failure or timeout as IllegalStateException.
     */
    static String describeFailure(Exception error) {
        if (error instanceof IllegalArgumentException) return error.getMessage();
        if (error instanceof IllegalStateException) {
            return "无法连接天气服务或请求超时，请检查网络和 API Host";
        }
        if (error instanceof JSONException) return "天气服务返回的数据无法识别";
        return "天气查询失败，请检查 API Host、API Key 和网络";
    }
}
