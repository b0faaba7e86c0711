// AI 助手：“;问题”交给当前模型回答，“;搜索 关键词”搜索网页，“;生图 描述”生成图片。
// 在插件库“运行命令”里和自己发出的私信里都可用；触发符与接口在“设置”里填写。
import org.json.*;

void onLoad() {
    redcat.registerPrefixCommand(";", "trigger", "onAsk");
    redcat.registerChatCommand(";", "onAsk",
            new JSONObject().put("mode", "prefix").put("configKey", "trigger"));
}

void onAsk(JSONObject event) {
    String text = event.getString("argument");
    if (text.startsWith("搜索 ")) {
        redcat.searchWeb(text.substring(3).trim(), "onText",
                new JSONObject().put("key", redcat.getConfig("searchKey", "")));
    } else if (text.startsWith("生图 ")) {
        redcat.generateImage(text.substring(3).trim(), "onImage", new JSONObject()
                .put("endpoint", redcat.getConfig("imageEndpoint", ""))
                .put("model", redcat.getConfig("imageModel", ""))
                .put("key", redcat.getConfig("imageKey", "")));
    } else {
        redcat.generate(new JSONObject().put("prompt", text), "onText");
    }
}

void onText(JSONObject payload) {
    JSONObject result = payload.getJSONObject("result");
    String text = result.getBoolean("ok") ? redcat.plainReply(result.getString("text"))
            : result.getString("error");
    if (!redcat.isChatEvent()) redcat.showResult("AI 助手", text);
    else if (result.getBoolean("ok")) redcat.sendText(text);
    else redcat.failChat(text);
}

void onImage(JSONObject payload) {
    JSONObject result = payload.getJSONObject("result");
    if (!result.getBoolean("ok")) onText(payload);
    else if (redcat.isChatEvent()) redcat.sendImage(result.getString("text"));
    else redcat.showImageResult("AI 生图", result.getString("text"));
}

void openSettings() {
    JSONArray fields = new JSONArray();
    field(fields, "trigger", "触发符", ";", false);
    field(fields, "searchKey", "Brave 搜索 API Key", "", true);
    field(fields, "imageEndpoint", "生图接口地址（如 https://api.openai.com/v1）", "", false);
    field(fields, "imageModel", "生图模型", "", false);
    field(fields, "imageKey", "生图 API Key", "", true);
    redcat.showSettingsForm(new JSONObject().put("title", "AI 助手设置").put("fields", fields),
            "onSettings");
}

void field(JSONArray fields, String key, String label, String fallback, boolean secret) {
    fields.put(new JSONObject().put("key", key).put("label", label).put("secret", secret)
            .put("value", String.valueOf(redcat.getConfig(key, fallback))));
}

void onSettings(JSONObject values) {
    if (!redcat.isValidTrigger(values.getString("trigger"))) {
        redcat.toast("触发符须是 1 到 20 个非空白字符");
        return;
    }
    String[] keys = {"trigger", "searchKey", "imageEndpoint", "imageModel", "imageKey"};
    for (String key : keys) redcat.setConfig(key, values.getString(key).trim());
    redcat.toast("AI 助手设置已保存");
}
