package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 保留并恢复原始撤回消息。 */
final class ChatRecall {

    private static final String TAG = "RedCatRecall";
    private static final String ACTIVITY = "com.xingin.im.ui.activity.ChatActivity";
    private static final String DISPATCHER = "rz4.q";
    private static final String MAPPER = "mz4.g";
    private static final String UI_TYPE = "com.xingin.chatbase.bean.MsgUIData";
    private static final String RAW_TO_UI = "(Lg05/m;)Lcom/xingin/chatbase/bean/MsgUIData;";
    private static final int HINT = 4;
    private static final int RICH_HINT = 10;
    // 最多保留的撤回原文条数，超出时淘汰最早的一条。
    private static final int MAX_REVOKED = 200;
    static final HostDexScanner.MethodId REVOKE = new HostDexScanner.MethodId(DISPATCHER, "e",
            "(Ljava/lang/String;Ljava/lang/String;IILcom/xingin/chatbase/bean/MsgRevokeBaseBean;Ljava/lang/String;)V");
    static final HostDexScanner.MethodId MUTATE = new HostDexScanner.MethodId(DISPATCHER, "g",
            "(Lg05/m;Lcom/xingin/chatbase/bean/MsgContentBean;)V");
    static final HostDexScanner.MethodId PROJECT = new HostDexScanner.MethodId(ACTIVITY, "yf",
            "(Ljava/util/List;)V");
    static final HostDexScanner.MethodId MAP_HINT = new HostDexScanner.MethodId(MAPPER, "b", RAW_TO_UI);
    static final HostDexScanner.MethodId MAP_HISTORY = new HostDexScanner.MethodId(MAPPER, "q", RAW_TO_UI);
    static final HostDexScanner.MethodId CONVERT = new HostDexScanner.MethodId(MAPPER, "u", RAW_TO_UI);

    private final ChatFeatures features;
    private final ThreadLocal<Boolean> ordinaryRevoke = new ThreadLocal<>();
    private final LinkedHashMap<Key, Original> originals = new LinkedHashMap<>();
    private final LinkedHashMap<Key, Boolean> pending = new LinkedHashMap<>();
    private final Class<?> uiType;
    private final Method cloneRaw;
    private final Method convert;
    private final Object converter;
    private final Method chatList;
    private final Method adapter;
    private final Method getCount;
    private final Method isComputingLayout;
    private final Method notifyChange;
    private final Field rawChatId;
    private final Field rawGroupId;
    private final Field rawGroup;
    private final Field rawId;
    private final Field rawKind;
    private final Field rawBody;
    private final Field uiConversation;
    private final Field uiId;
    private final Field uiKind;
    private final Field uiGroup;
    private final Field uiGroupId;
    private final Field uiUser;
    private final Field uiShowTime;
    private boolean warned;
    private boolean restoredLogged;

    private ChatRecall(ChatFeatures features, Class<?> activity, Class<?> rawType, Class<?> uiType,
            Method convert, boolean legacyChatList) throws ReflectiveOperationException {
        this.features = features;
        this.uiType = uiType;
        rawChatId = rawField(rawType, "chatId", String.class);
        rawGroupId = rawField(rawType, "groupId", String.class);
        rawGroup = rawField(rawType, "isGroupChat", boolean.class);
        rawId = rawField(rawType, "msgId", String.class);
        rawKind = rawField(rawType, "contentType", int.class);
        rawBody = rawField(rawType, "content", String.class);
        cloneRaw = rawType.getMethod("clone");
        uiConversation = rawField(uiType, "chatId", String.class);
        uiId = rawField(uiType, "msgId", String.class);
        uiKind = rawField(uiType, "msgType", int.class);
        uiGroup = rawField(uiType, "isGroupChat", boolean.class);
        uiGroupId = rawField(uiType, "groupId", String.class);
        uiUser = uiType.getDeclaredField("user");
        uiShowTime = rawField(uiType, "showTime", String.class);
        uiUser.setAccessible(true);
        this.convert = convert;
        converter = convert.getDeclaringClass().getField("INSTANCE").get(null);
        if (!convert.getDeclaringClass().isInstance(converter)) {
            throw new NoSuchFieldException("撤回消息映射单例");
        }
        HostCompatibility compatibility = features.module().compat();
        chatList = legacyChatList ? activity.getMethod("ve")
                : compatibility.method(HostDexScanner.CHAT_LIST);
        adapter = uniqueGetter(activity,
                activity.getClassLoader().loadClass("com.xingin.im.ui.adapter.multi.adapter.ChatPageMultiAdapter"));
        getCount = adapter.getReturnType().getMethod("getItemCount");
        isComputingLayout = chatList.getReturnType().getMethod("isComputingLayout");
        notifyChange = adapter.getReturnType().getMethod("notifyItemChanged", int.class);
    }

