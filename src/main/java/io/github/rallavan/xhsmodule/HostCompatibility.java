/*
 * The start of every hook in the host. It works out which host build it is in, takes the host's
 * Application from the host's app start, scans the host's dex files when the build has no fixed
 * names, installs every feature once, and keeps which features work so the scan dialog and the
 * settings sheet can show the rest.
 *
 * Host builds, from the host's ApplicationInfo: versionCode 9572902 is host9572902; versionCode
 * 9583102 is the 95809 layout (ChatRepeatMedia calls that flag layout9583102); any other build is
 * the baseline when its classes hold the baseline identities of TEXT_ROW, CHAT_LIST, DETAIL_BAR and
 * SHARE_DISPATCH, the names the MethodId constants come from. The baseline needs no scan; 9572902
 * scans for the sidebar and the roles it has no fixed names for (uploaded image, note share and its
 * callback); every other build scans with one Rule per role the code asks for.
 * Host resource ids are the baseline's on the baseline, or when the scan found FEED_LIKE_BINDER
 * using the baseline's like-label id. Rules carry no hashes, so on scanned builds only roles with
 * structural checks resolve; a name lookup the code gives no whole identity for has no rule.
 */
package io.github.rallavan.xhsmodule;

import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import io.github.rallavan.xhsmodule.HostDexScanner.MethodId;

