/*
 * Runs plugin scripts, both bundled and user-supplied, each in its own BeanShell interpreter. At
 * startup it loads every enabled plugin, then routes manual commands, chat events, before-send
 * hooks, message-menu actions, timers and dialog results into script methods. Script calls other
 * than native dialogs, and every change to the session map, go through the single scriptWorker
 * thread, UI work is posted to the main-thread handler, and slow work runs on a small network
 * pool. After each load, unload or relevant config change, the chat-route, before-send and menu
 * lists are rebuilt from the live enabled sessions. They are then mirrored into the remote
 * "plugin_chat" preferences of the connected XposedService.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import bsh.EvalError;
import bsh.Interpreter;

import io.github.libxposed.service.XposedService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PluginRuntime {
  static final String WEATHER = "builtin-weather";
  static final String AI = "builtin-ai";
  /**
   * Shared preference file that stores each user plugin's script, readme and enabled flag under
   * keys of the form "<id>/main.java", "<id>/readme.md" and "<id>/enabled".
   */
  static final String PREFS = "redcat_plugins";
  /**
   * The order here fixes the order in which built-in ids head the list returned by ids().
   */
  private static final List<String> BUILTINS = List.of(AI, WEATHER);
  /**
   * Main-thread handler used for all view work, dialog dismissal and timer scheduling.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static PluginRuntime instance;

  private final Context app;
  private final SharedPreferences prefs;
  /**
   * The single thread serializes script invocations other than openNativeDialog (see
   * interpreterLock) and all reads and writes of sessions, a plain LinkedHashMap, so those
   * accesses need no further locking.
   */
  private final ExecutorService scriptWorker = Executors.newSingleThreadExecutor();
  private final ExecutorService network = Executors.newFixedThreadPool(2);
  /**
   * Insertion order is load order, and it decides which plugin's routes, before-send prefix and
   * menus come first when the rule lists are rebuilt and capped.
   */
  private final Map<String, Session> sessions = new LinkedHashMap<>();
  /**
   * Stays null until the first rebuild; syncChatRoutes treats null as "nothing computed yet" and
   * writes nothing, so a connection made before restore finishes cannot overwrite stored routes
   * with empty ones.
   */
  private volatile List<PluginChatRoutes.Rule> chatRoutes;
  /**
   * The three rule lists are replaced as whole immutable snapshots, so readers on other threads
   * never see a half-built list.
   */
  private volatile List<PluginBeforeSend.Rule> beforeSendRules = List.of();
  private volatile List<PluginMenuRoutes.Entry> messageMenus = List.of();

  private PluginRuntime(Context app) {
    this.app = app;
    prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Restore runs asynchronously on the worker, so it is queued ahead of any dispatch that
    // arrives later. A plugin that fails to load has its enabled flag cleared, so it is not
    // retried on the next start. Routes are rebuilt once, after all restores.
    scriptWorker.execute(
        () -> {
          ids().stream()
              .filter(this::enabled)
              .forEach(
                  id -> {
                    try {
                      load(id);
                    } catch (IOException | EvalError | RuntimeException error) {
                      logFailure(id, "恢复失败", error);
                      prefs.edit().putBoolean(id + "/enabled", false).apply();
                    }
                  });
          rebuildChatRoutes();
        });
  }

  static boolean validTrigger(String trigger) {
    return PluginCommandRoute.validTrigger(trigger);
  }

  /**
   * Creation is guarded by the class lock, and the application context is kept rather than the
   * caller's, so no Activity is retained by the singleton.
   */
  static synchronized PluginRuntime get(Context app) {
    if (instance == null) instance = new PluginRuntime(app.getApplicationContext());
    return instance;
  }

  static boolean isBuiltin(String id) {
    return BUILTINS.contains(id);
  }

  static String title(String id) {
    return switch (id) {
      case WEATHER -> "天气助手";
      case AI -> "AI 助手";
      default -> id;
    };
  }

  /**
   * Lists built-in ids first and then user ids, which are taken from every key ending in
   * "/main.java" by cutting at the first slash and sorted. For example, the keys
   * "notes/main.java", "notes/enabled" and "alpha/main.java" give [builtin-ai, builtin-weather,
   * alpha, notes]. A stored source under a built-in id is filtered out, so built-ins never appear
   * twice.
   */
  List<String> ids() {
    var result = new ArrayList<>(BUILTINS);
    prefs.getAll().keySet().stream()
        .filter(key -> key.endsWith("/main.java"))
        .map(key -> key.substring(0, key.indexOf('/')))
        .filter(id -> !isBuiltin(id))
        .sorted()
        .forEach(result::add);
    return result;
  }

  /**
   * A plugin with no stored flag counts as disabled.
   */
  boolean enabled(String id) {
    return prefs.getBoolean(id + "/enabled", false);
  }

  /**
   * Never creates the runtime. If it does not exist yet, the constructor's own rebuild performs
   * the sync later. The refresh is queued on the worker, so it runs after any restore already
   * pending.
   */
  static void syncOnConnect() {
    PluginRuntime current;
    synchronized (PluginRuntime.class) {
      current = instance;
    }
    if (current != null) current.scriptWorker.execute(current::refreshChatRoutes);
  }

  /**
   * Does nothing while no service is connected. Failures from the remote preferences are logged
   * and otherwise swallowed.
   */
  private void refreshChatRoutes() {
    XposedService service = ChatSettingsPage.currentService();
    if (service == null) return;
    try {
      syncChatRoutes(service.getRemotePreferences("plugin_chat"));
    } catch (RuntimeException ignored) {
      Log.w("RedCatPlugins", "无法同步私信插件路由");
    }
  }

  /**
   * Returns true without writing when nothing has been computed yet, or when all three encoded
   * values already equal what is stored. Otherwise the short-circuiting "or" reaches the edit,
   * which commits all three keys in one write and returns the result of commit.
   */
  synchronized boolean syncChatRoutes(SharedPreferences preferences) {
    var routes = chatRoutes;
    if (routes == null) return true;
    var beforeSend = beforeSendRules;
    var menus = messageMenus;
    // AiChatVisibility.grant is called only when at least one list has an entry.
    if (!routes.isEmpty() || !beforeSend.isEmpty() || !menus.isEmpty()) AiChatVisibility.grant(app);
    var encoded = PluginChatRoutes.encode(routes);
    var beforeSendEncoded = PluginBeforeSend.encode(beforeSend);
    var menusEncoded = PluginMenuRoutes.encode(menus);
    return (encoded.equals(preferences.getString("script_chat_routes_v1", ""))
            && beforeSendEncoded.equals(preferences.getString("before_send_rules_v1", ""))
            && menusEncoded.equals(preferences.getString("script_message_menus_v1", "")))
        || preferences
            .edit()
            .putString("script_chat_routes_v1", encoded)
            .putString("before_send_rules_v1", beforeSendEncoded)
            .putString("script_message_menus_v1", menusEncoded)
            .commit();
  }

  private record Match(Session session, Command command) {}

  /**
   * The declaration order matters: run sorts matches by this enum's natural order, so EXACT beats
   * PREFIX, which beats SUFFIX.
   */
  enum Mode {
    EXACT,
    PREFIX,
    SUFFIX,
  }

  /**
   * configKey, when present, names an entry in the plugin's config preferences whose value can
   * replace the trigger text.
   */
  record Command(String text, Mode mode, String callback, String configKey) {
    Command(String text, Mode mode, String callback) {
      this(text, mode, callback, null);
    }

    /**
     * Only a String value that passes validTrigger replaces the text. The resolved copy carries no
     * configKey; a missing or invalid value keeps this command as it is.
     */
    Command resolve(SharedPreferences preferences) {
      if (configKey == null) return this;
      var configured = preferences.getAll().get(configKey);
      return configured instanceof String trigger
              && PluginCommandRoute.validTrigger(trigger)
          ? new Command(trigger, mode, callback)
          : this;
    }

    /**
     * Returns null when the message does not match, otherwise the remaining text with whitespace
     * stripped. With text "/w": EXACT turns " /w " into "", PREFIX turns "  /w Beijing " into
     * "Beijing", and with text "?" SUFFIX turns "why ? " into "why".
     */
    String argument(String message) {
      return switch (mode) {
        case EXACT -> text.equals(message.strip()) ? "" : null;
        case PREFIX ->
            message.stripLeading().startsWith(text)
                ? message.stripLeading().substring(text.length()).strip()
                : null;
        case SUFFIX ->
            message.stripTrailing().endsWith(text)
                ? message
                    .stripTrailing()
                    .substring(0, message.stripTrailing().length() - text.length())
                    .strip()
                : null;
      };
    }
  }

  /**
   * Per-plugin state. The index of a registration in chatRules or messageMenus is its slot number,
   * which routes and events refer back to.
   */
  static final class Session {
    final String id;
    final Interpreter script = new Interpreter();
    final List<Command> commands = new ArrayList<>();
    final List<PluginChatRoutes.Registration> chatRules = new ArrayList<>();
    final List<PluginMenuRoutes.Registration> messageMenus = new ArrayList<>();
    /**
     * Guards the interpreter, because the worker and the main thread (openNativeDialog) both
     * evaluate script code.
     */
    final ReentrantLock interpreterLock = new ReentrantLock();
    String beforeSendPrefix;
    /**
     * Cleared by closeSession; every dispatch path checks it so that queued work for an unloaded
     * plugin does nothing.
     */
    volatile boolean alive;
    /**
     * Cleared only after load has evaluated the script and run onLoad.
     */
    boolean registering = true;
    /**
     * True only while onBeforeSendText is running in dispatchBeforeSend.
     */
    boolean beforeSend;
    WeakReference<Dialog> nativeDialog = new WeakReference<>(null);
    /**
     * Pending timer tasks keyed by token. A token's presence is what allows its callback to fire.
     */
    final Map<Integer, Runnable> timers = new LinkedHashMap<>();
    private int sequence;
    /**
     * Chat context of the callback currently running, or null outside chat dispatch.
     */
    ChatScope chat;
    WeakReference<Activity> activity = new WeakReference<>(null);

    Session(String id) {
      this.id = id;
    }

    /**
     * Tokens count 1, 2, … and after Integer.MAX_VALUE wrap back to 1, so they never overflow and
     * are always positive.
     */
    int nextToken() {
      if (sequence == Integer.MAX_VALUE) sequence = 0;
      return ++sequence;
    }
  }

  /**
   * Walks live enabled sessions in load order and resolves each chat rule with its slot index and
   * a snapshot of that plugin's config. The loop condition stops adding once 128 rules exist in
   * total, so later plugins can be cut off. Must run on the worker because it reads sessions.
   */
  private List<PluginChatRoutes.Rule> collectRoutes() {
    var result = new ArrayList<PluginChatRoutes.Rule>();
    for (var session : sessions.values()) {
      if (!session.alive || !enabled(session.id)) continue;
      var configuration = config(session.id).getAll();
      for (int i = 0;
          i < session.chatRules.size() && result.size() < PluginChatRoutes.MAX_ROUTES; i++) {
        result.add(session.chatRules.get(i).resolve(session.id, i, configuration));
      }
    }
    return List.copyOf(result);
  }

  /**
   * Rebuilds the before-send list (at most 32 sessions that set a prefix, in load order) and the
   * message menus (at most 252 entries across all sessions). Routes are computed last, and all
   * three are pushed to the remote preferences.
   */
  private void rebuildChatRoutes() {
    beforeSendRules =
        sessions.values().stream()
            .filter(
                session ->
                    session.alive && enabled(session.id) && session.beforeSendPrefix != null)
            .limit(PluginBeforeSend.MAX_RULES)
            .map(
                session ->
                    new PluginBeforeSend.Rule(session.id, session.beforeSendPrefix))
            .toList();
    messageMenus =
        sessions.values().stream()
            .filter(session -> session.alive && enabled(session.id))
            .flatMap(session -> session.messageMenus.stream())
            .map(PluginMenuRoutes.Registration::entry)
            .limit(PluginMenuRoutes.MAX_ENTRIES)
            .toList();
    chatRoutes = collectRoutes();
    refreshChatRoutes();
  }

  /** Calls from the main thread are moved onto the script worker. */
  void chatConfigChanged(Session session, String key) {
    // A call on the main thread is re-posted to the worker. The alive check is repeated there
    // because the plugin may have been unloaded in the meantime.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      scriptWorker.execute(() -> {
        if (session.alive) chatConfigChanged(session, key);
      });
      return;
    }
    // Only a key that one of this session's rules reads, as its trigger key or its incoming key,
    // causes a rebuild.
    if (session.chatRules.stream()
        .anyMatch(
            rule -> key.equals(rule.configKey()) || key.equals(rule.incomingKey()))) {
      rebuildChatRoutes();
    }
  }

  /**
   * The deadline is in elapsedRealtime milliseconds. If the task starts after the deadline, the
   * callback is never called; a decision reached too late is also dropped.
   */
  void dispatchBeforeSend(
      String pluginId,
      String text,
      String account,
      String room,
      long deadline,
      Consumer<PluginBeforeSend.Decision> callback) {
    scriptWorker.execute(() -> {
      if (SystemClock.elapsedRealtime() >= deadline) return;
      var rule = PluginBeforeSend.match(beforeSendRules, text);
      var session = rule == null ? null : sessions.get(rule.plugin());
      // KEEP is answered in these cases: no prefix rule matches; the matched plugin is gone, dead,
      // disabled or not the plugin the caller named; the text is an explicit command; or any chat
      // route would take the text. Chat routes therefore win over before-send rewriting.
      if (session == null || !session.alive || !enabled(pluginId)
          || !pluginId.equals(rule.plugin())
          || PluginCommandRoute.explicit(text.strip())
          || collectRoutes().stream()
              .anyMatch(route -> route.argument(text) != null)) {
        callback.accept(PluginBeforeSend.Decision.KEEP);
        return;
      }
      // Starts as KEEP so that a failing script leaves the message unchanged.
      var decision = PluginBeforeSend.Decision.KEEP;
      session.beforeSend = true;
      try {
        decision =
            PluginBeforeSend.Decision.from(
                invoke(
                    session,
                    "onBeforeSendText",
                    new JSONObject()
                        .put("type", "text")
                        .put("text", text)
                        .put("isMine", true)
                        .put("accountId", account)
                        .put("conversationId", room)
                        .put("source", "beforeSend")));
      } catch (JSONException | EvalError | RuntimeException error) {
        logFailure(session.id, "发送前回调失败", error);
      } finally {
        session.beforeSend = false;
      }
      if (SystemClock.elapsedRealtime() < deadline) callback.accept(decision);
    });
  }

  /** Script callbacks run on the single script worker. */
  void dispatchChat(PluginChatEvent event, PluginChatEvent.Reply reply) {
    scriptWorker.execute(() -> {
      if (!reply.open()) return;
      if (event.menu() != null) {
        dispatchMessageMenu(event, reply);
        return;
      }
      // The event is re-matched against the current routes, and its plugin, slot and argument must
      // still agree with the match. If the rules changed since the event was made, the caller is
      // asked to retry instead of reaching the wrong callback. Local rules are excluded here
      // because runChatSettings handles them.
      var rule = PluginChatRoutes.match(collectRoutes(), event.text(), event.mine());
      if (rule == null
          || rule.rule().local()
          || !rule.rule().plugin().equals(event.plugin())
          || rule.rule().slot() != event.slot()
          || !rule.argument().equals(event.argument())) {
        reply.error("私信插件规则已变化，请重试");
        return;
      }
      var session = sessions.get(event.plugin());
      if (session == null || !session.alive) {
        reply.finish();
        return;
      }
      try {
        var payload =
            new JSONObject()
                .put("id", event.id())
                .put("time", event.time())
                .put("type", "text")
                .put("text", event.text())
                .put("argument", rule.argument())
                .put("isMine", event.mine())
                .put("accountId", event.account())
                .put("conversationId", event.room())
                .put("source", "chat");
        // A quote is attached only to the user's own messages, and only when it is not blank.
        if (event.mine() && !event.quote().isBlank()) {
          payload.put(
              "quote", new JSONObject().put("type", "text").put("text", event.quote()));
        }
        // The callback is looked up by slot, which works because collectRoutes numbers rules by
        // their position in session.chatRules. No activity is bound for chat dispatch.
        dispatchCallback(
            session,
            new WeakReference<>(null),
            new ChatScope(event, rule.rule(), reply),
            session.chatRules.get(rule.rule().slot()).callback(),
            payload);
      } catch (JSONException error) {
        reply.error("无法读取插件指令");
      }
    });
  }

  /**
   * Accepts an entry only if its plugin is live, enabled and the same as the session, its slot is
   * in range, the registration at that slot still produces an equal entry, and the entry is in the
   * published list. Entries beyond the 252 cap, or from before a rebuild, are therefore refused.
   */
  private PluginMenuRoutes.Registration findMessageMenu(
      Session session, PluginMenuRoutes.Entry entry) {
    if (session == null
        || !session.alive
        || !enabled(session.id)
        || !session.id.equals(entry.plugin())
        || entry.slot() < 0
        || entry.slot() >= session.messageMenus.size()) return null;
    var registration = session.messageMenus.get(entry.slot());
    return registration.entry().equals(entry) && messageMenus.contains(entry)
        ? registration
        : null;
  }

  private void dispatchMessageMenu(PluginChatEvent event, PluginChatEvent.Reply reply) {
    var session = sessions.get(event.plugin());
    var registration = findMessageMenu(session, event.menu());
    if (registration == null) {
      reply.error("消息菜单项已不可用");
      return;
    }
    try {
      var payload =
          new JSONObject()
              .put("id", event.id())
              .put("time", event.time())
              .put("type", event.selectedType())
              .put("isMine", event.selectedMine())
              .put("accountId", event.account())
              .put("conversationId", event.room())
              .put("source", "messageMenu");
      // The message text is included only when the selected message is of type "text".
      if ("text".equals(event.selectedType())) payload.put("text", event.text());
      dispatchCallback(
          session,
          new WeakReference<>(null),
          new ChatScope(event, null, reply),
          registration.callback(),
          payload);
    } catch (JSONException error) {
      reply.error("无法读取所选消息");
    }
  }

  /**
   * Opens settings only if the text still matches a local route of this plugin at this slot.
   * Otherwise the activity is finished on the main thread.
   */
  void runChatSettings(Activity activity, String text, String plugin, int slot) {
    scriptWorker.execute(() -> {
      var rule = PluginChatRoutes.match(collectRoutes(), text, true);
      if (rule == null
          || !rule.rule().local()
          || !rule.rule().plugin().equals(plugin)
          || rule.rule().slot() != slot) {
        MAIN.post(activity::finish);
        return;
      }
      settings(activity, plugin);
    });
  }

  /**
   * A user plugin with no stored readme gives an empty string.
   */
  String readme(String id) {
    if (!isBuiltin(id)) return prefs.getString(id + "/readme.md", "");
    try {
      return asset(id + "/readme.md");
    } catch (IOException error) {
      return "无法读取插件说明";
    }
  }

  String directory() {
    return new File(app.getFilesDir(), "plugins").getAbsolutePath();
  }

  /**
   * Runs load or unload, persists the flag with a synchronous commit so a failed write is noticed,
   * and then rebuilds routes. On any failure, a plugin that was being enabled is unloaded, routes
   * are rebuilt, and the flag is left unwritten. The callback runs on the UI thread only while the
   * activity is usable; a null message means success.
   */
  void setEnabled(Activity activity, String id, boolean enabled, Consumer<String> callback) {
    scriptWorker.execute(() -> {
      String error = null;
      try {
        if (enabled) load(id);
        else unload(id);
        if (!prefs.edit().putBoolean(id + "/enabled", enabled).commit()) {
          throw new IOException("无法保存插件状态");
        }
        rebuildChatRoutes();
      } catch (Exception failure) {
        if (enabled) unload(id);
        rebuildChatRoutes();
        logFailure(id, "切换失败", failure);
        error =
            failure instanceof EvalError script && script.getErrorLineNumber() > 0
                ? "脚本加载失败：请检查第 " + script.getErrorLineNumber() + " 行"
                : "无法切换插件状态";
      }
      var message = error;
      activity.runOnUiThread(
          () -> {
            if (usable(activity)) callback.accept(message);
          });
    });
  }

  private String asset(String path) throws IOException {
    try (var stream = app.getAssets().open("plugins/" + path)) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Does nothing if the plugin is already loaded. A blank or missing source fails before any
   * directory or interpreter is created.
   */
  private void load(String id) throws IOException, EvalError {
    if (sessions.containsKey(id)) return;
    var source = isBuiltin(id) ? asset(id + "/main.java") : prefs.getString(id + "/main.java", "");
    if (source.isBlank()) throw new IOException("缺少插件脚本");
    var directory = new File(directory(), id);
    if (!(directory.isDirectory() || directory.mkdirs())) throw new IOException("无法创建插件目录");
    var session = new Session(id);
    var api = new PluginApi(this, session);
    // The interpreter resolves classes through the loader that loaded PluginApi.
    session.script.setClassLoader(PluginApi.class.getClassLoader());
    session.script.set("pluginId", id);
    session.script.set("pluginDir", directory.getAbsolutePath());
    session.script.set("appContext", app);
    // Both names refer to the same API object.
    session.script.set("redcat", api);
    session.script.set("vsoul", api);
    // Set before evaluation because invoke skips dead sessions, so onLoad would otherwise never
    // run.
    session.alive = true;
    try {
      session.script.eval(source);
      invokeOptional(session, "onLoad");
      // A plugin that registered a before-send prefix must define onBeforeSendText, or loading
      // fails.
      if (session.beforeSendPrefix != null && !hasMethod(session, "onBeforeSendText")) {
        throw new IllegalArgumentException("缺少 onBeforeSendText 回调");
      }
      session.registering = false;
      // The session enters the map only after a full successful load. On failure, closeSession
      // cancels any timers and dialogs created during load, and the error is rethrown to the
      // caller.
      sessions.put(id, session);
    } catch (EvalError | RuntimeException error) {
      closeSession(session);
      throw error;
    }
  }

  private void unload(String id) {
    // Removed first, so no new dispatch can find the session while onUnload runs. Cleanup in
    // closeSession happens even if onUnload throws.
    var session = sessions.remove(id);
    if (session == null) return;
    try {
      invokeOptional(session, "onUnload");
    } catch (EvalError | RuntimeException error) {
      logFailure(id, "清理失败", error);
    } finally {
      closeSession(session);
    }
  }

  /**
   * Clearing alive first makes queued callbacks bail out. Clearing timers also stops a timer whose
   * task has already hopped to the worker, because its timers.remove returns null. The dialog is
   * dismissed on the main thread because it is a view.
   */
  private static void closeSession(Session session) {
    session.alive = false;
    MAIN.post(
        () -> {
          var dialog = session.nativeDialog.get();
          if (dialog != null) dialog.dismiss();
          session.nativeDialog.clear();
        });
    session.commands.clear();
    session.timers.values().forEach(MAIN::removeCallbacks);
    session.timers.clear();
  }

  private static void invokeOptional(Session session, String method) throws EvalError {
    if (hasMethod(session, method)) invoke(session, method);
  }

  /**
   * Any method in the interpreter's namespace with this name counts, whatever its parameters.
   */
  private static boolean hasMethod(Session session, String method) {
    session.interpreterLock.lock();
    try {
      return Arrays.stream(session.script.getNameSpace().getMethods())
          .anyMatch(candidate -> method.equals(candidate.getName()));
    } finally {
      session.interpreterLock.unlock();
    }
  }

  /**
   * Returns null without calling the script when the session is dead.
   */
  private static Object invoke(Session session, String method, Object... arguments)
      throws EvalError {
    session.interpreterLock.lock();
    try {
      return session.alive ? evaluate(session, method, arguments) : null;
    } finally {
      session.interpreterLock.unlock();
    }
  }

  /**
   * Arguments travel as temporary interpreter variables, so only the method name becomes source
   * text. For two arguments the evaluated text is "m(__redcat_arg0,__redcat_arg1);". The caller
   * must hold interpreterLock, and the variables are unset even if the call throws.
   */
  private static Object evaluate(Session session, String method, Object[] arguments)
      throws EvalError {
    try {
      for (int i = 0; i < arguments.length; i++) session.script.set("__redcat_arg" + i, arguments[i]);
      var call = new StringBuilder(method).append('(');
      for (int i = 0; i < arguments.length; i++) {
        if (i > 0) call.append(',');
        call.append("__redcat_arg").append(i);
      }
      return session.script.eval(call.append(");").toString());
    } finally {
      for (int i = 0; i < arguments.length; i++) session.script.unset("__redcat_arg" + i);
    }
  }

  /**
   * Script-supplied names are checked before they reach evaluate: a letter or underscore first,
   * then up to 63 more letters, digits or underscores. "onResult" passes, while "1x" or "a.b()"
   * throws.
   */
  static String callbackName(String value) {
    if (value == null || !value.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
      throw new IllegalArgumentException("回调名无效");
    }
    return value;
  }

  /**
   * Without a loaded session, a local chat-settings activity is closed. A plugin with no
   * openSettings method gets a toast, and a local chat-settings activity is closed too.
   */
  void settings(Activity activity, String id) {
    scriptWorker.execute(() -> {
      var session = sessions.get(id);
      if (session == null) {
        finishLocalChatSettings(activity);
        return;
      }
      try {
        if (!hasMethod(session, "openSettings")) {
          toast("该插件没有设置项");
          finishLocalChatSettings(activity);
          return;
        }
        invokeWithUi(session, new WeakReference<>(activity), "openSettings");
      } catch (EvalError | RuntimeException error) {
        logFailure(id, "打开设置失败", error);
        toast("无法打开插件设置");
        finishLocalChatSettings(activity);
      }
    });
  }

  private void finishLocalChatSettings(Activity activity) {
    if (activity instanceof PluginCommandActivity local && local.isLocalChatSettings()) {
      MAIN.post(local::finish);
    }
  }

  void run(Activity activity, String id, String message) {
    run(activity, id, message, null);
  }

  /**
   * A null id searches all loaded sessions; otherwise only that plugin is searched.
   */
  void run(Activity activity, String id, String message, String quote) {
    scriptWorker.execute(() -> {
      var active =
          id == null
              ? new ArrayList<>(sessions.values())
              : sessions.values().stream().filter(candidate -> id.equals(candidate.id)).toList();
      if (active.isEmpty()) {
        toast("请先启用插件");
        return;
      }
      // Orders matches by mode first, then by longer trigger text. For "/wx today", a PREFIX "/wx"
      // sorts before a PREFIX "/w".
      var order =
          Comparator.comparing(Command::mode)
              .thenComparing(Comparator.comparingInt((Command value) -> value.text().length()).reversed());
      var matches =
          active.stream()
              .flatMap(
                  session ->
                      session.commands.stream()
                          .map(command -> command.resolve(config(session.id)))
                          .filter(command -> command.argument(message) != null)
                          .map(command -> new Match(session, command)))
              .sorted(Comparator.comparing(Match::command, order))
              .toList();
      if (matches.isEmpty()) {
        toast("没有匹配的插件命令，请查看使用说明");
        return;
      }
      // If the two best matches compare equal (same mode and same text length), the command is
      // ambiguous and nothing runs.
      if (matches.size() > 1 && order.compare(matches.get(0).command(), matches.get(1).command()) == 0) {
        toast("多个插件注册了相同命令，请在插件库中指定插件运行");
        return;
      }
      var session = matches.get(0).session();
      var command = matches.get(0).command();
      try {
        var payload =
            new JSONObject()
                .put("text", message.strip())
                .put("argument", command.argument(message))
                .put("isMine", true)
                .put("source", "manual");
        if (quote != null) {
          payload.put(
              "quote",
              new JSONObject()
                  .put("type", "text")
                  .put("text", quote));
        }
        invokeWithUi(
            session,
            new WeakReference<>(activity),
            command.callback(),
            payload);
      } catch (Exception error) {
        logFailure(session.id, "命令失败", error);
        toast("插件命令执行失败");
      }
    });
  }

  /**
   * The previous activity is restored afterwards, so nested or overlapping calls do not leave a
   * stale activity on the session.
   */
  private static void invokeWithUi(
      Session session, WeakReference<Activity> activity, String method, Object... arguments)
      throws EvalError {
    var previous = session.activity;
    session.activity = activity;
    try {
      invoke(session, method, arguments);
    } finally {
      session.activity = previous;
    }
  }

  void callback(Session session, WeakReference<Activity> activity, String method, Object value) {
    callback(session, activity, null, method, value);
  }

  /**
   * Queues the call on the worker. Dialogs and other main-thread code use this to hand results
   * back to the script.
   */
  void callback(
      Session session,
      WeakReference<Activity> activity,
      ChatScope chat,
      String method,
      Object value) {
    scriptWorker.execute(() -> dispatchCallback(session, activity, chat, method, value));
  }

  /**
   * A dead session finishes any chat reply. For chat scopes, the route or menu must still be
   * current; otherwise the reply is finished without calling the script. This re-check matters for
   * timers and dialogs whose callbacks run long after the event.
   */
  private void dispatchCallback(
      Session session,
      WeakReference<Activity> activity,
      ChatScope chat,
      String method,
      Object... arguments) {
    if (!session.alive) {
      if (chat != null) chat.reply.finish();
      return;
    }
    if (chat != null) {
      if (!chat.reply.open()) return;
      var event = chat.event;
      if (event.menu() == null) {
        var match = PluginChatRoutes.match(collectRoutes(), event.text(), event.mine());
        if (match == null || !chat.rule().equals(match.rule())) {
          chat.reply.finish();
          return;
        }
      } else if (findMessageMenu(session, event.menu()) == null) {
        chat.reply.finish();
        return;
      }
    }
    // session.chat is set only for the duration of the call, so API calls made inside it see the
    // chat scope. The previous value is restored afterwards.
    var previousChat = session.chat;
    session.chat = chat;
    try {
      invokeWithUi(session, activity, method, arguments);
    } catch (EvalError | RuntimeException error) {
      logFailure(session.id, "回调失败", error);
      if (chat != null) chat.reply.error("插件回调执行失败");
      else toast("插件回调执行失败");
    } finally {
      session.chat = previousChat;
    }
  }

  /**
   * At most 32 pending timers per session, with delays from 50 ms to 24 hours. The activity and
   * chat scope are captured now, so the callback later runs in the context that scheduled it.
   */
  int setTimeout(Session session, String method, int delay) {
    if (!session.alive || session.timers.size() >= 32) {
      throw new IllegalStateException("插件定时器不可用或已达上限");
    }
    if (delay < 50 || delay > 86_400_000) {
      throw new IllegalArgumentException("定时器间隔须在 50 毫秒到 24 小时之间");
    }
    var callback = callbackName(method);
    var activity = session.activity;
    var chat = session.chat;
    var token = session.nextToken();
    // The task waits on the main handler and then hops to the worker. Removing the token there is
    // a one-shot guard: a timer that was cleared or closed in between finds no entry and does not
    // fire.
    var task = (Runnable) () -> scriptWorker.execute(() -> {
      if (session.timers.remove(token) != null) {
        dispatchCallback(session, activity, chat, callback);
      }
    });
    session.timers.put(token, task);
    MAIN.postDelayed(task, delay);
    return token;
  }

  /**
   * Also stops a task that has already been handed to the worker, because its guard will find the
   * token gone.
   */
  void clearTimeout(Session session, int token) {
    var task = session.timers.remove(token);
    if (task != null) MAIN.removeCallbacks(task);
  }

  Context app() {
    return app;
  }

  /**
   * Each plugin gets its own preference file named "redcat_plugin_<id>".
   */
  SharedPreferences config(String id) {
    return app.getSharedPreferences("redcat_plugin_" + id, Context.MODE_PRIVATE);
  }

  void network(Runnable task) {
    network.execute(task);
  }

  /**
   * Allowed only outside chat dispatch and while the bound activity is usable.
   */
  void showNativeDialog(Session session, String method) {
    var activity = session.activity;
    if (session.chat != null || !usable(activity.get())) {
      throw new IllegalStateException("原生弹框仅供用户主动打开的本地界面调用");
    }
    MAIN.post(() -> openNativeDialog(session, activity, method, 6));
  }

  /**
   * Runs on the main thread and uses tryLock, so the UI never blocks on a busy script. It retries
   * every 50 ms up to 6 times (about 300 ms) and then gives up with a toast. The script method
   * receives the activity and must return a Dialog that is not yet showing. Any earlier dialog is
   * dismissed, and for local chat settings, dismissing the dialog finishes the activity.
   */
  private void openNativeDialog(
      Session session, WeakReference<Activity> reference, String method, int retries) {
    var activity = reference.get();
    if (!session.alive || !usable(activity)) return;
    if (!session.interpreterLock.tryLock()) {
      if (retries > 0) {
        MAIN.postDelayed(() -> openNativeDialog(session, reference, method, retries - 1), 50);
      } else {
        toast("插件忙，请稍后再试");
      }
      return;
    }
    try {
      var value = evaluate(session, method, new Object[] {activity});
      if (!(value instanceof Dialog dialog) || dialog.isShowing()) {
        throw new IllegalArgumentException("弹框回调须返回尚未显示的 Android Dialog");
      }
      // Re-checked because the script ran in between and the plugin or activity may have gone.
      if (!session.alive || !usable(activity)) return;
      var previous = session.nativeDialog.get();
      if (previous != null) previous.dismiss();
      dialog.setOwnerActivity(activity);
      if (activity instanceof PluginCommandActivity local && local.isLocalChatSettings()) {
        dialog.setOnDismissListener(ignored -> local.finish());
      }
      dialog.show();
      session.nativeDialog = new WeakReference<>(dialog);
    } catch (EvalError | RuntimeException error) {
      logFailure(session.id, "打开原生弹框失败", error);
      toast("插件弹框打开失败");
      finishLocalChatSettings(activity);
    } finally {
      session.interpreterLock.unlock();
    }
  }

  /**
   * A single text-field dialog. Save dismisses it and queues the script method with the entered
   * string.
   */
  void showSettings(Session session, JSONObject options, String method) {
    var activity = session.activity;
    MAIN.post(
        () -> {
          var ui = activity.get();
          if (!session.alive || !usable(ui)) return;
          var column = SettingsUi.column(ui);
          var message = options.optString("message");
          if (!message.isBlank()) column.addView(SettingsUi.section(ui, message));
          var input = SettingsUi.field(ui);
          input.setSingleLine(true);
          input.setText(options.optString("value"));
          if (options.optBoolean("secret")) {
            input.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          }
          column.addView(input);
          var save = SettingsUi.button(ui, "保存", true);
          var dialog =
              SettingsPanel.show(ui, options.optString("title", title(session.id)), column, save, true);
          if (ui instanceof PluginCommandActivity local && local.isLocalChatSettings()) {
            dialog.setOnDismissListener(ignored -> local.finish());
          }
          save.setOnClickListener(
              view -> {
                  var result = input.getText().toString();
                  dialog.dismiss();
                  callback(session, activity, method, result);
                });
        });
  }

  /**
   * Validation runs on the caller's thread before anything is posted, so bad options throw
   * straight back into the script. There must be 1 to 12 fields, with unique identifier keys. A
   * choices array, if present, must not be empty, and each option needs a value. A label defaults
   * to its key or to the option value, and duplicate option values keep their first label.
   */
  void showSettingsForm(Session session, JSONObject options, String method) {
    var source = options.optJSONArray("fields");
    if (source == null || source.length() < 1 || source.length() > 12) {
      throw new IllegalArgumentException("设置表单须有 1 到 12 个字段");
    }
    var fields = new LinkedHashMap<String, SettingField>();
    for (int i = 0; i < source.length(); i++) {
      var value = source.optJSONObject(i);
      if (value == null) throw new IllegalArgumentException("无效的设置字段");
      var key = value.optString("key");
      if (!key.matches("[a-zA-Z_][a-zA-Z_0-9]{0,63}") || fields.containsKey(key)) {
        throw new IllegalArgumentException("设置字段名无效或重复");
      }
      var choices = new LinkedHashMap<String, String>();
      var choiceSource = value.optJSONArray("choices");
      if (choiceSource != null) {
        if (choiceSource.length() < 1) {
          throw new IllegalArgumentException("选择字段至少需要一个选项");
        }
        for (int j = 0; j < choiceSource.length(); j++) {
          var option = choiceSource.optJSONObject(j);
          if (option == null || !option.has("value")) {
            throw new IllegalArgumentException("选项缺少值");
          }
          var optionValue = option.optString("value");
          choices.putIfAbsent(optionValue, option.optString("label", optionValue));
        }
      }
      fields.put(
          key,
          new SettingField(
              value.optString("label", key),
              value.optString("value"),
              value.optBoolean("secret"),
              value.optBoolean("toggle"),
              choices));
    }
    var activity = session.activity;
    var title = options.optString("title", title(session.id));
    var message = options.optString("message");
    MAIN.post(
        () -> {
          var ui = activity.get();
          if (!session.alive || !usable(ui)) return;
          var column = SettingsUi.column(ui);
          if (!message.isBlank()) {
            column.addView(SettingsUi.text(ui, message, 13, SettingsUi.MUTED, false));
          }
          var inputs = new LinkedHashMap<String, java.util.function.Supplier<String>>();
          fields.forEach(
              (key, field) -> {
                // A toggle takes precedence over choices, and choices over a plain text field.
                // Every field reports its value as a string, "true" or "false" for toggles.
                if (field.toggle()) {
                  var switcher = ChatSettingsPage.toggle(ui, field.label());
                  switcher.setChecked(Boolean.parseBoolean(field.value()));
                  switcher.setEnabled(true);
                  column.addView(switcher);
                  inputs.put(key, () -> Boolean.toString(switcher.isChecked()));
                  return;
                }
                column.addView(SettingsUi.section(ui, field.label()));
                if (!field.choices().isEmpty()) {
                  var keys = new ArrayList<>(field.choices().keySet());
                  var spinner = new Spinner(ui, Spinner.MODE_DROPDOWN);
                  var adapter =
                      new ArrayAdapter<>(
                          ui, android.R.layout.simple_spinner_item, new ArrayList<>(field.choices().values()));
                  adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                  spinner.setAdapter(adapter);
                  // An unknown current value selects the first choice.
                  spinner.setSelection(Math.max(0, keys.indexOf(field.value())));
                  spinner.setContentDescription(field.label());
                  spinner.setMinimumHeight(SettingsUi.dp(ui, 44));
                  column.addView(spinner);
                  inputs.put(key, () -> keys.get(Math.max(0, spinner.getSelectedItemPosition())));
                  return;
                }
                var input = SettingsUi.field(ui);
                input.setSingleLine(true);
                if (field.secret()) {
                  input.setInputType(
                      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                input.setText(field.value());
                column.addView(input);
                inputs.put(key, () -> input.getText().toString());
              });
          var save = SettingsUi.button(ui, "保存", true);
          var dialog = SettingsPanel.show(ui, title, column, save, true);
          if (ui instanceof PluginCommandActivity local && local.isLocalChatSettings()) {
            dialog.setOnDismissListener(ignored -> local.finish());
          }
          save.setOnClickListener(
              view -> {
                // The result object holds one entry per field key, in declaration order.
                var result = new JSONObject();
                try {
                  for (var entry : inputs.entrySet()) {
                    result.put(entry.getKey(), entry.getValue().get());
                  }
                } catch (JSONException error) {
                  toast("无法读取设置表单");
                  return;
                }
                dialog.dismiss();
                callback(session, activity, method, result);
              });
        });
  }

  private record SettingField(
      String label,
      String value,
      boolean secret,
      boolean toggle,
      Map<String, String> choices) {}

  /**
   * The image is decoded off the main thread, and a decode that throws IllegalArgumentException
   * only shows a toast. While a save is in progress the save button is disabled; it is re-enabled
   * only if saving fails.
   */
  void showImageResult(Session session, String title, String value) {
    var activity = session.activity;
    network(
        () -> {
          try {
            var preview = PluginImages.preview(value);
            MAIN.post(
                () -> {
                  var ui = activity.get();
                  if (!session.alive || !usable(ui)) return;
                  var image = new android.widget.ImageView(ui);
                  image.setAdjustViewBounds(true);
                  image.setImageBitmap(preview.bitmap());
                  image.setContentDescription(title);
                  var save = SettingsUi.button(ui, "保存到相册", true);
                  SettingsPanel.show(ui, title, image, save, true);
                  save.setOnClickListener(
                      ignored -> {
                        save.setEnabled(false);
                        network(
                            () -> {
                              try {
                                PluginImages.save(app, preview);
                                toast("图片已保存到相册「小红猫」");
                              } catch (IOException | RuntimeException saveError) {
                                toast("保存图片失败");
                                MAIN.post(() -> save.setEnabled(true));
                              }
                            });
                      });
                });
          } catch (IllegalArgumentException invalid) {
            toast("生图结果无效，无法预览");
          }
        });
  }

  /**
   * Shows selectable text in a panel, with a button that copies it to the clipboard under the
   * title as label.
   */
  void showResult(Session session, String title, String text) {
    var activity = session.activity;
    MAIN.post(
        () -> {
          var ui = activity.get();
          if (!session.alive || !usable(ui)) return;
          var body = SettingsUi.text(ui, text, 15, SettingsUi.INK, false);
          body.setTextIsSelectable(true);
          var copy = SettingsUi.button(ui, "复制结果", true);
          SettingsPanel.show(ui, title, body, copy, false);
          copy.setOnClickListener(
              view -> {
                  ui.getSystemService(android.content.ClipboardManager.class)
                      .setPrimaryClip(android.content.ClipData.newPlainText(title, text));
                  toast("已复制");
                });
        });
  }

  JSONArray models() throws Exception {
    var models = new AiModels(app.getSharedPreferences("redcat_ai", Context.MODE_PRIVATE));
    var result = new JSONArray();
    models.profiles().forEach(profile -> result.put(profile.name()));
    return result;
  }

  String generate(String text, String model) throws Exception {
    return generate(text, model, true);
  }

  /**
   * Accepts 1 to 12000 characters of non-blank text. A blank model name uses the active profile;
   * otherwise the name must match a profile exactly. With includePersona false, the default
   * persona is used even if the user has stored one.
   */
  String generate(String text, String model, boolean includePersona) throws Exception {
    if (text.isBlank() || text.length() > 12_000) throw new IllegalArgumentException("请输入 1 到 12000 字");
    var preferences = app.getSharedPreferences("redcat_ai", Context.MODE_PRIVATE);
    var models = new AiModels(preferences);
    var selected =
        model.isBlank()
            ? models.active()
            : models.profiles().stream()
                .filter(profile -> profile.name().equals(model))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("所选模型不存在"));
    var persona = includePersona
            ? preferences.getString("persona", "使用自然、简洁的中文，直接回答问题，不编造事实。")
            : "使用自然、简洁的中文，直接回答问题，不编造事实。";
    return AiModels.request(selected, persona, text);
  }

  void toast(String message) {
    RedCatToast.show(app, message);
  }

  private static void logFailure(String id, String action, Exception error) {
    // Only the exception class is logged, not its message.
    Log.w("RedCatPlugins", id + " " + action + "：" + error.getClass().getSimpleName());
  }

  static boolean usable(Activity activity) {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed();
  }

  /**
   * rule is null for message-menu events and set for chat-route events.
   */
  record ChatScope(PluginChatEvent event, PluginChatRoutes.Rule rule, PluginChatEvent.Reply reply) {}

}