    static ChatRecall install(ChatFeatures features, ClassLoader loader) {
        XhsModule module = features.module();
        boolean hostLegacy = module.compat().host9572902();
        boolean layoutLegacy = module.compat().host95809Layout();
        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        try {
            Class<?> activity = loader.loadClass(ACTIVITY);
            Class<?> uiType = loader.loadClass(UI_TYPE);
            Class<?> revokeType = loader.loadClass("com.xingin.chatbase.bean.MsgRevokeBaseBean");
            Class<?> contentType = loader.loadClass("com.xingin.chatbase.bean.MsgContentBean");
            HostCompatibility compatibility = module.compat();
            Class<?> dispatcher = layoutLegacy
                    ? loader.loadClass("com.xingin.chatbase.datacenter.r")
                    : hostLegacy ? loader.loadClass("vx4.q") : null;
            Class<?> mapper = layoutLegacy
                    ? loader.loadClass("vx4.g")
                    : hostLegacy ? loader.loadClass("qx4.g") : null;
            Class<?> rawType = layoutLegacy
                    ? loader.loadClass("oy4.m")
                    : hostLegacy ? loader.loadClass("ky4.m") : null;
            Method revokeMethod = hostLegacy || layoutLegacy
                    ? dispatcher.getDeclaredMethod("d", String.class, String.class,
                            int.class, int.class, revokeType, String.class)
                    : compatibility.method(REVOKE);
            Method mutateMethod = hostLegacy || layoutLegacy
                    ? dispatcher.getDeclaredMethod("f", rawType, contentType)
                    : compatibility.method(MUTATE);
            Method projectMethod = layoutLegacy
                    ? activity.getDeclaredMethod("Se", List.class)
                    : hostLegacy ? activity.getDeclaredMethod("Re", List.class)
                    : compatibility.method(PROJECT);
            Method hintConvert = hostLegacy || layoutLegacy
                    ? mapper.getDeclaredMethod("b", rawType)
                    : compatibility.method(MAP_HINT);
            Method roamConvert = hostLegacy || layoutLegacy
                    ? mapper.getDeclaredMethod("p", rawType)
                    : compatibility.method(MAP_HISTORY);
            Method realtimeConvert = hostLegacy || layoutLegacy
                    ? mapper.getDeclaredMethod("s", rawType)
                    : compatibility.method(CONVERT);
            Class<?> rawClass = mutateMethod.getParameterTypes()[0];
            if (mutateMethod.getDeclaringClass() != revokeMethod.getDeclaringClass()
                    || mutateMethod.getParameterTypes()[1] != contentType
                    || projectMethod.getDeclaringClass() != activity) {
                throw new NoSuchMethodException("撤回分发入口不一致");
            }
            for (Method method : List.of(hintConvert, roamConvert, realtimeConvert)) {
                if (method.getDeclaringClass() != realtimeConvert.getDeclaringClass()
                        || method.getParameterCount() != 1
                        || method.getParameterTypes()[0] != rawClass
                        || method.getReturnType() != uiType) {
                    throw new NoSuchMethodException("撤回消息映射入口不一致");
                }
            }
            ChatRecall recall = new ChatRecall(features, activity, rawClass, uiType,
                    realtimeConvert, hostLegacy);
            handles.add(module.hook(mutateMethod).intercept(chain -> {
                if (Boolean.TRUE.equals(recall.ordinaryRevoke.get())) {
                    recall.capture(chain.getArg(0), false);
                }
                return chain.proceed();
            }));
            handles.add(module.hook(revokeMethod).intercept(chain -> {
                Object type = chain.getArg(2);
                if (!(type instanceof Integer source) || source != 0 || !recall.enabled()) {
                    return chain.proceed();
                }
                // 标记当前线程正处于普通撤回分发中，供消息变更钩子捕获原文。
                Boolean previous = recall.ordinaryRevoke.get();
                recall.ordinaryRevoke.set(Boolean.TRUE);
                try {
                    return chain.proceed();
                } finally {
                    if (previous == null) {
                        recall.ordinaryRevoke.remove();
                    } else {
                        recall.ordinaryRevoke.set(previous);
                    }
                }
            }));
            for (Method method : List.of(hintConvert, roamConvert)) {
                handles.add(module.hook(method).intercept(chain -> {
                    if (recall.enabled()) {
                        recall.capture(chain.getArg(0), true);
                    }
                    return chain.proceed();
                }));
            }
            handles.add(module.hook(projectMethod).intercept(chain -> {
                Object thisObject = chain.getThisObject();
                if (!(thisObject instanceof Activity page)
                        || !(chain.getArg(0) instanceof List<?> sourceList)
                        || !recall.enabled()) {
                    return chain.proceed();
                }
                List<?> list = recall.project(sourceList);
                Object result = list == null ? chain.proceed() : chain.proceed(new Object[] {list});
                recall.refresh(page);
                return result;
            }));
            module.compat().mark("retain_recalled");
            module.log(Log.INFO, TAG, "原始撤回消息捕获及原生列表恢复入口已挂载");
            return recall;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            handles.forEach(XposedInterface.HookHandle::unhook);
            module.log(Log.WARN, TAG, "防撤回入口未挂载", error);
            return null;
        }
    }