final class HostCompatibility {
    /** The baseline's sidebar update. Its method name is not in the code. */
    static final MethodId SIDEBAR_UPDATE = new MethodId(
            "com.xingin.xhs.homepage.sidebar.HomeNavigationView", "?", "(Ljava/lang/String;Ljava/util/ArrayList;)V");
    private static final String TAG = "RedCatCompat";
    private static final String MISSING = "redcat_compat_missing";
    private static final String CHANNEL = "redcat_compat_channel";
    private static final String CHAT_DATA = "com.xingin.chatbase.bean.MsgUIData";
    private static final String SPARK = "com.xingin.xyspark.core.XYSparkNode";
    private static final String BIND = "(Landroidx/recyclerview/widget/RecyclerView$ViewHolder;ILjava/util/List;)V";
    /*
     * Name lookups whose whole identity the code gives: the scanner's private roles (record-equal,
     * so their checks apply) and the return types the fixed-name paths check.
     */
    private static final MethodId ROWS_BIND = new MethodId(
            "com.xingin.im.ui.adapter.multi.adapter.ChatPageMultiAdapter", "onBindViewHolder", BIND);
    private static final MethodId ITEMS = new MethodId("com.drakeet.multitype.MultiTypeAdapter", "D0", "()Ljava/util/List;");
    private static final MethodId CREATED = new MethodId(CHAT_DATA, "v", "()J");
    private static final MethodId SENDER = new MethodId(CHAT_DATA, "D1", "()Ljava/lang/String;");
    private static final MethodId MESSAGE_ID = new MethodId(CHAT_DATA, "k1", "()Ljava/lang/String;");
    private static final MethodId MESSAGE_KIND = new MethodId(CHAT_DATA, "o1", "()I");
    private static final MethodId CLEAR_QUOTE = new MethodId(HostDexScanner.CHAT_ACTIVITY, "Ee", "()V");
    private static final MethodId MESSAGE_MENU = new MethodId("com.xingin.im.v2.message.views.MenuView", "g4",
            "(Landroid/view/View;Landroid/view/View;)V");
    private static final MethodId PROFILE_CREATED = new MethodId(
            "com.xingin.matrix.v3.profile.page.ProfilePageV3Fragment", "onViewCreated", "(Landroid/view/View;Landroid/os/Bundle;)V");
    private static final MethodId MENU_ENTRY = new MethodId("s98.y", "f", "()Lkotlin/Pair;");
    private static final MethodId NOTE_RENDER = new MethodId("b5b.b", "onSparkRenderFinish", "(L" + SPARK.replace('.', '/') + ";)V");
    private static final MethodId NODE_LOOKUP = new MethodId(SPARK, "b", "(Ljava/lang/String;)Lcom/xingin/android/xycanvas/render/Component;");
    private static final MethodId NODE_VIEW = new MethodId(SPARK, "g", "()Landroid/view/View;");
    private static final MethodId FEED_BIND = new MethodId(
            "com.xingin.xhs.homepage.explorefeed.mainfeed.view.FeedCustomMultiTypeAdapter", "onBindViewHolder", BIND);
    /** Every role the code asks for; the scan gets one Rule, without hashes, for each. */
    private static final List<MethodId> ROLES = List.of(
            HostDexScanner.TEXT_ROW, HostDexScanner.TEXT_BUBBLE, HostDexScanner.CHAT_LIST, HostDexScanner.CAN_QUOTE,
            HostDexScanner.QUOTE, HostDexScanner.DETAIL_BAR, HostDexScanner.FEED_LIKE_BINDER,
            HostDexScanner.CITY_NOTE_MODEL, HostDexScanner.CITY_NOTE_ACTIONS, HostDexScanner.NOTE_SERVICE_FACTORY,
            HostDexScanner.SHARE_ADAPTER, HostDexScanner.SHARE_DISPATCH, HostDexScanner.VIDEO_NOTE,
            HostDexScanner.HISTORY_PRIMARY, HostDexScanner.HISTORY_DELEGATED,
            ROWS_BIND, ITEMS, CREATED, SENDER, MESSAGE_ID, MESSAGE_KIND, CLEAR_QUOTE, MESSAGE_MENU, PROFILE_CREATED,
            MENU_ENTRY, NOTE_RENDER, NODE_LOOKUP, NODE_VIEW, FEED_BIND,
            ChatBubbleDecoration.TEXT_REFRESH, ChatBubbleDecoration.VOICE_ROW, ChatBubbleDecoration.VOICE_MODEL_STYLE,
            ChatRecall.REVOKE, ChatRecall.MUTATE, ChatRecall.PROJECT, ChatRecall.MAP_HINT, ChatRecall.MAP_HISTORY,
            ChatRecall.CONVERT, ChatRepeatMedia.MAP, ChatRepeatMedia.SEND, PluginPeerIm.SEND, PluginPeerIm.RECEIVE,
            PluginPeerIm.PROFILE, PluginPeerImage.UPLOADED, AiChatHost.ROOM_TYPE, AiChatHost.SUBMIT,
            FeedNativeComment.OPEN, NativeShareBindings.FACTORY, ProfileBackgroundMenu.SHARE,
            NoteMediaMenu.SHARE, NoteMediaMenu.CALLBACK);
    /** The roles 9572902 has no fixed names for; its scan asks for these alone. */
    private static final List<MethodId> UNNAMED_9572902 = List.of(
            PluginPeerImage.UPLOADED, NoteMediaMenu.SHARE, NoteMediaMenu.CALLBACK);
    /** The baseline identities whose presence tells the baseline build. */
    private static final List<MethodId> BASELINE = List.of(
            HostDexScanner.TEXT_ROW, HostDexScanner.CHAT_LIST, HostDexScanner.DETAIL_BAR, HostDexScanner.SHARE_DISPATCH);
    /** Feature keys the installers mark; the scan dialog lists the ones not ready. */
    private static final List<String> FEATURES = List.of(
            "startup_page", "timestamps", "chat_bubbles", "chat_voice_style", "chat_gesture", "swipe_quote",
            "retain_recalled", "enter_send", "plugin_host", "plugin_history", "plugin_menu", "repeat_media",
            "plugin_image", "plugin_local", "ai_comment", "feed_exact_likes", "home_filter_video",
            "home_filter_image", "home_filter_live", "home_filter_ads", "sidebar", "note_counts", "note_time",
            "download_background", "show_user_id", "open_profile_by_id", "note_media_download");
    /** Settings keys that carry a compatibility label. */
    private static final List<String> TRACKED = List.of(
            "timestamps", "relative_time", "swipe_quote", "enter_send", "retain_recalled", "message_repeat",
            "chat_bubbles", "home_filter_video", "home_filter_image", "home_filter_live", "home_filter_ads",
            "note_absolute_time", "note_relative_time", "note_exact_likes", "note_exact_saves",
            "note_exact_comments", "feed_exact_likes", "ai_comment", "note_media_download",
            "download_background", "show_user_id", "open_profile_by_id", "startup_page", "plugin_host");
    /** Settings keys no feature marks, with the feature key that stands for them; others are their own. */
    private static final Map<String, String> STANDS_FOR = Map.of(
            "relative_time", "timestamps",
            "message_repeat", "repeat_media",
            "note_absolute_time", "note_time",
            "note_relative_time", "note_time",
            "note_exact_likes", "note_counts",
            "note_exact_saves", "note_counts",
            "note_exact_comments", "note_counts");

