// 天气助手：“城市天气”（例如“北京天气”）查询当前天气。
// 在插件库“运行命令”里和自己发出的私信里都可用；天气接口的 host 与 key 在“设置”里填写。
import org.json.*;

void onLoad() {
    redcat.registerSuffixCommand("天气", "onWeather");
    redcat.registerChatCommand("天气", "onWeather",
            new JSONObject().put("mode", "suffix").put("wordsOnly", true));
}

void onWeather(JSONObject event) {
    redcat.queryWeather(event.getString("argument"), "onResult");
}

void onResult(JSONObject payload) {
    JSONObject result = payload.getJSONObject("result");
    String text = result.getBoolean("ok") ? result.getString("text") : result.getString("error");
    if (!redcat.isChatEvent()) redcat.showResult("天气助手", text);
    else if (result.getBoolean("ok")) redcat.sendText(text);
    else redcat.failChat(text);
}

void openSettings() {
    JSONArray fields = new JSONArray()
            .put(new JSONObject().put("key", "host").put("label", "API Host")
                    .put("value", String.valueOf(redcat.getConfig("host", ""))))
            .put(new JSONObject().put("key", "key").put("label", "API Key").put("secret", true)
                    .put("value", String.valueOf(redcat.getConfig("key", ""))));
    redcat.showSettingsForm(new JSONObject().put("title", "天气助手设置")
            .put("message", "填写天气服务控制台给出的 API Host（只填域名）和 API Key。")
            .put("fields", fields), "onSettings");
}

void onSettings(JSONObject values) {
    redcat.setConfig("host", values.getString("host").trim());
    redcat.setConfig("key", values.getString("key").trim());
    redcat.toast("天气设置已保存");
}
