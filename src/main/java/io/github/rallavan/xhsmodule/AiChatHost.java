/*
 * Hooks the host's one-to-one chat screen, its message presenter, view model and message observer
 * so that chat texts matching configured routes start plugin requests, and so plugin results are
 * sent back into the same conversation. An own command is captured when the composer sends, tied
 * to its row by uuid when the presenter submits it, and launched only once the row comes back with
 * a server id. A peer command is launched from the observer after freshness, dedupe and rate
 * checks. Each launch is a Job that binds the module's service over Messenger, answers its draft
 * and history requests, and delivers text or image results. Rules and menus come from remote
 * preferences and are decoded again only when their encoded string changes; most shared state is
 * touched only on the main thread.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class AiChatHost {
    private static final String MODULE = "io.github.rallavan.xhsmodule";
    private static final String TAG = "RedCatAiChat";
    /**
     * Used twice: as the window between capturing a command and seeing its submitted row, and
     * again between submission and the server acknowledgement.
     */
    private static final long ACK_TIMEOUT = 30_000L;
    /**
     * Cap for outgoing and seen; both keep insertion order, so the first key is the oldest and is
     * the one evicted.
     */
    private static final int MAX_TRACKED = 256;
    /**
     * Set only after attach succeeds, so repeatHost returns null when the chat hooks could not be
     * installed.
     */
    private static AiChatHost activeHost;

    /**
     * These ids are resolved through the compat layer only on the fallback path, when neither
     * layout flag is set.
     */
    static final HostDexScanner.MethodId ROOM_TYPE = new HostDexScanner.MethodId(
            "com.xingin.im.ui.activity.ChatActivity", "jb", "()Lt2/f;");
    static final HostDexScanner.MethodId SUBMIT = new HostDexScanner.MethodId(
            "com.xingin.im.ui.presenter.ChatPresenter", "Qf",
            "(Lcom/xingin/chatbase/bean/MsgUIData;Ljava/lang/String;Lcq/d;Ljava/lang/String;ILjava/lang/String;)V");

    private final XhsModule module;
    private final PluginHostForeground appForeground;
    private final SharedPreferences remote;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Class<?> chat;
    private final Class<?> row;
    private final Class<?> normal;
    private final Method presenter;
    private final PluginHistoryHost historyReader;
    /**
     * Single-threaded, so image preparation and the deletion of undelivered files run one at a
     * time and in order.
     */
    private final Executor imageWorker = Executors.newSingleThreadExecutor();
    /**
     * Local history pages are read here, off the main thread, one request at a time.
     */
    private final Executor historyWorker = Executors.newSingleThreadExecutor();
    /**
     * Starting at -15 000 lets the first failure log at once, because elapsedRealtime is never
     * negative and the 15 s gap is already met.
     */
    private long lastHistoryError = -15_000L;
    private final Method roomId;
    private final Method roomType;
    private final Method send;
    private final Field replyMode;
    private final Field splitComposerBinding;
    private final Method composerBinding;
    private final Field composerField;
    private final Field accountInstance;
    private final Method accountProfile;
    private final Method accountId;
    private final Field rowUuid;
    private final Field rowId;
    private final Field rowRoom;
    private final Field rowSender;
    private final Field rowReceiver;
    private final Field rowText;
    private final Field rowKind;
    private final Field rowGroup;
    private final Field rowStatus;
    private final Field rowStore;
    private final Field rowTime;
    private final Field rowRevoke;
    private final Method messageDecode;
    private final Method contentType;
    private final Method contentText;
    /**
     * Submitted commands keyed by row uuid, waiting for a server id; filled by submitted and
     * drained by acknowledged.
     */
    private final LinkedHashMap<String, Submitted> outgoing = new LinkedHashMap<>();
    private final SharedPreferences chatOptions;
    /**
     * Dedupe of launched commands by account, room and server id, so a row reported twice starts
     * only one job.
     */
    private final LinkedHashSet<Seen> seen = new LinkedHashSet<>();
    /**
     * Running jobs; launch and selectMessageMenu allow at most 3 at once and only one per plugin.
     */
    private final LinkedHashSet<Job> jobs = new LinkedHashSet<>();
    /**
     * Time each plugin was last started by a peer message, used for the 5 s per-plugin limit.
     */
    private final LinkedHashMap<String, Long> lastIncoming = new LinkedHashMap<>();
    /**
     * Weak so that a finished chat activity is not kept alive; cleared on pause and compared by
     * identity in the hooks.
     */
    private volatile WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * Each decoded list sits next to the encoded string it came from; the getters decode again
     * only when that string changes.
     */
    private List<PluginChatRoutes.Rule> chatRules = Collections.emptyList();
    private String serializedRules;
    private long lastPeerDiagnostic = -5_000L;
    private long lastMenuWarning = -15_000L;
    private List<PluginMenuRoutes.Entry> menus = Collections.emptyList();
    private String serializedMenus;
    private List<PluginBeforeSend.Rule> beforeSendRules = Collections.emptyList();
    private String serializedBeforeSend;
    private PluginBeforeSendBridge beforeSendBridge;
    /**
     * Last Scope from current(); when a new one differs, pending capture, outgoing entries and own
     * jobs are dropped.
     */
    private Scope scope;
    /**
     * Own command waiting for its submitted row; it is cleared once matched or when the scope
     * changes.
     */
    private Input captured;
    /**
     * Zero means no warning has been logged yet, so the first one is never throttled.
     */
    private long lastError;
    private PluginPeerIm peerIm;
    private ChatRepeatMedia repeatMedia;
    private PluginPeerImage peerImage;

    /**
     * Resolves every reflective handle up front; any mismatch throws, and install then leaves
     * native sending untouched. Each lookup has three branches: the message-model layout, the
     * older split layout, or compat lookups by name or MethodId. Only the history reader may fail
     * on its own.
     */
    private AiChatHost(XhsModule module, ClassLoader loader) throws ReflectiveOperationException {
        this.module = module;
        boolean splitLayout = module.compat().host9572902();
        boolean messageModel = module.compat().host95809Layout();
        chatOptions = module.getRemotePreferences("chat_options");
        // The second callback closes only peer-triggered jobs, because closeJobs(false) skips jobs
        // tied to an activity.
        appForeground = new PluginHostForeground(
                () -> module.log(android.util.Log.INFO, TAG, "已确认小红书前台生命周期"),
                () -> closeJobs(false));
        remote = module.getRemotePreferences("plugin_chat");
        chat = loader.loadClass("com.xingin.im.ui.activity.ChatActivity");
        row = loader.loadClass("com.xingin.chatbase.bean.MsgUIData");
        Class<?> content = loader.loadClass("com.xingin.chatbase.bean.MessageBean");
        Method profile = PluginPeerIm.profileMethod(module.compat(), loader);
        normal = loader.loadClass("com.xingin.im.entities.ReplyModeData$Normal");
        presenter = messageModel
                ? chat.getMethod("Ee") : splitLayout ? chat.getMethod("De")
                : module.compat().method(chat, "jf");
        // History is optional: on failure historyReader stays null and history requests get an
        // empty answer.
        PluginHistoryHost history;
        try {
            history = new PluginHistoryHost(loader, presenter.getReturnType(), row, module.compat());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            module.log(android.util.Log.WARN, TAG, "本地历史入口不可用", exception);
            history = null;
        }
        historyReader = history;
        roomId = chat.getMethod(messageModel ? "p" : splitLayout ? "p" : "n");
        roomType = messageModel ? chat.getMethod("Ga") : splitLayout ? chat.getMethod("Ma")
                : module.compat().method(ROOM_TYPE);
        // current() reads the enum name of this value, so a method on another class or with a
        // non-enum return is rejected here instead of failing later.
        if (roomType.getDeclaringClass() != chat || !roomType.getReturnType().isEnum()) {
            throw new NoSuchMethodException("私信会话类型");
        }
        send = messageModel ? chat.getMethod("bf", Editable.class, String.class, content)
                : splitLayout ? chat.getMethod("af", Editable.class, String.class, content)
                : module.compat().method(chat, "Hf", Editable.class, String.class, content);
        replyMode = chat.getDeclaredField(messageModel ? "J0" : splitLayout ? "J0" : "D0");
        replyMode.setAccessible(true);
        splitComposerBinding = messageModel ? chat.getDeclaredField("a")
                : splitLayout ? chat.getDeclaredField("a") : null;
        if (splitComposerBinding != null) splitComposerBinding.setAccessible(true);
        composerBinding = messageModel || splitLayout ? null : module.compat().method(chat, "Qe");
        // With either layout flag the binding is read from field "a"; otherwise it comes from
        // calling "Qe". Its field "i" must hold an EditText, since beforePlainSend and draft cast
        // it.
        Class<?> composer = splitComposerBinding != null
                ? splitComposerBinding.getType() : composerBinding.getReturnType();
        composerField = composer.getField("i");
        if (!EditText.class.isAssignableFrom(composerField.getType())) {
            throw new NoSuchFieldException("composer");
        }
        // currentAccount reads this static field with a null receiver and then invokes the profile
        // method on the result.
        accountInstance = profile.getDeclaringClass().getField("a");
        accountProfile = profile;
        accountId = checked(accountProfile.getReturnType(), "getUserid", String.class);
        rowUuid = ChatRecall.rawField(row, "msgUUID", String.class);
        rowId = ChatRecall.rawField(row, "msgId", String.class);
        rowRoom = ChatRecall.rawField(row, "chatId", String.class);
        rowSender = ChatRecall.rawField(row, "senderId", String.class);
        rowReceiver = ChatRecall.rawField(row, "receiverId", String.class);
        rowText = ChatRecall.rawField(row, "strMsg", String.class);
        rowKind = ChatRecall.rawField(row, "msgType", int.class);
        rowGroup = ChatRecall.rawField(row, "isGroupChat", boolean.class);
        rowStatus = ChatRecall.rawField(row, "pushStatus", int.class);
        rowStore = ChatRecall.rawField(row, "storeId", int.class);
        rowTime = ChatRecall.rawField(row, "creatTime", long.class);
        // Checked against the exact bean class because received and repeatTarget treat any
        // non-null value as a revoked message.
        rowRevoke = row.getDeclaredField("managerRevokeInfo");
        if (rowRevoke.getType() != loader.loadClass("com.xingin.chatbase.bean.MsgRevokeBaseBean")) {
            throw new NoSuchFieldException("私信撤回状态");
        }
        rowRevoke.setAccessible(true);
        // The decoded content exposes "c" as an int kind and "b" as text; beforeSend takes "b" as
        // the quoted text only when the kind is 1.
        messageDecode = content.getMethod(messageModel ? "d" : splitLayout ? "d" : "c");
        contentType = checked(messageDecode.getReturnType(), "c", int.class);
        contentText = checked(messageDecode.getReturnType(), "b", String.class);
    }

    /**
     * On any failure every chat hook already registered is removed and activeHost stays unset.
     * attachPeer catches its own failures, so the peer observer can fail while own-command
     * handling stays installed.
     */
    static void install(XhsModule module, ClassLoader loader, Application application) {
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            AiChatHost host = new AiChatHost(module, loader);
            host.attach(hooks, loader);
            if (host.historyReader != null) module.compat().mark("plugin_history");
            activeHost = host;
            if (module.compat().allows("plugin_menu")) {
                PluginMessageMenuHost.install(module, loader, host, host.row);
            }
            module.log(android.util.Log.INFO, TAG, "公共插件单聊发送、送达和原生回发入口已挂载");
            host.attachPeer(loader, application);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            hooks.forEach(XposedInterface.HookHandle::unhook);
            module.log(android.util.Log.WARN, TAG, "公共插件单聊入口未全部挂载，保留原生发送", exception);
        }
    }

    /**
     * Registers hooks in a fixed order; each handle is added to hooks as soon as it exists, so
     * install can undo a partial attach.
     */
    private void attach(List<XposedInterface.HookHandle> hooks, ClassLoader loader)
            throws ReflectiveOperationException {
        boolean splitLayout = module.compat().host9572902();
        boolean messageModel = module.compat().host95809Layout();
        // The original resume runs first; only the exact chat class activates, so subclasses are
        // ignored.
        hooks.add(module.hook(chat.getMethod("onResume")).intercept(chain -> {
            Object result = chain.proceed();
            if (chain.getThisObject().getClass() == chat) guard(() -> activate((Activity) chain.getThisObject()));
            return result;
        }));
        // Deactivation runs before the original pause and only for the tracked activity.
        hooks.add(module.hook(chat.getMethod("onPause")).intercept(chain -> {
            if (chain.getThisObject() == foreground.get()) deactivate();
            return chain.proceed();
        }));
        // Returning null skips the native send. beforeSend returns true only after it has opened
        // the local command screen; otherwise the before-send decision may cancel or replace the
        // text, which passes as a fresh SpannableStringBuilder with the other two arguments
        // unchanged. Reflection or runtime failures keep the original send.
        hooks.add(module.hook(send).intercept(chain -> {
            if (chain.getThisObject() != foreground.get() || !(chain.getArg(0) instanceof Editable editable)) {
                return chain.proceed();
            }
            PluginBeforeSend.Decision decision = PluginBeforeSend.Decision.KEEP;
            try {
                if (beforeSend((Activity) chain.getThisObject(), editable, chain.getArg(2))) return null;
                decision = beforePlainSend((Activity) chain.getThisObject(), editable);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                warn();
            }
            if (decision.cancel()) return null;
            return decision.text() == null ? chain.proceed()
                    : chain.proceed(new Object[]{new SpannableStringBuilder(decision.text()),
                            chain.getArg(1), chain.getArg(2)});
        }));
        Method submit = messageModel ? presenter.getReturnType().getMethod("sf", row, String.class,
                loader.loadClass("hr.d"), String.class, int.class, String.class) : splitLayout
                ? presenter.getReturnType().getMethod("pf", row, String.class,
                loader.loadClass("hr.d"), String.class, int.class, String.class)
                : module.compat().method(SUBMIT);
        // The hook reads argument 0 as a chat row, so the declaring class and the first parameter
        // are both checked.
        if (submit.getDeclaringClass() != presenter.getReturnType()
                || submit.getParameterTypes()[0] != row) {
            throw new NoSuchMethodException("私信发送 Presenter 绑定不一致");
        }
        // On the main thread submitted runs before the original; from another thread it is posted
        // and may run after it. Either way the row object is the one passed in.
        hooks.add(module.hook(submit).intercept(chain -> {
            Object receiver = chain.getThisObject();
            Object message = chain.getArg(0);
            Checked callback = () -> submitted(receiver, message);
            if (Looper.myLooper() == Looper.getMainLooper()) guard(callback);
            else main.post(() -> guard(callback));
            return chain.proceed();
        }));
        Class<?> model = loader.loadClass("com.xingin.im.ui.viewmodel.ChatViewModel");
        // Each view model method takes a row; acknowledged is always posted, so on the main thread
        // it reads the row after the original call has returned.
        for (String name : messageModel ? List.of("R", "S") : splitLayout ? List.of("R", "S") : List.of("T", "U")) {
            hooks.add(module.hook(model.getMethod(name, row)).intercept(chain -> {
                Object message = chain.getArg(0);
                main.post(() -> guard(() -> acknowledged(message)));
                return chain.proceed();
            }));
        }
        // On the main thread, while commands are waiting and this is the foreground chat, every
        // row in the list is checked for acknowledgement before the original runs; the loop stops
        // once outgoing is empty.
        hooks.add(module.hook(!splitLayout && !messageModel ? module.compat().method(ChatRecall.PROJECT)
                : chat.getMethod(messageModel ? "Se" : "Re", List.class))
                .intercept(chain -> {
                    if (Looper.myLooper() == Looper.getMainLooper() && !outgoing.isEmpty()
                            && chain.getThisObject() == foreground.get() && chain.getArg(0) instanceof List<?> rows) {
                        for (Object value : rows) {
                            if (outgoing.isEmpty()) break;
                            guard(() -> acknowledged(value));
                        }
                    }
                    return chain.proceed();
                }));
    }

    /**
     * Installs the peer path separately; on failure only these hooks are removed and peerIm stays
     * null, which makes repeat and text delivery unavailable.
     */
    private void attachPeer(ClassLoader loader, Application application) {
        List<XposedInterface.HookHandle> peerHooks = new ArrayList<>();
        try {
            PluginPeerIm connection = new PluginPeerIm(loader, row, module.compat());
            peerHooks.add(module.hook(connection.observerEntry()).intercept(chain -> {
                // The session is read before the original runs, so received can drop the event if
                // the foreground session changed by the time the posted call runs.
                PluginHostForeground.Session session = appForeground.current();
                Object result = chain.proceed();
                Object source = chain.getArg(0);
                Object message = chain.getThisObject();
                guard(() -> connection.observeLocalSubmit(message, source));
                if (session != null) {
                    guard(() -> {
                        if (connection.isMessageEvent(message, source)) {
                            // The row is converted now and handled later on the main thread, where
                            // all shared state lives.
                            main.post(() -> guard(() -> received(session,
                                    connection.toRow(source))));
                        }
                    });
                }
                return result;
            }));
            appForeground.attach(application);
            peerIm = connection;
            module.compat().mark("plugin_host");
            module.log(android.util.Log.INFO, TAG, "全页私信事件和原会话文字回发入口已挂载");
            if (module.compat().allows("repeat_media")) {
                try {
                    repeatMedia = new ChatRepeatMedia(loader, row, module.compat());
                    module.compat().mark("repeat_media");
                    module.log(android.util.Log.INFO, TAG, "媒体消息复读入口已解析");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    module.log(android.util.Log.WARN, TAG, "媒体消息复读入口不可用："
                            + exception.getClass().getSimpleName());
                }
            }
            // Image delivery is attached only after text delivery succeeded; without it
            // deliverImage reports failure.
            if (module.compat().allows("plugin_image")) attachPeerImage(loader);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            peerHooks.forEach(XposedInterface.HookHandle::unhook);
            module.log(android.util.Log.WARN, TAG, "全页私信入口未挂载", exception);
        }
    }

    private void attachPeerImage(ClassLoader loader) {
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            PluginPeerImage connection = new PluginPeerImage(loader, row, module.compat());
            connection.attach(module, hooks);
            peerImage = connection;
            module.compat().mark("plugin_image");
            module.log(android.util.Log.INFO, TAG, "全页私信原会话图片上传与回发入口已挂载");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            hooks.forEach(XposedInterface.HookHandle::unhook);
            module.log(android.util.Log.WARN, TAG, "全页图片回发入口未挂载", exception);
        }
    }

    /**
     * Accepts only a public no-argument method whose return type is exactly the given class; a
     * subtype is rejected.
     */
    private static Method checked(Class<?> target, String name, Class<?> result)
            throws ReflectiveOperationException {
        Method method = target.getMethod(name);
        if (method.getReturnType() != result) throw new NoSuchMethodException(name);
        return method;
    }

    /**
     * Deactivating first drops state left from the previous activity. The before-send bridge opens
     * only when rules exist and the chat is a valid one-to-one scope.
     */
    private void activate(Activity activity) throws ReflectiveOperationException {
        deactivate();
        foreground = new WeakReference<>(activity);
        if (!beforeSendRules().isEmpty() && current() != null) {
            beforeSendBridge = new PluginBeforeSendBridge(activity);
            beforeSendBridge.open();
        }
    }

    /**
     * Closes only own jobs; peer jobs are bound to the application context and keep running.
     */
    private void deactivate() {
        foreground.clear();
        if (beforeSendBridge != null) beforeSendBridge.close();
        beforeSendBridge = null;
        scope = null;
        captured = null;
        outgoing.clear();
        closeJobs(true);
    }

    /**
     * Returns a Scope only for a live activity whose room type is FRIEND or STRANGER, with
     * non-blank room and account and a room other than the own account. As a side effect it
     * records the scope; moving from room A to room B, or to a new activity, gives a Scope that is
     * not equal and clears pending commands.
     */
    private Scope current() throws ReflectiveOperationException {
        Activity activity = foreground.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        Object category = roomType.invoke(activity);
        if (!(category instanceof Enum<?> type)
                || !("FRIEND".equals(type.name()) || "STRANGER".equals(type.name()))) return null;
        String room = (String) roomId.invoke(activity);
        String self = currentAccount();
        if (room == null || room.isBlank() || self == null || self.isBlank() || self.equals(room)) {
            return null;
        }
        Scope next = new Scope(activity, presenter.invoke(activity), self, room);
        Scope previous = scope;
        if (previous != null && !previous.equals(next)) {
            captured = null;
            outgoing.clear();
            closeJobs(true);
        }
        scope = next;
        return scope;
    }

    /**
     * Default "[]" is the empty encoding; the cache is refreshed whenever the stored string
     * differs from the last one seen.
     */
    private List<PluginBeforeSend.Rule> beforeSendRules() {
        String encoded = remote.getString("before_send_rules_v1", "[]");
        if (!encoded.equals(serializedBeforeSend)) {
            beforeSendRules = PluginBeforeSend.decode(encoded);
            serializedBeforeSend = encoded;
        }
        return beforeSendRules;
    }

    /**
     * Only for the main thread, an open bridge and normal reply mode. Texts over 12 000 characters
     * or that would trigger a command are left alone, so command handling always wins. The
     * editable must belong to the composer, so sends from other inputs keep their text.
     */
    private PluginBeforeSend.Decision beforePlainSend(Activity activity, Editable editable)
            throws ReflectiveOperationException {
        if (beforeSendBridge == null || Looper.myLooper() != Looper.getMainLooper()
                || !normal.isInstance(replyMode.get(activity))) return PluginBeforeSend.Decision.KEEP;
        String text = editable.toString();
        if (text.length() > PluginBeforeSend.MAX_LENGTH || protectedCommand(text)) return PluginBeforeSend.Decision.KEEP;
        PluginBeforeSend.Rule rule = PluginBeforeSend.match(beforeSendRules(), text);
        if (rule == null) return PluginBeforeSend.Decision.KEEP;
        Object box = composer(activity);
        if (!(box instanceof EditText composer) || composer.getText() != editable) {
            return PluginBeforeSend.Decision.KEEP;
        }
        Scope target = current();
        if (target == null) return PluginBeforeSend.Decision.KEEP;
        PluginBeforeSend.Decision decision = beforeSendBridge.check(rule.plugin(), text,
                target.account(), target.room());
        if (decision.cancel()) {
            module.log(android.util.Log.INFO, TAG, "发送前回调已拦截普通文字发送");
            return decision;
        }
        // A replacement is used only when it is non-blank, at most 12 000 characters and not
        // itself a command, so a rewrite can never start a plugin.
        if (decision.text() == null || decision.text().isBlank()
                || decision.text().length() > PluginBeforeSend.MAX_LENGTH || protectedCommand(decision.text())) {
            return PluginBeforeSend.Decision.KEEP;
        }
        module.log(android.util.Log.INFO, TAG, "发送前回调已替换普通文字正文");
        return decision;
    }

    /**
     * A text is a command if it is an explicit command after stripping or if any chat rule
     * extracts an argument from it.
     */
    private boolean protectedCommand(String text) {
        return PluginCommandRoute.explicit(text.strip())
                || rules().stream().anyMatch(rule -> rule.argument(text) != null);
    }

    /**
     * Iterates a copy because Job.close removes the job from jobs.
     */
    private void closeJobs(boolean mine) {
        for (Job job : List.copyOf(jobs)) {
            if (job.mine == mine) job.close();
        }
    }

    /**
     * Synchronized, like messageMenuEntries, so the cached list and its encoded string are
     * replaced together.
     */
    private synchronized List<PluginChatRoutes.Rule> rules() {
        String encoded = remote.getString("script_chat_routes_v1", "[]");
        if (!encoded.equals(serializedRules)) {
            chatRules = PluginChatRoutes.decode(encoded);
            serializedRules = encoded;
        }
        return chatRules;
    }

    /**
     * localUser selects rules for own messages versus peer messages.
     */
    private PluginChatRoutes.Match route(String text, boolean localUser) {
        return PluginChatRoutes.match(rules(), text, localUser);
    }

    /**
     * Returns true only for a local rule: the command and its plugin id and slot go to
     * PluginCommandActivity, the composer is cleared and the send is swallowed. For other rules it
     * captures an Input and returns false so the native send goes on. When replying to a text
     * message, kind 1 content of at most 12 000 characters becomes the quote; otherwise the quote
     * is empty.
     */
    private boolean beforeSend(Activity activity, Editable editable, Object content)
            throws ReflectiveOperationException {
        if (!normal.isInstance(replyMode.get(activity))) return false;
        String text = editable.toString().strip();
        if (text.length() > 12_000) return false;
        PluginChatRoutes.Match command = route(text, true);
        if (command == null) return false;
        Scope target = current();
        if (target == null) return false;
        if (command.rule().local()) {
            activity.startActivityForResult(new Intent()
                    .setClassName(MODULE, "io.github.rallavan.xhsmodule.PluginCommandActivity")
                    .putExtra("redcat_plugin_command", text)
                    .putExtra("redcat_plugin_settings_id", command.rule().plugin())
                    .putExtra("redcat_plugin_settings_slot", command.rule().slot()), 19874);
            editable.clear();
            return true;
        }
        String quote = "";
        Object decoded = content == null ? null : messageDecode.invoke(content);
        if (decoded != null && ((Integer) contentType.invoke(decoded)) == 1) {
            Object value = contentText.invoke(decoded);
            if (value instanceof String quoted && quoted.length() <= 12_000) quote = quoted;
        }
        // Deadline example: captured at elapsed time 10 000 ms, the submitted row must arrive by
        // 40 000 ms.
        captured = new Input(target, text, quote, command, SystemClock.elapsedRealtime()
                + ACK_TIMEOUT);
        return false;
    }

    /**
     * Pairs the captured Input with the row the presenter submits: same presenter, not expired,
     * unchanged scope, a one-to-one text row from the own account, the same stripped text and a
     * non-empty uuid. A match gets a new 30 s deadline from submission; when 257 entries are held,
     * the oldest is dropped.
     */
    private void submitted(Object receiver, Object message) throws ReflectiveOperationException {
        Input input = captured;
        if (input == null || input.scope().presenter() != receiver
                || input.deadline() < SystemClock.elapsedRealtime()
                || !input.scope().equals(current()) || !textRow(message)
                || !mineIn(input.scope(), message)) return;
        String text = string(rowText, message);
        String uuid = string(rowUuid, message);
        if (!input.text().equals(text.strip()) || uuid.isEmpty()) return;
        captured = null;
        outgoing.put(uuid, new Submitted(input, SystemClock.elapsedRealtime() + ACK_TIMEOUT));
        if (outgoing.size() > MAX_TRACKED) outgoing.remove(outgoing.keySet().iterator().next());
    }

    /**
     * Rows are looked up by uuid. An expired entry is dropped. A row with non-zero push status, no
     * store id, or a server id that is blank or still equal to the uuid is not acknowledged yet
     * and stays waiting. Before launching, the scope, the sender and the rule match are checked
     * again, so a rule edited in the meantime cancels the command.
     */
    private void acknowledged(Object message) throws ReflectiveOperationException {
        if (outgoing.isEmpty() || !textRow(message)) return;
        String uuid = string(rowUuid, message);
        Submitted pending = outgoing.get(uuid);
        if (pending == null) return;
        String serverId = string(rowId, message);
        if (pending.deadline() < SystemClock.elapsedRealtime()) {
            outgoing.remove(uuid);
        } else if (rowStatus.getInt(message) != 0 || rowStore.getInt(message) <= 0
                || serverId.isBlank() || serverId.equals(uuid)) {
            return;
        } else {
            outgoing.remove(uuid);
            Input input = pending.input();
            if (!input.scope().equals(current()) || !mineIn(input.scope(), message)
                    || !input.command().equals(route(input.text(), true))) return;
            launch(input.scope(), null, serverId, input.text(), input.quote(),
                    messageTime(message));
        }
    }

    private boolean hasIncomingRoute() {
        return rules().stream().anyMatch(PluginChatRoutes.Rule::incoming);
    }

    // Values below 1e11 are taken as seconds and scaled to milliseconds.
    private long messageTime(Object message) throws ReflectiveOperationException {
        // Example: 1 234 567 890 is below the limit and becomes 1 234 567 890 000 ms; a value
        // already in milliseconds passes through.
        long value = rowTime.getLong(message);
        return value < 100_000_000_000L ? value * 1_000L : value;
    }

    /**
     * Accepts only non-revoked text rows sent by the room's peer to the current account while the
     * captured session is still the current one. Texts starting with a semicolon log a throttled
     * reason when they are rejected; other texts are dropped silently.
     */
    private void received(PluginHostForeground.Session session, Object message)
            throws ReflectiveOperationException {
        if (appForeground.current() != session || !textRow(message) || rowRevoke.get(message) != null) {
            return;
        }
        String room = string(rowRoom, message);
        String self = currentAccount();
        if (self.isBlank() || room.isBlank() || room.equals(self)
                || !room.equals(string(rowSender, message))
                || !self.equals(string(rowReceiver, message))) return;
        String text = string(rowText, message);
        boolean signal = PluginChatRoutes.startsWithSemicolon(text);
        if (!hasIncomingRoute()) {
            if (signal) peerDiagnostic("当前没有允许对方触发的规则");
            return;
        }
        long sent = messageTime(message);
        String id = string(rowId, message);
        // Freshness is judged by PluginPeerEvent.isFresh against the session's wall-clock start,
        // so history replayed on resume does not run commands.
        if (!PluginPeerEvent.isFresh(sent, session.sinceWall(), System.currentTimeMillis())
                || id.isBlank() || rowStore.getInt(message) <= 0) {
            if (signal) peerDiagnostic("分号指令未满足实时消息条件");
            return;
        }
        launch(null, new PeerTarget(session, self, room), id, text, "", sent);
    }

    /**
     * Kind 1 is the text kind used throughout; group rows are excluded.
     */
    private boolean textRow(Object message) throws ReflectiveOperationException {
        return row.isInstance(message) && rowKind.getInt(message) == 1
                && !rowGroup.getBoolean(message);
    }

    /**
     * For an own message in a one-to-one room both chatId and receiverId equal the room id.
     */
    private boolean mineIn(Scope expected, Object message) throws ReflectiveOperationException {
        return expected.account().equals(string(rowSender, message))
                && expected.room().equals(string(rowRoom, message))
                && expected.room().equals(string(rowReceiver, message));
    }

    /**
     * Shared by own and peer commands: localScope is set for own ones, peerScope for peer ones.
     * Local rules never launch here, because beforeSend handles them. The id is marked seen before
     * the concurrency and rate checks, so a message rejected by those checks is not retried.
     */
    private void launch(Scope localScope, PeerTarget peerScope, String serverId, String text,
            String quote, long commandTime) {
        boolean mine = peerScope == null;
        boolean signal = !mine && PluginChatRoutes.startsWithSemicolon(text);
        if (text.length() > 12_000) {
            if (signal) peerDiagnostic("分号指令超过长度限制");
            return;
        }
        PluginChatRoutes.Match command = route(text, mine);
        if (command == null || command.rule().local()) {
            if (signal) peerDiagnostic("分号指令没有唯一可用的对方规则");
            return;
        }
        String account = mine ? localScope.account() : peerScope.account();
        String room = mine ? localScope.room() : peerScope.room();
        if (!seen.add(new Seen(account, room, serverId))) return;
        if (seen.size() > MAX_TRACKED) seen.remove(seen.iterator().next());
        String pluginId = command.rule().plugin();
        // Example: with 3 jobs running, or one job already serving this plugin, the request is
        // refused and own users get a toast.
        if (jobs.size() >= AiChatService.MAX_ACTIVE || jobs.stream().anyMatch(job -> job.plugin().equals(pluginId))) {
            if (mine) notice(localScope.activity(), "该插件正在处理请求，请稍后重试");
            else if (signal) peerDiagnostic("分号指令超过插件并发限制");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The -5 000 default lets a plugin's first peer command pass: elapsed time is at least 0,
        // so the gap is at least 5 000 ms.
        if (!mine && now - lastIncoming.getOrDefault(pluginId, -5_000L) < 5_000L) {
            if (signal) peerDiagnostic("分号指令触发限频");
            return;
        }
        if (!mine) {
            lastIncoming.put(pluginId, now);
            // Bounded to 128 plugins by dropping the oldest insertion.
            if (lastIncoming.size() > 128) lastIncoming.remove(lastIncoming.keySet().iterator().next());
        }
        Job job = new Job(localScope, peerScope, serverId, text, quote, commandTime, command);
        jobs.add(job);
        job.open();
        module.log(android.util.Log.INFO, TAG,
                (mine ? "已确认本人指令送达" : "收到对方新指令") + "，执行插件 " + pluginId);
    }

    /**
     * At most one diagnostic per 5 s, whatever the reason.
     */
    private void peerDiagnostic(String reason) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastPeerDiagnostic < 5_000L) return;
        lastPeerDiagnostic = now;
        module.log(android.util.Log.INFO, TAG, "对方插件指令未执行：" + reason);
    }

    static AiChatHost repeatHost() {
        return activeHost;
    }

    /**
     * The mode is compared exactly with the "message_repeat" option, defaulting to "off".
     */
    boolean repeatMode(String mode) {
        return mode.equals(chatOptions.getString("message_repeat", "off"));
    }

    /**
     * A message can be repeated only if it is not revoked, has push status 0 and a server id that
     * differs from its uuid, and is either text or a media kind ChatRepeatMedia supports. It must
     * also be a valid menu target; blank text and media without a payload return null.
     */
    RepeatTarget repeatTarget(Object message) throws ReflectiveOperationException {
        if (peerIm == null || !row.isInstance(message)) return null;
        int type = rowKind.getInt(message);
        if (rowRevoke.get(message) != null || rowStatus.getInt(message) != 0
                || string(rowId, message).equals(string(rowUuid, message)) || type != 1
                && (repeatMedia == null || !ChatRepeatMedia.supports(type))) return null;
        MenuTarget target = messageMenuTarget(message);
        if (target == null) return null;
        if (type == 1) return target.text().isBlank() ? null : new RepeatTarget(target, null);
        ChatRepeatMedia.Payload media = repeatMedia.payload(message, type);
        return media == null ? null : new RepeatTarget(target, media);
    }

    /**
     * startMode is the mode seen when the action began, so switching the option off in between
     * stops the send. The scope must be unchanged and the chat window focused.
     */
    void repeat(RepeatTarget repeat, String startMode) {
        MenuTarget target = repeat.message();
        try {
            Scope scope = target.scope();
            if (!repeatMode(startMode) || !scope.equals(current())
                    || !target.activity().hasWindowFocus()) return;
            PluginPeerIm connection = peerIm;
            if (repeat.media() == null) {
                if (!connection.sendText(scope.account(), scope.room(), target.text())) {
                    notice(target.activity(), "复读发送失败");
                }
            } else if (!connection.sendMedia(repeatMedia, scope.account(), scope.room(), repeat.media())) {
                notice(target.activity(), "复读发送失败");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            module.log(android.util.Log.WARN, TAG, "复读提交失败："
                    + exception.getClass().getSimpleName());
            notice(target.activity(), "复读发送失败");
        }
    }

    /**
     * The cache is refreshed when the encoded string changes; entries are compared with contains
     * later, so a menu removed from settings becomes invalid.
     */
    synchronized List<PluginMenuRoutes.Entry> messageMenuEntries() {
        String encoded = remote.getString("script_message_menus_v1", "[]");
        if (!encoded.equals(serializedMenus)) {
            serializedMenus = encoded;
            menus = PluginMenuRoutes.decode(encoded);
        }
        return menus;
    }

    /**
     * Returns a target only for stored, non-group rows of the current room that are either the own
     * account's or sent by the peer to the own account. The id must be 1 to 256 characters and the
     * kind known to PluginHistory.type; text is filled only for text rows and capped at 12 000
     * characters.
     */
    MenuTarget messageMenuTarget(Object message) throws ReflectiveOperationException {
        Scope target = current();
        if (target == null || !row.isInstance(message) || rowGroup.getBoolean(message)
                || !target.room().equals(string(rowRoom, message))
                || rowStore.getInt(message) <= 0) return null;
        String id = string(rowId, message);
        String type = PluginHistory.type(rowKind.getInt(message));
        boolean mine = mineIn(target, message);
        if (!mine && (!target.room().equals(string(rowSender, message))
                || !target.account().equals(string(rowReceiver, message)))) return null;
        if (id.isBlank() || id.length() > 256 || type == null) return null;
        String text = "text".equals(type) ? string(rowText, message) : "";
        if (text.length() > 12_000) return null;
        return new MenuTarget(target, id, type, text, messageTime(message), mine);
    }

    /**
     * Reflection failures count as inactive and log a throttled warning.
     */
    boolean activeMenuTarget(MenuTarget target) {
        try {
            return target.scope().equals(current());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            menuWarning();
            return false;
        }
    }

    /**
     * The entry must still be among the configured menus, and the same limits as launch apply: 3
     * jobs, one per plugin.
     */
    void selectMessageMenu(MenuTarget target, PluginMenuRoutes.Entry entry) {
        try {
            if (!activeMenuTarget(target) || !messageMenuEntries().contains(entry)) return;
            if (jobs.size() >= AiChatService.MAX_ACTIVE || jobs.stream().anyMatch(job -> job.plugin().equals(entry.plugin()))) {
                notice(target.activity(), "该插件正在处理请求，请稍后重试");
                return;
            }
            Job job = new Job(target, entry);
            jobs.add(job);
            job.open();
            module.log(android.util.Log.INFO, TAG, "已调用插件消息菜单：" + entry.plugin());
        } catch (RuntimeException | LinkageError exception) {
            menuWarning();
        }
    }

    void menuWarning() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastMenuWarning < 15_000L) return;
        lastMenuWarning = now;
        module.log(android.util.Log.WARN, TAG, "消息菜单插件入口异常，保留原菜单");
    }

    /**
     * A peer result may be sent only while the same foreground session lasts, for the same
     * account, and while the text still matches the same rule.
     */
    private boolean allowPeerResult(PeerTarget target, String text, PluginChatRoutes.Match command)
            throws ReflectiveOperationException {
        return appForeground.current() == target.session()
                && target.account().equals(currentAccount())
                && command.equals(route(text, false));
    }

    /**
     * The returned permit is checked later by PluginPeerImage and captures plain values, not the
     * job. For own jobs the activity is held weakly, so the permit does not keep it reachable, and
     * it must still be the foreground one, showing the same room, for the same account, with the
     * rule or menu still configured.
     */
    private PluginPeerImage.Permit imagePermit(Job job) {
        String text = job.text;
        PluginChatRoutes.Match command = job.command;
        if (!job.mine) {
            PeerTarget peer = job.peer;
            return () -> allowPeerResult(peer, text, command);
        }
        WeakReference<Activity> activity =
                new WeakReference<>(job.scope.activity());
        String account = job.scope.account();
        String room = job.scope.room();
        PluginMenuRoutes.Entry menu = job.menu;
        return () -> {
            Activity current = activity.get();
            return current != null && current == foreground.get() && !current.isFinishing()
                    && !current.isDestroyed() && room.equals(string(roomId, current))
                    && account.equals(currentAccount())
                    && (menu == null ? command.equals(route(text, true))
                    : messageMenuEntries().contains(menu));
        };
    }

    /**
     * Own failures are shown only while the job's activity is still in front; peer failures go to
     * the throttled log.
     */
    private void replyFailure(Job job, String message) {
        if (job.mine && foreground.get() == job.scope.activity()) {
            notice(job.scope.activity(), message);
        } else if (!job.mine) {
            peerDiagnostic(message);
        }
    }

    /**
     * Needs the image hook and a sender nickname for the account; a null nickname aborts. The
     * image is submitted with the job's permit, which is checked again at send time.
     */
    private boolean deliverImage(Job job, File file, int width, int height)
            throws ReflectiveOperationException {
        if (peerImage == null) {
            replyFailure(job, "原会话图片入口不可用，未发送图片");
            return false;
        }
        String account = job.mine ? job.scope.account() : job.peer.account();
        String room = job.mine ? job.scope.room() : job.peer.room();
        String name = peerIm.senderNickname(account);
        if (name == null) {
            replyFailure(job, "宿主未允许发送或账号已变化，未发送图片");
            return false;
        }
        if (!peerImage.send(account, room, name, file, width, height, imagePermit(job))) {
            replyFailure(job, "原会话图片发送条件不满足，未发送图片");
            return false;
        }
        module.log(android.util.Log.INFO, TAG,
                (job.mine ? "本人" : "对方") + "指令的图片结果已提交原会话原生上传入口");
        return true;
    }

    /**
     * Own results are dropped while the chat is in a special reply mode. PluginReplyText.protect
     * adjusts the text against the chat rules; if nothing is left the result conflicts with a
     * command and is not sent. No retry is made when the send is not observed.
     */
    private void deliverText(Job job, String text)
            throws ReflectiveOperationException {
        if (job.mine && !normal.isInstance(replyMode.get(job.scope.activity()))) {
            replyFailure(job, "处于特殊回复模式，插件结果未发送");
            return;
        }
        text = PluginReplyText.protect(text, rules());
        if (text.isBlank()) {
            replyFailure(job, "插件结果与指令冲突，未发送");
            return;
        }
        String account = job.mine ? job.scope.account() : job.peer.account();
        String room = job.mine ? job.scope.room() : job.peer.room();
        if (peerIm != null && peerIm.sendText(account, room, text)) {
            module.log(android.util.Log.INFO, TAG,
                    (job.mine ? "本人" : "对方") + "指令的文字结果已提交原会话原生发送入口");
        } else {
            replyFailure(job, "未观察到宿主发布插件文字回发，未重试");
        }
    }

    /**
     * Runs on imageWorker and owns the shared memory, closed on exit. Sizes must be between 1 byte
     * and 8 388 608 bytes (8 MiB). The bytes are copied out before unmapping; a bounds-only decode
     * supplies width and height and rejects data that is not an image.
     */
    private void prepareImage(Job job, SharedMemory shared, String suffix) {
        File output = null;
        try (SharedMemory image = shared) {
            if (image.getSize() <= 0 || image.getSize() > 8 * 1024 * 1024) {
                throw new IllegalArgumentException();
            }
            ByteBuffer mapped = image.mapReadOnly();
            byte[] bytes;
            try {
                bytes = new byte[mapped.remaining()];
                mapped.get(bytes);
            } finally {
                SharedMemory.unmap(mapped);
            }
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, dimensions);
            if (dimensions.outWidth <= 0 || dimensions.outHeight <= 0) {
                throw new IllegalArgumentException();
            }
            File directory = new File(job.context().getCacheDir(), "redcat-ai-images");
            Files.createDirectories(directory.toPath());
            // Drop reply images older than one day.
            File[] stale = directory.listFiles(file -> file.getName().startsWith("reply-")
                    && file.lastModified() < System.currentTimeMillis() - 86_400_000L);
            if (stale != null) {
                for (File old : stale) Files.deleteIfExists(old.toPath());
            }
            // Any suffix other than ".png" is stored as ".jpg".
            output = Files.createTempFile(directory.toPath(), "reply-",
                    ".png".equals(suffix) ? ".png" : ".jpg").toFile();
            Files.write(output.toPath(), bytes);
            File written = output;
            // Delivery runs on the main thread. A file that was not delivered is deleted on
            // imageWorker, and the job is closed whether or not delivery happened.
            main.post(() -> guard(() -> {
                boolean delivered = false;
                try {
                    delivered = job.valid() && deliverImage(job, written, dimensions.outWidth,
                            dimensions.outHeight);
                } finally {
                    if (!delivered) imageWorker.execute(written::delete);
                    job.close();
                }
            }));
        } catch (Exception exception) {
            // Any failure, including the size and decode checks above, removes the partial file
            // and fails the job on the main thread.
            if (output != null) output.delete();
            main.post(() -> job.fail("AI 图片无法交给小红书发送"));
        }
    }

    /**
     * One log line per 15 s; only the exception class name is written.
     */
    private void historyError(Throwable exception) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastHistoryError < 15_000L) return;
        lastHistoryError = now;
        module.log(android.util.Log.WARN, TAG, "本地历史读取失败："
                + exception.getClass().getSimpleName());
    }

    private void warn() {
        long now = SystemClock.elapsedRealtime();
        // A gap of exactly 15 000 ms is still throttled, since the check uses <=.
        if (lastError != 0L && now - lastError <= 15_000L) return;
        lastError = now;
        module.log(android.util.Log.WARN, TAG, "AI 单聊处理异常，已跳过此次回发");
    }

    private interface Checked {
        void run() throws ReflectiveOperationException;
    }

    /**
     * Every hooked callback runs through here, so a reflection or runtime failure only logs a
     * throttled warning and never escapes into the host.
     */
    private void guard(Checked action) {
        try {
            action.run();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            warn();
        }
    }

    /**
     * Returns "" when the profile is null, which current() and received treat as no account.
     */
    private String currentAccount() throws ReflectiveOperationException {
        Object profileObject = accountInstance.get(null);
        if (accountProfile != null) profileObject = accountProfile.invoke(profileObject);
        if (profileObject == null) return "";
        return string(accountId, profileObject);
    }

    /**
     * Uses whichever binding the constructor resolved; a null binding yields null, and callers
     * then keep the native text.
     */
    private Object composer(Activity activity) throws ReflectiveOperationException {
        Object binding = splitComposerBinding == null
                ? composerBinding.invoke(activity) : splitComposerBinding.get(activity);
        return binding == null ? null : composerField.get(binding);
    }

    /**
     * Non-string values, including null, become "", so callers can compare without null checks.
     */
    private static String string(Field field, Object target) throws IllegalAccessException {
        Object value = field.get(target);
        return value instanceof String text ? text : "";
    }

    private static String string(Method method, Object target)
            throws ReflectiveOperationException {
        Object value = method.invoke(target);
        return value instanceof String text ? text : "";
    }

    private static void notice(Activity activity, String value) {
        RedCatToast.show(activity, value);
    }

    /**
     * Equality compares all four parts; Activity does not override equals, so the same room in a
     * new activity is a different scope.
     */
    private record Scope(Activity activity, Object presenter, String account, String room) { }
    private record Input(Scope scope, String text, String quote,
            PluginChatRoutes.Match command, long deadline) { }
    private record Submitted(Input input, long deadline) { }
    private record Seen(String account, String room, String id) { }
    private record PeerTarget(PluginHostForeground.Session session, String account,
            String room) { }
    record MenuTarget(Scope scope, String id, String type, String text, long time,
            boolean selectedMine) {
        Activity activity() {
            return scope.activity();
        }
    }
    record RepeatTarget(MenuTarget message, ChatRepeatMedia.Payload media) { }

    /**
     * One plugin request bound to the module's service. open binds and arms a 135 s timeout;
     * onServiceConnected sends message 1 with the request; receive handles drafts (4, answered
     * with 5), history (8, answered with 9) and the result (2); close sends 3 if no result was
     * accepted and unbinds. Own jobs use the activity as context, peer jobs the application.
     */
    private final class Job implements ServiceConnection {
        private final Scope scope;
        private final PeerTarget peer;
        private final String id;
        private final String text;
        private final String quote;
        private final long time;
        private final boolean mine;
        private final PluginChatRoutes.Match command;
        private final PluginMenuRoutes.Entry menu;
        private final String selectedType;
        private final boolean selectedMine;
        /**
         * The handler runs on the main looper, so service replies reach receive on the same thread
         * as the rest of the state.
         */
        private final Messenger response = new Messenger(new Handler(Looper.getMainLooper(),
                this::receive));
        private final Runnable timeout = () -> fail("插件请求超时");
        private Messenger service;
        private boolean bound;
        /**
         * Set on the first result; later results are ignored and close no longer sends the cancel
         * message.
         */
        private boolean accepted;

        private Job(Scope scope, PeerTarget peer, String id, String text, String quote,
                long time, PluginChatRoutes.Match command, PluginMenuRoutes.Entry menu,
                String selectedType, boolean selectedMine) {
            this.scope = scope;
            this.peer = peer;
            this.id = id;
            this.text = text;
            this.quote = quote;
            this.time = time;
            // A job is own exactly when there is no peer target; menu jobs therefore count as own.
            mine = peer == null;
            this.command = command;
            this.menu = menu;
            this.selectedType = selectedType;
            this.selectedMine = selectedMine;
        }

        Job(Scope scope, PeerTarget peer, String id, String text, String quote,
                long time, PluginChatRoutes.Match command) {
            this(scope, peer, id, text, quote, time, command, null, "", false);
        }

        /**
         * Menu jobs carry no route match; plugin(), valid() and the request use the menu entry
         * instead.
         */
        Job(MenuTarget target, PluginMenuRoutes.Entry menu) {
            this(target.scope(), null, target.id(), target.text(), "", target.time(), null,
                    menu, target.type(), target.selectedMine());
        }

        String plugin() {
            return menu == null ? command.rule().plugin() : menu.plugin();
        }

        Context context() {
            return mine ? scope.activity() : peer.session().application();
        }

        /**
         * A failed bind or a thrown exception fails the job at once; the timeout is armed only
         * after a successful bind.
         */
        void open() {
            try {
                bound = context().bindService(new Intent()
                        .setClassName(MODULE, "io.github.rallavan.xhsmodule.AiChatService"), this, Context.BIND_AUTO_CREATE);
                if (!bound) fail("无法连接小红猫插件服务");
                else main.postDelayed(timeout, AiChatService.REQUEST_TIMEOUT);
            } catch (RuntimeException exception) {
                fail("无法连接小红猫插件服务");
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The job is checked again because the scope, session or rule may have changed while
            // binding. Route jobs send slot and argument; menu jobs send slot, title and the
            // selected message's kind and ownership.
            guard(() -> {
                if (!valid()) {
                    close();
                    return;
                }
                Message message = Message.obtain(null, AiChatService.REQUEST);
                Bundle data = new Bundle();
                data.putString("command", text);
                data.putString("quote", quote);
                data.putBoolean("mine", mine);
                data.putString("id", id);
                data.putString("account", mine ? scope.account() : peer.account());
                data.putString("room", mine ? scope.room() : peer.room());
                data.putLong("time", time);
                data.putString("plugin", plugin());
                if (menu == null) {
                    data.putInt("slot", command.rule().slot());
                    data.putString("argument", command.argument());
                } else {
                    data.putInt("slot", menu.slot());
                    data.putString("menuTitle", this.menu.title());
                    data.putString("selectedType", selectedType);
                    data.putBoolean("selectedMine", selectedMine);
                }
                message.setData(data);
                message.replyTo = response;
                service = new Messenger(binder);
                try {
                    service.send(message);
                } catch (RemoteException exception) {
                    fail("无法提交插件请求");
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            fail("插件服务已断开");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            fail("无法连接小红猫插件服务");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            fail("插件服务已断开");
        }

        /**
         * Every message is consumed; messages without data or with another code do nothing.
         */
        private boolean receive(Message message) {
            if (message.what == AiChatService.DRAFT && message.peekData() != null) {
                guard(() -> draft(message.peekData()));
                return true;
            }
            if (message.what == AiChatService.HISTORY && message.peekData() != null) {
                guard(() -> history(message.peekData()));
                return true;
            }
            if (message.what == AiChatService.RESPONSE && message.peekData() != null) {
                Bundle result = message.peekData();
                SharedMemory image = result.getParcelable("image");
                guard(() -> {
                    // A second result is ignored and its image closed. A job that is no longer
                    // valid is closed here; an accepted one is not, since its own path closes it.
                    if (accepted || !valid()) {
                        if (image != null) image.close();
                        if (!accepted) close();
                        return;
                    }
                    accepted = true;
                    if (image != null) {
                        String suffix = result.getString("suffix", ".jpg");
                        // The image path closes the job later, inside prepareImage, once delivery
                        // has been tried.
                        imageWorker.execute(() -> prepareImage(this, image, suffix));
                        return;
                    }
                    try {
                        String reply = result.getString("text", "");
                        if (!reply.isBlank()) {
                            deliverText(this, reply);
                        } else if (mine && result.containsKey("error")) {
                            notice(scope.activity(), result.getString("error"));
                        } else if (!mine && result.getBoolean("failed")) {
                            peerDiagnostic("模块未生成可回发的结果");
                        }
                    } finally {
                        close();
                    }
                });
            }
            return true;
        }

        /**
         * Answers a composer edit request identified by a positive token. The composer is offered
         * only for own jobs in normal reply mode; PluginDraftResult.plan decides whether to write,
         * and a write replaces the whole text and moves the cursor to the end. The token is echoed
         * in the reply.
         */
        private void draft(Bundle request) throws ReflectiveOperationException {
            if (accepted || service == null || !valid()) {
                close();
                return;
            }
            int token = request.getInt("token", 0);
            if (token <= 0) return;
            boolean visible = mine && normal.isInstance(replyMode.get(scope.activity()));
            EditText composer = mine && visible
                    && composer(scope.activity()) instanceof EditText box ? box : null;
            Editable target = composer == null ? null : composer.getText();
            String text = request.getString("text", "");
            PluginDraftResult result = PluginDraftResult.plan(
                    request.getInt("operation"), mine, visible, target, text);
            if (result.written() && target != null) {
                target.replace(0, target.length(), text);
                composer.setSelection(target.length());
            }
            Bundle reply = new Bundle();
            reply.putInt("token", token);
            reply.putBoolean("ok", result.ok());
            reply.putBoolean("written", result.written());
            reply.putString("text", result.text());
            reply.putString("error", result.error());
            Message message = Message.obtain(null, AiChatService.DRAFT_RESULT);
            message.replyTo = response;
            message.setData(reply);
            try {
                service.send(message);
            } catch (RemoteException exception) {
                fail("无法回传草稿结果");
            }
        }

        /**
         * Accepts tokens 1 to 8, a non-negative anchor, a limit PluginHistory.limit leaves
         * unchanged, and a deadline at most 2 s ahead. Example: a deadline 1 500 ms ahead is
         * served, 2 500 ms ahead is ignored with no reply. Peer jobs and a missing reader get an
         * empty answer.
         */
        private void history(Bundle request) throws ReflectiveOperationException {
            if (accepted || service == null || !valid()) {
                close();
                return;
            }
            int token = request.getInt("token", 0);
            int anchor = request.getInt("before", 0);
            int wanted = request.getInt("limit", 0);
            long deadline = request.getLong("deadline", 0L);
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (token <= 0 || token > 8 || anchor < 0
                    || wanted != PluginHistory.limit(wanted)
                    || remaining <= 0L || remaining > PluginHistory.TIMEOUT_MS) return;
            if (!mine || historyReader == null) {
                historyResult(token, "");
                return;
            }
            // The range is taken on the main thread; the page is read on historyWorker and posted
            // back, and the answer is dropped once the deadline has passed.
            PluginHistoryHost.Range range = historyReader.range(scope.presenter());
            historyWorker.execute(() -> {
                String encoded = "";
                try {
                    if (SystemClock.elapsedRealtime() < deadline) {
                        encoded = historyReader.page(scope.account(), scope.room(), range,
                                anchor, wanted, deadline);
                    }
                } catch (Exception | LinkageError exception) {
                    main.post(() -> historyError(exception));
                }
                String result = encoded;
                main.post(() -> guard(() -> {
                    if (SystemClock.elapsedRealtime() < deadline) {
                        historyResult(token, result);
                    }
                }));
            });
        }

        /**
         * Texts over 200 000 characters are left out, so the reply carries only the token.
         */
        private void historyResult(int token, String encoded) throws ReflectiveOperationException {
            if (accepted || service == null || !valid()) {
                close();
                return;
            }
            Bundle reply = new Bundle();
            reply.putInt("token", token);
            if (encoded.length() <= PluginHistory.MAX_PAYLOAD) {
                reply.putString("text", encoded);
            }
            Message message = Message.obtain(null, AiChatService.HISTORY_RESULT);
            message.replyTo = response;
            message.setData(reply);
            try {
                service.send(message);
            } catch (RemoteException exception) {
                fail("无法回传本地历史");
            }
        }

        /**
         * A job stays valid only while it is registered and its trigger still holds: for peers via
         * allowPeerResult, for own jobs the same scope and the same rule or menu.
         */
        boolean valid() throws ReflectiveOperationException {
            if (!jobs.contains(this)) return false;
            if (!mine) return allowPeerResult(peer, text, command);
            if (!scope.equals(current())) return false;
            return menu == null ? command.equals(route(text, true))
                    : messageMenuEntries().contains(menu);
        }

        /**
         * The reason is shown only for a job still registered and still visible; close always
         * runs.
         */
        void fail(String value) {
            if (jobs.contains(this)) {
                if (mine && foreground.get() == scope.activity()) notice(scope.activity(), value);
                else if (!mine && appForeground.current() == peer.session()) {
                    peerDiagnostic("连接插件服务失败或等待超时");
                }
            }
            close();
        }

        /**
         * Safe to call more than once: the job is removed, the timeout cancelled, the cancel
         * message sent only while a service is connected and no result was accepted, and unbind
         * done only while bound.
         */
        void close() {
            jobs.remove(this);
            main.removeCallbacks(timeout);
            if (!accepted && service != null) {
                Message message = Message.obtain(null, AiChatService.CANCEL);
                message.replyTo = response;
                try {
                    service.send(message);
                } catch (RemoteException ignored) {
                }
            }
            service = null;
            if (bound) {
                bound = false;
                try {
                    context().unbindService(this);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }
}