    private final XhsModule module;
    private final ClassLoader loader;
    private final ApplicationInfo hostInfo;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> ready = ConcurrentHashMap.newKeySet();
    private boolean baseline;
    private boolean cached;
    private Application application;
    private HostScanDialog dialog;
    private volatile ResultReceiver reply;
    // The scan products: written once by the scan or the cache, before any feature installs.
    private volatile Map<MethodId, MethodId> resolved = Map.of();
    private volatile HostDexScanner.Sidebar sidebar;
    private volatile List<String> buttons = List.of();
    private volatile MethodId sender;
    private volatile String assemblyNext;

    HostCompatibility(XhsModule module, ClassLoader hostLoader, ApplicationInfo hostInfo) {
        this.module = module;
        this.loader = hostLoader;
        this.hostInfo = hostInfo;
    }

    /**
     * Works out the build and reads the cache now; the rest waits for the host's Application,
     * which the host's app start hands to callApplicationOnCreate.
     */
    void start() throws NoSuchMethodException {
        baseline = !host9572902() && !host95809Layout() && BASELINE.stream().allMatch(id -> {
            try {
                return load(id) != null;
            } catch (NoSuchMethodException | LinkageError e) {
                return false;
            }
        });
        cached = !baseline && !BuildConfig.FORCE_HOST_SCAN && load();
        Method create = Instrumentation.class.getMethod("callApplicationOnCreate", Application.class);
        module.hook(create).intercept(chain -> {
            if (application == null && chain.getArg(0) instanceof Application app) {
                application = app;
                started();
            }
            return chain.proceed();
        });
    }

    private void started() {
        if (baseline || cached) {
            install();
            return;
        }
        dialog = new HostScanDialog(application);
        dialog.begin();
        new Thread(this::scan, "RedCatHostScan").start();
    }

    /**
     * Runs on its own thread; every dialog call is posted to the main thread. A failed scan keeps
     * nothing, neither here nor in the cache.
     */
    private void scan() {
        boolean failed = false;
        try {
            List<String> apks = apks();
            HostDexScanner.Sidebar found = HostDexScanner.findSidebar(apks);
            List<String> names = List.of();
            MethodId chatSender = null;
            String next = null;
            int total = 0;
            for (String apk : apks) {
                try (var zip = new ZipFile(apk)) {
                    total += (int) zip.stream().filter(entry -> HostDexScanner.isDexEntry(entry.getName())).count();
                }
            }
            int dexCount = total;
            List<MethodId> roles = host9572902() ? UNNAMED_9572902 : ROLES;
            var rules = roles.stream().map(role -> new HostDexScanner.Rule(role, "", "")).toList();
            Map<MethodId, MethodId> map = HostDexScanner.scan(apks, rules, done -> main.post(() -> dialog.progress(done, dexCount)));
            if (!host9572902()) {
                names = HostDexScanner.findDetailButtons(apks, map.get(HostDexScanner.DETAIL_BAR));
                chatSender = HostDexScanner.findChatSender(apks, map);
                next = HostDexScanner.findChatAssemblyNext(apks);
            }
            resolved = map;
            sidebar = found;
            buttons = names;
            sender = chatSender;
            assemblyNext = next;
            try {
                save();
            } catch (IOException | JSONException e) {
                module.log(Log.WARN, TAG, "扫描结果未能保存", e);
            }
        } catch (IOException | RuntimeException e) {
            failed = true;
            cacheFile().delete();
            module.log(Log.WARN, TAG, "宿主扫描失败", e);
        }
        boolean error = failed;
        main.post(() -> {
            install();
            dialog.complete(error, unavailable());
        });
    }

