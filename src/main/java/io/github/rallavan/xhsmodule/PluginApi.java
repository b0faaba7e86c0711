/*
 * Exposes the host's services to one plugin, bound to a single runtime and session, with every
 * entry point checking the calling thread and the session state first. Registration calls only
 * work while the session is registering and off the main thread, and they fill the session's
 * command, chat-rule, menu and before-send lists. Effect calls require a live session, refuse the
 * main thread, and refuse a background before-send callback. Network work captures the activity
 * and chat scope at call time, runs through runtime.network, and returns a JSON payload via
 * runtime.callback.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PluginApi {
    private final PluginRuntime runtime;
    private final PluginRuntime.Session session;

    PluginApi(PluginRuntime runtime, PluginRuntime.Session session) {
        this.runtime = runtime;
        this.session = session;
    }

    /**
     * Has no activity or thread check, so it also works after deactivation. A missing key, or a
     * stored null, yields the fallback.
     */
    public Object getConfig(String name, Object fallback) {
        Object value = runtime.config(session.id).getAll().get(name);
        return value == null ? fallback : value;
    }

    public void setConfig(String name, Object value) {
        requireActive();
        // Names must be non-blank and at most 64 characters. Unlike command config names, no
        // character set is enforced.
        if (name == null || name.isBlank() || name.length() > 64)
            throw new IllegalArgumentException("配置名称无效");
        SharedPreferences.Editor editor = runtime.config(session.id).edit();
        // Only Boolean, Integer and String values of up to 16 * 1024 characters are accepted. A
        // Long, a Double or a 20,000-character string throws.
        if (value instanceof Boolean boolValue) editor.putBoolean(name, boolValue);
        else if (value instanceof Integer intValue) editor.putInt(name, intValue);
        else if (value instanceof String stringValue && stringValue.length() <= 16 * 1024)
            editor.putString(name, stringValue);
        else throw new IllegalArgumentException("配置仅支持字符串、布尔值和整数");
        // commit is synchronous. On failure it throws before chatConfigChanged, so the runtime is
        // only told about values that were saved.
        if (!editor.commit()) throw new IllegalStateException("无法保存插件配置");
        runtime.chatConfigChanged(session, name);
    }

    /**
     * Has no checks at all, so it works from any thread, during before-send and after
     * deactivation.
     */
    public void log(String message) {
        Log.i(
                "RedCatPlugins", session.id + ": " + message);
    }

    public void toast(String message) {
        requireActive();
        runtime.toast(message);
    }

    public void registerCommand(String command, String callback) {
        register(command, callback, PluginRuntime.Mode.EXACT);
    }

    public void registerPrefixCommand(String prefix, String callback) {
        register(prefix, callback, PluginRuntime.Mode.PREFIX);
    }

    /**
     * Stores the config name alongside the prefix command. It must be 1–64 characters of letters,
     * digits or underscores, and must not start with a digit.
     */
    public void registerPrefixCommand(String prefix, String config, String callback) {
        requireRegistration();
        if (!PluginRuntime.validTrigger(prefix)
                || !config.matches("[A-Za-z_][A-Za-z_0-9]{0,63}"))
            throw new IllegalArgumentException("指令前缀或配置名无效");
        // This cap is shared by exact, prefix and suffix registrations, because they all live in
        // session.commands.
        if (session.commands.size() >= 32)
            throw new IllegalStateException("每个插件最多注册 32 条命令");
        session.commands.add(new PluginRuntime.Command(
                prefix, PluginRuntime.Mode.PREFIX,
                PluginRuntime.callbackName(callback), config));
    }

    public boolean isValidTrigger(String trigger) {
        return PluginRuntime.validTrigger(trigger);
    }

    public void registerSuffixCommand(String suffix, String callback) {
        register(suffix, callback, PluginRuntime.Mode.SUFFIX);
    }

    private void register(
            String trigger, String callback, PluginRuntime.Mode mode) {
        requireRegistration();
        // Rejects null, blank, over-64-character and control-character triggers before any limit
        // is checked.
        if (trigger == null || trigger.isBlank() || trigger.length() > 64
                || trigger.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("命令无效");
        if (session.commands.size() >= 32)
            throw new IllegalStateException("每个插件最多注册 32 条命令");
        // Only exact triggers are stripped. A prefix of "!x " keeps its trailing space, so the
        // message must contain that space.
        String stored = mode == PluginRuntime.Mode.EXACT
                ? trigger.strip() : trigger;
        session.commands.add(new PluginRuntime.Command(
                stored, mode, PluginRuntime.callbackName(callback)));
    }

    public void registerChatCommand(String token, JSONObject options) {
        // Uses "onMessage" as the callback name when none is given.
        registerChatCommand(token, "onMessage", options);
    }

    public void registerChatCommand(
            String token, String callback, JSONObject options) {
        requireRegistration();
        // Chat rules have their own cap of 32, separate from session.commands.
        if (!PluginChatRoutes.valid(token)
                || session.chatRules.size() >= 32)
            throw new IllegalArgumentException("私信指令无效或过多");
        // A missing mode means exact, and any other unknown string throws.
        var mode = switch (options.optString("mode", "exact")) {
            case "exact" -> PluginChatRoutes.Mode.EXACT;
            case "prefix" -> PluginChatRoutes.Mode.PREFIX;
            case "suffix" -> PluginChatRoutes.Mode.SUFFIX;
            default -> throw new IllegalArgumentException("私信指令模式无效");
        };
        String verb = options.optString("verb").strip();
        String configKey = options.optString("configKey");
        String incomingKey = options.optString("incomingKey");
        boolean localSettings = options.optBoolean("localSettings");
        // Because && binds tighter than ||, this rejects a verb over 24 characters and a verb or
        // configKey outside prefix mode. It also rejects a configKey whose token fails
        // validTrigger, and either key outside [A-Za-z_0-9]{0,64}. For example, mode "exact" with
        // verb "ask" throws.
        if (verb.length() > 24
                || !verb.isEmpty() && mode != PluginChatRoutes.Mode.PREFIX
                || !configKey.isEmpty()
                && (mode != PluginChatRoutes.Mode.PREFIX
                || !isValidTrigger(token))
                || !configKey.matches("[A-Za-z_0-9]{0,64}")
                || !incomingKey.matches("[A-Za-z_0-9]{0,64}"))
            throw new IllegalArgumentException("私信指令选项无效");
        // Unlike register, the token is stripped in every mode.
        session.chatRules.add(new PluginChatRoutes.Registration(
                mode, token.strip(),
                PluginRuntime.callbackName(callback),
                configKey, verb,
                options.optBoolean("incoming"), incomingKey,
                localSettings,
                options.optBoolean("wordsOnly")));
    }

    private void requireRegistration() {
        // Registration fails on the main thread, and also after session.registering has been
        // cleared.
        if (uiThread() || !session.registering) {
            throw new IllegalStateException("须在 onLoad 注册插件回调");
        }
    }

    public void addMenuItem(String target, String title, String callback) {
        requireRegistration();
        String text = title == null ? "" : title.strip();
        // The title is stripped before validation, but the target must equal "message" exactly.
        if (!"message".equals(target)) {
            throw new IllegalArgumentException(
                    "当前只支持消息长按菜单");
        }
        if (!PluginMenuRoutes.validTitle(text)
                || session.messageMenus.size() >= PluginMenuRoutes.PER_PLUGIN) {
            throw new IllegalArgumentException("菜单标题无效或数量超限");
        }
        // The entry index is the list size before adding, so menus are numbered 0 to 11 in
        // registration order.
        PluginMenuRoutes.Entry entry = new PluginMenuRoutes.Entry(
                session.id, session.messageMenus.size(), text);
        session.messageMenus.add(new PluginMenuRoutes.Registration(
                entry, PluginRuntime.callbackName(callback)));
    }

    public void registerBeforeSendText(String prefix) {
        requireRegistration();
        // Only one prefix is allowed per session, so a second call throws even if its prefix is
        // valid.
        if (session.beforeSendPrefix != null
                || !PluginBeforeSend.validPrefix(prefix))
            throw new IllegalArgumentException(
                    "须在 onLoad 注册一条有效的发送前前缀");
        session.beforeSendPrefix = prefix;
    }

    private static boolean uiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void requireActive() {
        if (!session.alive) throw new IllegalStateException("插件已停用");
        // The before-send restriction applies only off the main thread. On the main thread, only
        // aliveness is checked.
        if (!uiThread() && session.beforeSend) {
            throw new IllegalStateException(
                    "发送前回调只允许读取和返回决定");
        }
    }

    private void requireEffects() {
        requireActive();
        // On the main thread, effects are refused. Config, models, logging and toast stay usable
        // there.
        if (uiThread()) {
            throw new IllegalStateException("原生弹框仅可读取设置、保存设置、查看模型和本地提示");
        }
    }

    private PluginRuntime.ChatScope scope() {
        // Returns null on the main thread, so chat accessors act as if there were no chat event
        // there.
        return uiThread() ? null : session.chat;
    }

    public boolean isChatEvent() {
        return scope() != null;
    }

    public String getAccount() {
        return scope() == null ? null : scope().event().account();
    }

    public JSONObject getCurrentConversation() throws JSONException {
        PluginRuntime.ChatScope chat = scope();
        // Returns null when there is no chat scope or when the reply is no longer open.
        return chat == null || !chat.reply().open()
                ? null
                : new JSONObject()
                .put("accountId", chat.event().account())
                .put("conversationId", chat.event().room());
    }

    public void sendText(String text) {
        chat().text(text);
    }

    public void sendImage(String path) {
        chat().image(path);
    }

    public void failChat(String text) {
        chat().error(text);
    }

    public void finishChat() {
        chat().finish();
    }

    public JSONObject getHistory(JSONObject options)
            throws JSONException {
        requireEffects();
        PluginRuntime.ChatScope chat = scope();
        // Only the plugin user's own event (mine) with an open reply can read history.
        if (chat == null || !chat.event().mine()
                || !chat.reply().open()) {
            throw new IllegalStateException(
                    "只有本人触发的当前单聊插件事件可读取本地历史");
        }
        // The default limit is 20 and is normalised by PluginHistory.limit.
        int limit = PluginHistory.limit(
                options == null ? PluginHistory.DEFAULT_LIMIT
                : options.optInt("limit", PluginHistory.DEFAULT_LIMIT));
        int before = 0;
        // An absent or null cursor leaves before at 0. A present cursor that is not an object, or
        // that has before <= 0, throws.
        if (options != null && !options.isNull("cursor")) {
            JSONObject cursor = options.optJSONObject("cursor");
            before = cursor == null ? 0 : cursor.optInt("before");
            if (before <= 0) {
                throw new IllegalArgumentException("历史游标无效");
            }
        }
        CompletableFuture<String> result =
                new CompletableFuture<>();
        // The same 2000 ms goes to the reply as a deadline and bounds this wait, so the calling
        // thread blocks for at most about two seconds.
        long deadline = SystemClock.elapsedRealtime() + PluginHistory.TIMEOUT_MS;
        chat.reply().history(before, limit, deadline, result);
        try {
            return new JSONObject(result.get(PluginHistory.TIMEOUT_MS, TimeUnit.MILLISECONDS));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("本地历史读取已中断");
        } catch (ExecutionException | TimeoutException exception) {
            throw new IllegalStateException("本地历史不可用、会话已切换或读取超时");
        } finally {
            // Cancelling has no effect on an already completed future. After a timeout it makes
            // any late completion be ignored.
            result.cancel(false);
        }
    }

    public void getDraft(String callback) {
        draft(PluginDraftResult.READ, "", callback);
    }

    public void setDraft(String text, String callback) {
        draft(PluginDraftResult.WRITE, text, callback);
    }

    public void setDraftIfEmpty(String text, String callback) {
        draft(PluginDraftResult.WRITE_IF_EMPTY, text, callback);
    }

    /**
     * Operation 1 reads, 2 writes and 3 writes only if empty, as passed by the three public
     * wrappers.
     */
    private void draft(
            int operation, String text, String callback) {
        requireEffects();
        // Reads session.chat directly. requireEffects has already refused the main thread, so this
        // matches scope().
        PluginRuntime.ChatScope chat = session.chat;
        WeakReference<Activity> activity = session.activity;
        String callbackName = PluginRuntime.callbackName(callback);
        // Failures are delivered through the callback rather than thrown, so the plugin always
        // gets a result.
        if (chat == null) {
            draftResult(activity, null, callbackName,
                    PluginDraftResult.failure(
                            "草稿操作需要当前单聊的插件事件"));
            return;
        }
        // A null text or more than 4000 characters fails. getDraft passes "", so it always passes
        // this check.
        if (text == null || text.length() > PluginDraftResult.MAX_LENGTH) {
            draftResult(activity, chat, callbackName,
                    PluginDraftResult.failure("草稿不能超过 4000 字"));
            return;
        }
        // The reply completes asynchronously and forwards its result through draftResult.
        chat.reply().draft(operation, text, result -> draftResult(
                activity, chat, callbackName, result));
    }

    private void draftResult(
            WeakReference<Activity> activity,
            PluginRuntime.ChatScope scope,
            String callback, PluginDraftResult result) {
        try {
            JSONObject value = new JSONObject()
                    .put("ok", result.ok())
                    .put("text", result.text())
                    .put("written", result.written())
                    .put("error", result.error());
            JSONObject payload = new JSONObject()
                    .put("result", value);
            // Conversation identifiers are added only when a scope exists. The no-chat failure
            // path omits them.
            if (scope != null) {
                payload.put("accountId", scope.event().account())
                        .put("conversationId", scope.event().room());
            }
            runtime.callback(
                    session, activity, scope, callback, payload);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public String plainReply(String text) {
        return PluginReplyText.plainAnswer(text);
    }

    /**
     * Throws on the main thread, or when the session has no chat scope.
     */
    private PluginChatEvent.Reply chat() {
        PluginRuntime.ChatScope chat = scope();
        if (chat == null) {
            throw new IllegalStateException(
                    "只有私信事件及其回调可以回发");
        }
        return chat.reply();
    }

    public void showNativeDialog(String callback) {
        requireEffects();
        runtime.showNativeDialog(
                session, PluginRuntime.callbackName(callback));
    }

    public void showSettings(JSONObject schema, String callback) {
        requireEffects();
        runtime.showSettings(
                session, schema, PluginRuntime.callbackName(callback));
    }

    public int setTimeout(String callback, int delay) {
        requireEffects();
        return runtime.setTimeout(session, callback, delay);
    }

    public void clearTimeout(int id) {
        requireEffects();
        runtime.clearTimeout(session, id);
    }

    /**
     * Has no checks, so models can be listed from the main thread and during before-send.
     */
    public JSONArray listModels() throws Exception {
        return runtime.models();
    }

    public int generate(
            JSONObject options, String callback) {
        requireEffects();
        // The id is returned immediately and echoed in the payload, so the plugin can match
        // concurrent generations to results.
        int requestId = session.nextToken();
        String name = PluginRuntime.callbackName(callback);
        String prompt = options.optString("prompt");
        String model = options.optString("model");
        WeakReference<Activity> activity = session.activity;
        // The activity and chat are captured now, so the task reports to the context that started
        // it even if the session changes later.
        PluginRuntime.ChatScope chat = session.chat;
        runtime.network(() -> {
            // If the conversation has closed, the task drops silently and no callback is made.
            if (chat != null && !chat.reply().open()) return;
            try {
                result(activity, chat, name,
                        runtime.generate(
                                prompt, model,
                                chat == null || chat.event().mine()),
                        null, requestId);
            } catch (Exception error) {
                result(activity, chat, name, "",
                        AiModels.describeFailure(error),
                        requestId);
            }
        });
        return requestId;
    }

    public void searchWeb(
            String query, String callback, JSONObject options) {
        requireEffects();
        String name = PluginRuntime.callbackName(callback);
        // The provider defaults to "brave".
        String provider = options.optString("provider", "brave");
        String key = options.optString("key");
        WeakReference<Activity> activity = session.activity;
        PluginRuntime.ChatScope chat = session.chat;
        runtime.network(() -> {
            if (chat != null && !chat.reply().open()) return;
            try {
                result(activity, chat, name,
                        PluginSearch.search(
                                query, key, provider), null);
            } catch (Exception error) {
                // IllegalArgumentException messages reach the plugin unchanged. Any other failure
                // becomes a generic message.
                result(activity, chat, name, "",
                        error instanceof IllegalArgumentException
                                ? error.getMessage()
                                : "网页搜索失败，请检查网络和配置");
            }
        });
    }

    public void generateImage(
            String prompt, String callback, JSONObject options) {
        requireEffects();
        String name = PluginRuntime.callbackName(callback);
        String base = options.optString("endpoint");
        String model = options.optString("model");
        String key = options.optString("key");
        WeakReference<Activity> activity = session.activity;
        PluginRuntime.ChatScope chat = session.chat;
        runtime.network(() -> {
            if (chat != null && !chat.reply().open()) return;
            try {
                result(activity, chat, name,
                        PluginImages.generate(
                                prompt, base, model, key), null);
            } catch (Exception error) {
                result(activity, chat, name, "",
                        error instanceof IllegalArgumentException
                                ? error.getMessage()
                                : "生图失败，请检查接口和网络");
            }
        });
    }

    public void showSettingsForm(
            JSONObject schema, String callback) {
        requireEffects();
        runtime.showSettingsForm(
                session, schema, PluginRuntime.callbackName(callback));
    }

    public void showImageResult(String title, String path) {
        requireEffects();
        runtime.showImageResult(session, title, path);
    }

    public void queryWeather(String district, String callback) {
        requireEffects();
        String name = PluginRuntime.callbackName(callback);
        // String.valueOf turns a stored boolean or int into text. A missing setting becomes "".
        String host = String.valueOf(getConfig("host", ""));
        String key = String.valueOf(getConfig("key", ""));
        WeakReference<Activity> activity = session.activity;
        PluginRuntime.ChatScope chat = session.chat;
        runtime.network(() -> {
            if (chat != null && !chat.reply().open()) return;
            try {
                result(activity, chat, name,
                        PluginWeather.current(
                                host, key, district), null);
            } catch (Exception error) {
                result(activity, chat, name, "",
                        PluginWeather.describeFailure(error));
            }
        });
    }

    public void showResult(String title, String text) {
        requireEffects();
        runtime.showResult(session, title, text);
    }

    private void result(
            WeakReference<Activity> activity, PluginRuntime.ChatScope chat,
            String callback, String text, String error) {
        // A requestId of 0 means no requestId is put in the payload.
        result(activity, chat, callback, text, error, 0);
    }

    private void result(
            WeakReference<Activity> activity, PluginRuntime.ChatScope chat,
            String callback, String text, String error, int requestId) {
        try {
            // ok is derived only from error being null. Failures still carry text, usually "".
            JSONObject result = new JSONObject()
                    .put("ok", error == null)
                    .put("text", text)
                    .put("error", error == null ? "" : error);
            JSONObject payload = new JSONObject().put("result", result);
            if (requestId != 0) payload.put("requestId", requestId);
            if (chat != null) {
                payload.put("accountId", chat.event().account())
                        .put("conversationId", chat.event().room());
            }
            runtime.callback(session, activity, chat, callback, payload);
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
    }

}