    static Field rawField(Class<?> type, String name, Class<?> fieldType)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        if (field.getType() != fieldType) {
            throw new NoSuchFieldException(type.getName() + "." + name);
        }
        field.setAccessible(true);
        return field;
    }

    static Method uniqueGetter(Class<?> owner, Class<?> type) throws NoSuchMethodException {
        List<Method> methods = Arrays.stream(owner.getDeclaredMethods())
                .filter(method -> !Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 0 && method.getReturnType() == type)
                .toList();
        if (methods.size() != 1) {
            throw new NoSuchMethodException(owner.getName() + " getter for " + type.getName());
        }
        methods.get(0).setAccessible(true);
        return methods.get(0);
    }

    boolean enabled() {
        synchronized (this) {
            if (features.enabled("retain_recalled")) {
                return true;
            }
            originals.clear();
            pending.clear();
        }
        return false;
    }

    private void capture(Object raw, boolean fromHint) {
        try {
            int kind = rawKind.getInt(raw);
            if (fromHint ? kind != HINT : !isContent(kind)) {
                return;
            }
            Key key = key((String) (rawGroup.getBoolean(raw) ? rawGroupId : rawChatId).get(raw),
                    (String) rawId.get(raw));
            if (key == null) {
                return;
            }
            synchronized (this) {
                if (originals.containsKey(key)) {
                    return;
                }
            }
            // 撤回提示的正文中带有原消息内容及其类型。
            String revoked = null;
            if (fromHint) {
                JSONObject body = new JSONObject((String) rawBody.get(raw));
                if (body.optInt("content_type", -1) != HINT) {
                    return;
                }
                JSONObject content = new JSONObject(body.optString("content", "{}"));
                revoked = content.optString("revokeContent", "");
                if (revoked.isEmpty()) {
                    return;
                }
                kind = new JSONObject(revoked).optInt("content_type", -1);
                if (!isContent(kind)) {
                    return;
                }
            }
            Object retained = cloneRaw.invoke(raw);
            if (fromHint) {
                rawKind.setInt(retained, kind);
                rawBody.set(retained, revoked);
            }
            synchronized (this) {
                if (originals.putIfAbsent(key, new Original(retained, kind)) == null) {
                    pending.put(key, Boolean.TRUE);
                    if (originals.size() > MAX_REVOKED) {
                        Key eldest = originals.keySet().iterator().next();
                        originals.remove(eldest);
                        pending.remove(eldest);
                    }
                }
            }
        } catch (JSONException ignored) {
            // 正文无法解析时不保留。
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            warn(error);
        }
    }

    private List<?> project(List<?> source) {
        ArrayList<Object> output = null;
        synchronized (this) {
            if (originals.isEmpty()) {
                return null;
            }
        }
        for (int index = 0; index < source.size(); index++) {
            Object value = source.get(index);
            if (!uiType.isInstance(value)) {
                continue;
            }
            try {
                if (!isHint(uiKind.getInt(value))) {
                    continue;
                }
                Key key = keyOf(value);
                Original original;
                synchronized (this) {
                    original = originals.get(key);
                }
                if (original == null) {
                    continue;
                }
                Object restored = convert.invoke(converter,
                        cloneRaw.invoke(original.message()));
                if (uiKind.getInt(restored) != original.kind() || !key.equals(keyOf(restored))) {
                    continue;
                }
                // 沿用提示行的用户和显示时间。
                uiUser.set(restored, uiUser.get(value));
                uiShowTime.set(restored, uiShowTime.get(value));
                if (output == null) {
                    output = new ArrayList<>(source);
                }
                output.set(index, restored);
                synchronized (this) {
                    pending.put(key, Boolean.TRUE);
                }
                if (!restoredLogged) {
                    restoredLogged = true;
                    features.module().log(Log.INFO, TAG, "已恢复原生撤回消息行");
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                warn(error);
            }
        }
        return output;
    }

    boolean isRetained(Object value) throws ReflectiveOperationException {
        synchronized (this) {
            Key key = keyOf(value);
            Original original = originals.get(key);
            if (original == null || original.kind() != uiKind.getInt(value)) {
                return false;
            }
            pending.remove(key);
            return true;
        }
    }

    private void refresh(Activity activity) {
        synchronized (this) {
            if (pending.isEmpty()) {
                return;
            }
        }
        try {
            View recycler = (View) chatList.invoke(activity);
            recycler.post(() -> {
                if (activity.isDestroyed() || activity.isFinishing() || !enabled()) {
                    return;
                }
                try {
                    if ((Boolean) isComputingLayout.invoke(recycler)) {
                        return;
                    }
                    Object chatAdapter = adapter.invoke(activity);
                    int count = (Integer) getCount.invoke(chatAdapter);
                    synchronized (this) {
                        for (int index = 0; index < count && !pending.isEmpty(); index++) {
                            Object value = features.messageAt(chatAdapter, index);
                            if (value == null || isHint(uiKind.getInt(value))) {
                                continue;
                            }
                            // 只刷新仍待刷新的已恢复行。
                            if (pending.remove(keyOf(value)) != null) {
                                notifyChange.invoke(chatAdapter, index);
                            }
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    warn(error);
                }
            });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            warn(error);
        }
    }

    private Key keyOf(Object ui)
            throws ReflectiveOperationException {
        return key((String) (uiGroup.getBoolean(ui) ? uiGroupId : uiConversation).get(ui),
                (String) uiId.get(ui));
    }

    private static Key key(String conversation, String message) {
        return conversation == null || conversation.trim().isEmpty()
                || message == null || message.trim().isEmpty()
                ? null : new Key(conversation, message);
    }

    private static boolean isContent(int kind) {
        return kind > 0 && !isHint(kind);
    }

    private static boolean isHint(int kind) {
        return kind == HINT || kind == RICH_HINT;
    }

    private synchronized void warn(Throwable error) {
        if (!warned) {
            warned = true;
            features.module().log(Log.WARN, TAG,
                    "跳过无法恢复的撤回行：" + error.getClass().getSimpleName());
        }
    }

    private record Original(Object message, int kind) {
    }

    private record Key(String conversation, String messageId) {
    }
}