    /** Calls every installer once; a failing one is logged and the others still run. */
    private void install() {
        List<Runnable> installers = List.of(
                () -> StartupPage.install(module, loader),
                () -> ChatFeatures.install(module, loader),
                () -> {
                    if (allows("enter_send")) ChatEnterSend.install(module, loader);
                },
                () -> AiChatHost.install(module, loader, application),
                () -> PluginChatEntry.install(module, loader),
                () -> FeedComment.install(module, loader),
                () -> HomeFeedFilter.install(module, loader),
                () -> HomeSettingsEntry.install(module, loader),
                () -> NoteDetailInfo.install(module, loader),
                () -> ProfileBackgroundMenu.install(module, loader),
                () -> ProfileUserId.install(module, loader),
                () -> NoteMediaMenu.install(module, loader));
        for (Runnable installer : installers) {
            try {
                installer.run();
            } catch (RuntimeException | LinkageError e) {
                module.log(Log.WARN, TAG, "功能入口未挂载", e);
            }
        }
    }

    private List<String> apks() {
        List<String> apks = new ArrayList<>();
        apks.add(hostInfo.sourceDir);
        if (hostInfo.splitSourceDirs != null) apks.addAll(Arrays.asList(hostInfo.splitSourceDirs));
        return apks;
    }

    boolean host9572902() {
        return hostInfo.longVersionCode == 9572902;
    }

    boolean host95809Layout() {
        return hostInfo.longVersionCode == 9583102;
    }

    boolean baselineHost() {
        return baseline;
    }

    boolean baselineResources() {
        return baseline || resolved.containsKey(HostDexScanner.FEED_LIKE_BINDER);
    }

    /** May the feature try to install: always on fixed-name builds, else when its roles resolved. */
    boolean allows(String feature) {
        return baseline || host9572902() || roles(feature).stream().allMatch(resolved::containsKey);
    }

    /** The roles a feature looks up on a scanned build; the 95809 layout names some itself. */
    private List<MethodId> roles(String feature) {
        boolean named = host95809Layout();
        return switch (feature) {
            case "chat_rows" -> List.of(ROWS_BIND, HostDexScanner.TEXT_ROW, ITEMS, CREATED, SENDER, MESSAGE_ID,
                    MESSAGE_KIND, HostDexScanner.TEXT_BUBBLE);
            case "chat_gesture", "swipe_quote" -> List.of(HostDexScanner.CHAT_LIST, HostDexScanner.QUOTE,
                    HostDexScanner.CAN_QUOTE, MESSAGE_KIND, MESSAGE_ID);
            case "chat_bubbles" -> named ? List.of() : List.of(HostDexScanner.TEXT_ROW, ChatBubbleDecoration.TEXT_REFRESH);
            case "chat_voice_style" -> named ? List.of()
                    : List.of(ChatBubbleDecoration.VOICE_ROW, ChatBubbleDecoration.VOICE_MODEL_STYLE);
            case "retain_recalled" -> named ? List.of(HostDexScanner.CHAT_LIST) : List.of(ChatRecall.REVOKE,
                    ChatRecall.MUTATE, ChatRecall.PROJECT, ChatRecall.MAP_HINT, ChatRecall.MAP_HISTORY,
                    ChatRecall.CONVERT, HostDexScanner.CHAT_LIST);
            case "plugin_menu" -> named ? List.of() : List.of(MENU_ENTRY);
            case "repeat_media" -> named ? List.of()
                    : List.of(ChatRepeatMedia.MAP, ChatRepeatMedia.SEND, PluginPeerIm.SEND);
            case "plugin_image" -> List.of(PluginPeerImage.UPLOADED);
            case "feed_rows" -> List.of(HostDexScanner.FEED_LIKE_BINDER, HostDexScanner.CITY_NOTE_MODEL,
                    HostDexScanner.CITY_NOTE_ACTIONS);
            case "ai_comment" -> named ? List.of(HostDexScanner.NOTE_SERVICE_FACTORY)
                    : List.of(FeedNativeComment.OPEN, HostDexScanner.NOTE_SERVICE_FACTORY);
            case "home_feed_filter" -> List.of(HostDexScanner.VIDEO_NOTE, ITEMS, FEED_BIND);
            case "note_counts" -> List.of(HostDexScanner.DETAIL_BAR);
            case "note_time" -> List.of(NOTE_RENDER, NODE_LOOKUP, NODE_VIEW);
            case "show_user_id" -> List.of(PROFILE_CREATED, PluginPeerIm.PROFILE);
            case "open_profile_by_id" -> List.of(MESSAGE_MENU);
            default -> List.of();
        };
    }

    void mark(String feature) {
        if (ready.add(feature)) publish();
    }

    void markUnavailable(String feature) {
        if (ready.remove(feature)) publish();
    }

    boolean ready(String feature) {
        return ready.contains(feature);
    }

    /** Sends the status to the scan dialog and to a connected settings sheet. */
    private void publish() {
        main.post(() -> {
            if (dialog != null) dialog.updateStatus(unavailable());
            ResultReceiver sheet = reply;
            if (sheet != null) sheet.send(0, snapshot());
        });
    }

    private List<String> unavailable() {
        return FEATURES.stream().filter(feature -> !ready(feature)).toList();
    }

    /** The host's method for a baseline identity: the identity itself on the baseline, else the scan's. */
    Method method(MethodId id) throws NoSuchMethodException {
        MethodId real = baseline ? id : resolved.get(id);
        if (real == null) throw new NoSuchMethodException("未解析 " + id);
        return load(real);
    }

    Method method(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException {
        return method(owner.getName(), name, params);
    }

    /**
     * Finds the rule by baseline owner (or the owner it resolved to) and name; the parameters,
     * when given, must match the host's method.
     */
    Method method(String owner, String name, Class<?>... params) throws NoSuchMethodException {
        if (baseline) {
            try {
                Method method = Class.forName(owner, false, loader).getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (ClassNotFoundException e) {
                throw (NoSuchMethodException) new NoSuchMethodException(owner).initCause(e);
            }
        }
        for (MethodId rule : ROLES) {
            MethodId real = resolved.get(rule);
            if (real == null || !rule.name().equals(name) || !rule.owner().equals(owner) && !real.owner().equals(owner)) {
                continue;
            }
            Method method = load(real);
            if (params.length == 0 || Arrays.equals(method.getParameterTypes(), params)) return method;
        }
        throw new NoSuchMethodException("未解析 " + owner + "." + name);
    }

    /** Loads a real identity through the host loader, checking the return type too. */
    private Method load(MethodId id) throws NoSuchMethodException {
        try {
            MethodType type = MethodType.fromMethodDescriptorString(id.descriptor(), loader);
            Method method = Class.forName(id.owner(), false, loader).getDeclaredMethod(id.name(), type.parameterArray());
            if (method.getReturnType() != type.returnType()) throw new NoSuchMethodException(id.toString());
            method.setAccessible(true);
            return method;
        } catch (ClassNotFoundException | TypeNotPresentException e) {
            throw (NoSuchMethodException) new NoSuchMethodException(id.toString()).initCause(e);
        }
    }

    Method chatTextBind() {
        try {
            return method(HostDexScanner.TEXT_ROW);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    Method chatSender() {
        try {
            return sender == null ? null : load(sender);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    String chatAssemblyNext() {
        return assemblyNext;
    }

    List<String> detailButtons() {
        return buttons;
    }

    HostDexScanner.Sidebar sidebar() {
        return sidebar;
    }

    Class<?> shareDispatcher() {
        MethodId dispatch = baseline ? HostDexScanner.SHARE_DISPATCH : resolved.get(HostDexScanner.SHARE_DISPATCH);
        try {
            return dispatch == null ? null : Class.forName(dispatch.owner(), false, loader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The status as the settings sheet reads it: the settings keys whose feature is not ready. */
    Bundle snapshot() {
        ArrayList<String> missing = new ArrayList<>();
        for (String key : TRACKED) {
            if (!ready(STANDS_FOR.getOrDefault(key, key))) missing.add(key);
        }
        Bundle status = new Bundle();
        status.putStringArrayList(MISSING, missing);
        status.putFloat("note_time_native_sp", NoteDetailInfo.nativeTimeSp);
        return status;
    }

    /** Answers the sheet's request with a snapshot now and after each change. */
    ResultReceiver settingsChannel() {
        return remoteReceiver(new ResultReceiver(main) {
            @Override
            protected void onReceiveResult(int code, Bundle request) {
                if (request.getParcelable(CHANNEL) instanceof ResultReceiver sheet) {
                    reply = sheet;
                    sheet.send(0, snapshot());
                }
            }
        });
    }

    /**
     * A plain framework ResultReceiver around the same binder, so it crosses to a process whose
     * class loader does not know the receiver's own class.
     */
    static ResultReceiver remoteReceiver(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        try {
            receiver.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ResultReceiver.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    static boolean tracks(String key) {
        return key != null && TRACKED.contains(key);
    }

    /*
     * The cache lives in the host's own data directory, because remote preferences are read-only
     * inside the host. Its key covers the host version, each APK's path, size and time, and the
     * module version, so another host or module build rescans.
     */
    private File cacheFile() {
        return new File(hostInfo.dataDir, "redcat_host_scan.json");
    }

    private String cacheKey() {
        StringBuilder key = new StringBuilder().append(hostInfo.longVersionCode).append('|').append(BuildConfig.VERSION_CODE);
        for (String apk : apks()) {
            File file = new File(apk);
            key.append('|').append(apk).append(':').append(file.length()).append(':').append(file.lastModified());
        }
        return HostDexScanner.sha256(key.toString());
    }

    private boolean load() {
        try {
            JSONObject cache = new JSONObject(new String(Files.readAllBytes(cacheFile().toPath()), StandardCharsets.UTF_8));
            if (!cacheKey().equals(cache.getString("key"))) return false;
            Map<MethodId, MethodId> map = new HashMap<>();
            JSONArray pairs = cache.getJSONArray("resolved");
            for (int i = 0; i < pairs.length(); i++) {
                JSONArray pair = pairs.getJSONArray(i);
                map.put(id(pair, 0), id(pair, 3));
            }
            JSONArray bar = cache.optJSONArray("sidebar");
            HostDexScanner.Sidebar found = bar == null ? null : new HostDexScanner.Sidebar(id(bar, 0),
                    bar.getString(3), id(bar, 4), bar.getString(7), bar.getString(8), id(bar, 9), id(bar, 12),
                    bar.getString(15), bar.getString(16), List.of(bar.getString(17), bar.getString(18)));
            List<String> names = new ArrayList<>();
            JSONArray saved = cache.getJSONArray("buttons");
            for (int i = 0; i < saved.length(); i++) names.add(saved.getString(i));
            JSONArray chatSender = cache.optJSONArray("sender");
            resolved = Map.copyOf(map);
            sidebar = found;
            buttons = List.copyOf(names);
            sender = chatSender == null ? null : id(chatSender, 0);
            assemblyNext = cache.optString("next", null);
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            return false;
        }
    }

    private void save() throws IOException, JSONException {
        JSONArray pairs = new JSONArray();
        resolved.forEach((rule, real) -> pairs.put(put(put(new JSONArray(), rule), real)));
        JSONObject cache = new JSONObject().put("key", cacheKey()).put("resolved", pairs)
                .put("buttons", new JSONArray(buttons)).put("next", assemblyNext);
        if (sender != null) cache.put("sender", put(new JSONArray(), sender));
        HostDexScanner.Sidebar found = sidebar;
        if (found != null) {
            JSONArray bar = put(new JSONArray(), found.update()).put(found.rows());
            put(bar, found.write()).put(found.item()).put(found.gap());
            put(put(bar, found.bind()), found.click()).put(found.source()).put(found.dataField());
            found.corners().forEach(bar::put);
            cache.put("sidebar", bar);
        }
        Files.write(cacheFile().toPath(), cache.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONArray put(JSONArray array, MethodId id) {
        return array.put(id.owner()).put(id.name()).put(id.descriptor());
    }

    private static MethodId id(JSONArray array, int at) throws JSONException {
        return new MethodId(array.getString(at), array.getString(at + 1), array.getString(at + 2));
    }
}
