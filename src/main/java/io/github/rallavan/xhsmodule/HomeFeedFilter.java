/*
 * Removes video, image, live and ad items from the home feed according to remote preferences, by
 * hooking RecyclerView adapter callbacks in the host app. install resolves the feed view class,
 * its adapter getter, the adapter's item-list getter and a list replacement method. It then hooks
 * the feed view's constructor, the adapter data-change notifications and onBindViewHolder. Each
 * feed view gets one FeedUpdate, kept in a WeakHashMap keyed by its adapter. Notifications, and
 * binds of a blocked item, post that update to the main thread, where run classifies every item
 * with blockedKind and passes the survivors to the replace method.
 */
package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

final class HomeFeedFilter {

    /**
     * RULE gates the whole feature. The other four keys are both preference booleans and
     * compatibility marks, set once the matching filter is available.
     */
    static final String RULE = "home_feed_filter";
    static final String VIDEO = "home_filter_video";
    static final String IMAGE = "home_filter_image";
    static final String LIVE = "home_filter_live";
    static final String ADS = "home_filter_ads";

    private static final String TAG = "RedCatHomeFilter";

    private final XhsModule module;
    private final SharedPreferences prefs;
    /**
     * FeedUpdate.run always executes on the main thread through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Method adapter, items, replace, type, video, live;
    private final Field adFlag, adsInfo, showAdTag;
    private final Class<?> note;
    /**
     * Each flag lets its log message appear at most once per filter instance.
     */
    private boolean loggedFailure, loggedVideo, loggedImage, loggedLive, loggedAd;

    /**
     * When host9572902 is true, host members are resolved by fixed names; otherwise they come from
     * the compatibility lookup. The live and ad members are optional and stay null when
     * unavailable, while the remaining members are required and throw.
     */
    private HomeFeedFilter(XhsModule module, ClassLoader loader, String feedViewName)
            throws ReflectiveOperationException {
        this.module = module;
        HostCompatibility compatibility = module.compat();
        note = loader.loadClass("com.xingin.entities.NoteItemBean");
        boolean host9572902 = compatibility.host9572902();
        type = host9572902
                ? loader.loadClass("com.xingin.entities.MultiItemBean").getDeclaredMethod("getType")
                : compatibility.method("com.xingin.entities.MultiItemBean", "getType");
        video = host9572902
                ? note.getDeclaredMethod("isVideoNote")
                : compatibility.method(note, "isVideoNote");
        Method liveMethod = null;
        // isLiveCard is looked up only when the LIVE rule is allowed; otherwise live stays null
        // and selection ignores the live preference.
        if (compatibility.allows(LIVE)) {
            try {
                liveMethod = host9572902
                        ? note.getDeclaredMethod("isLiveCard")
                        : compatibility.method(note, "isLiveCard");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                module.log(Log.WARN, TAG, "发现流直播识别入口不可用", e);
            }
        }
        live = liveMethod;
        Field flag = null;
        Field info = null;
        Field showTag = null;
        // showAdTag is assigned last, so a non-null showAdTag means adFlag and adsInfo are set
        // too; selection enables ads only in that case.
        try {
            flag = field(note, "isAd", boolean.class);
            info = field(note, "adsInfo", loader.loadClass("com.xingin.entities.ad.AdsInfo"));
            showTag = field(info.getType(), "showTag", boolean.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            module.log(Log.WARN, TAG, "发现流广告标记不可用", e);
        }
        adFlag = flag;
        adsInfo = info;
        showAdTag = showTag;
        // feedViewType is loaded only on the fixed-name path; the other path resolves by
        // feedViewName through the compatibility lookup.
        Class<?> feedViewType = host9572902
                ? loader.loadClass("u1d.n0")
                : null;
        adapter = host9572902
                ? feedViewType.getDeclaredMethod("getMAdapter")
                : compatibility.method(feedViewName, "getMAdapter");
        items = host9572902
                ? loader.loadClass("com.drakeet.multitype.MultiTypeAdapter").getDeclaredMethod("D0")
                : compatibility.method("com.drakeet.multitype.MultiTypeAdapter", "D0");
        replace = host9572902
                ? feedViewType.getDeclaredMethod("w", List.class)
                : compatibility.method(feedViewName, "a", List.class);
        // Made accessible so run can invoke it even when it is not public.
        replace.setAccessible(true);
        prefs = module.getRemotePreferences("feed_settings");
    }

    /**
     * Does nothing unless RULE is allowed. Any lookup or hook failure is logged and leaves the
     * feed unfiltered, and features are marked only after every hook is in place.
     */
    static void install(XhsModule module, ClassLoader loader) {
        if (!module.compat().allows(RULE)) return;
        try {
            HomeFeedFilter filter = new HomeFeedFilter(module, loader, "akd.n0");
            Class<?> feedViewType = filter.adapter.getDeclaringClass();
            Constructor<?> constructor = feedViewType.getDeclaredConstructor(
                    Context.class, AttributeSet.class, int.class,
                    loader.loadClass("kotlin.jvm.internal.DefaultConstructorMarker"));
            Class<?> adapterBase = loader.loadClass("androidx.recyclerview.widget.RecyclerView$Adapter");
            // These are hooked on the base RecyclerView.Adapter, so they fire for every adapter;
            // the updates lookup narrows them to feed adapters.
            List<Method> dataChanges = List.of(
                    adapterBase.getMethod("notifyDataSetChanged"),
                    adapterBase.getMethod("notifyItemRangeInserted", int.class, int.class),
                    adapterBase.getMethod("notifyItemInserted", int.class),
                    adapterBase.getMethod("notifyItemRangeChanged", int.class, int.class, Object.class));
            Class<?> holderType = loader.loadClass("androidx.recyclerview.widget.RecyclerView$ViewHolder");
            // itemView is used to walk up from a bound holder to the enclosing feed view.
            Field holderItem = holderType.getField("itemView");
            Class<?> hostAdapterType = filter.adapter.getReturnType();
            Method bind = filter.module.compat().host9572902()
                    ? hostAdapterType.getDeclaredMethod("onBindViewHolder",
                            holderType, int.class, List.class)
                    : filter.module.compat().method(hostAdapterType, "onBindViewHolder",
                            holderType, int.class, List.class);

            // Keys are feed adapters, held weakly so an abandoned adapter and its FeedUpdate can
            // be collected; FeedUpdate itself holds its view only weakly.
            WeakHashMap<Object, FeedUpdate> updates = new WeakHashMap<>();
            // Hooks installed so far, removed again if a later hook fails.
            Runnable[] undos = new Runnable[dataChanges.size() + 1];
            // Counts the filled undo slots. The constructor hook is not recorded, since nothing is
            // installed after it.
            int undo = 0;
            try {
                for (Method change : dataChanges) {
                    undos[undo++] = module.hook(change).intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            // Notifications from other threads are ignored, which keeps
                            // FeedUpdate's flags on the main thread.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                FeedUpdate update = updates.get(chain.getThisObject());
                                if (update != null) update.schedule();
                            }
                        } catch (RuntimeException | LinkageError e) {
                            filter.logFailure(e);
                        }
                        return result;
                    })::unhook;
                }
                undos[undo++] = module.hook(bind).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        FeedUpdate update = updates.get(chain.getThisObject());
                        // A bind can arrive before the constructor hook has registered this
                        // adapter. In that case the holder's ancestors are walked to the first
                        // instance of the feed view class, and an update is registered only if
                        // that view's adapter is this very adapter. The walk stops at that first
                        // feed-view ancestor either way.
                        if (update == null) {
                            Object itemView = holderItem.get(chain.getArg(0));
                            if (itemView instanceof View child) {
                                for (ViewParent parent = child.getParent();
                                     parent instanceof View view; parent = view.getParent()) {
                                    if (!feedViewType.isInstance(view)) continue;
                                    if (filter.adapter.invoke(view) == chain.getThisObject()) {
                                        update = filter.new FeedUpdate(view);
                                        updates.put(chain.getThisObject(), update);
                                    }
                                    break;
                                }
                            }
                        }
                        if (update != null) {
                            // getArg(1) is the bound position; checkBound schedules a pass only if
                            // the item there would be removed.
                            update.checkBound(chain.getThisObject(), (Integer) chain.getArg(1));
                        }
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        filter.logFailure(e);
                    }
                    return result;
                })::unhook;
                // Each new feed view gets its FeedUpdate registered under its adapter, and a first
                // pass is scheduled right away.
                module.hook(constructor).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        Object view = chain.getThisObject();
                        FeedUpdate update = filter.new FeedUpdate(view);
                        updates.put(filter.adapter.invoke(view), update);
                        update.schedule();
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        filter.logFailure(e);
                    }
                    return result;
                });
            } catch (RuntimeException | LinkageError e) {
                // Unhooks everything installed so far before rethrowing to the outer handler, so a
                // partial install leaves no hooks behind.
                for (Runnable restore : undos) {
                    if (restore != null) restore.run();
                }
                throw e;
            }
            // VIDEO and IMAGE are available as soon as the hooks exist; LIVE and ADS depend on the
            // optional members.
            module.compat().mark(VIDEO);
            module.compat().mark(IMAGE);
            if (filter.live != null) module.compat().mark(LIVE);
            if (filter.showAdTag != null) module.compat().mark(ADS);
            module.log(Log.INFO, TAG, "首页发现流筛选入口已挂载");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            module.log(Log.WARN, TAG, "首页发现流筛选入口未挂载", e);
        }
    }

    /**
     * Read afresh on every call, so a preference change applies on the next pass. live and ads are
     * forced off when their members could not be resolved.
     */
    private Selection selection() {
        boolean video = prefs.getBoolean(VIDEO, false);
        boolean image = prefs.getBoolean(IMAGE, false);
        boolean live = this.live != null && prefs.getBoolean(LIVE, false);
        boolean ads = showAdTag != null && prefs.getBoolean(ADS, false);
        return new Selection(video, image, live, ads);
    }

    /**
     * Non-notes are OTHER, and ads are checked first when enabled. A live card is LIVE or kept.
     * Otherwise a video note is VIDEO when videos are filtered, and a note of type "normal" is
     * IMAGE when images are filtered. For example, with only image filtering on, a video note
     * returns OTHER and a normal note returns IMAGE.
     */
    private Kind blockedKind(Object item, Selection configured) throws ReflectiveOperationException {
        if (!note.isInstance(item)) return Kind.OTHER;
        if (configured.ads()) {
            Object info = adsInfo.get(item);
            if (adFlag.getBoolean(item) || info != null && showAdTag.getBoolean(info)) return Kind.AD;
        }
        if (live != null && Boolean.TRUE.equals(live.invoke(item))) {
            return configured.live() ? Kind.LIVE : Kind.OTHER;
        }
        // Skips the two reflective calls below when neither video nor image filtering is on.
        if (!configured.video() && !configured.image()) return Kind.OTHER;
        if (Boolean.TRUE.equals(video.invoke(item))) return configured.video() ? Kind.VIDEO : Kind.OTHER;
        return configured.image() && "normal".equals(type.invoke(item)) ? Kind.IMAGE : Kind.OTHER;
    }

    private record Selection(boolean video, boolean image, boolean live, boolean ads) {
        boolean active() { return video || image || live || ads; }
    }

    /**
     * Requires the exact field type, not a subtype, and makes the field accessible.
     */
    private static Field field(Class<?> type, String name, Class<?> fieldType) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        if (field.getType() != fieldType) throw new NoSuchFieldException(name);
        field.setAccessible(true);
        return field;
    }

    private enum Kind { VIDEO, IMAGE, LIVE, AD, OTHER }

    /**
     * One per feed view. queued means a run is posted and applying means run is replacing the
     * list; both suppress further scheduling, so the notifications fired by the replacement do not
     * start another pass.
     */
    private final class FeedUpdate implements Runnable {
        private final WeakReference<Object> view;
        private boolean queued, applying;

        FeedUpdate(Object view) {
            this.view = new WeakReference<>(view);
        }

        void schedule() {
            // main.post returns false if the message could not be queued; queued then stays false,
            // so a later call can retry.
            if (!queued && !applying && selection().active()) queued = main.post(this);
        }

        /**
         * Runs on each bind. Out-of-range positions and non-List item results do nothing.
         */
        void checkBound(Object feedAdapter, int position) throws ReflectiveOperationException {
            if (queued || applying) return;
            Selection configured = selection();
            if (!configured.active()) return;
            Object value = items.invoke(feedAdapter);
            if (value instanceof List<?> list && position >= 0 && position < list.size()
                    && blockedKind(list.get(position), configured) != Kind.OTHER) {
                schedule();
            }
        }

        @Override
        public void run() {
            // queued is cleared before any work; from here on, applying blocks rescheduling until
            // the finally block resets it.
            queued = false;
            Object target = view.get();
            // The view has been collected; the update stays in the map until its adapter key is
            // collected.
            if (target == null) return;
            try {
                Selection configured = selection();
                if (!configured.active()) return;
                Object values = items.invoke(adapter.invoke(target));
                if (!(values instanceof List<?> current)) return;
                ArrayList<Object> visible = new ArrayList<>(current.size());
                int filteredVideo = 0;
                int filteredImage = 0;
                int filteredLive = 0;
                int filteredAd = 0;
                for (Object item : current) {
                    switch (blockedKind(item, configured)) {
                        case VIDEO -> filteredVideo++;
                        case IMAGE -> filteredImage++;
                        case LIVE -> filteredLive++;
                        case AD -> filteredAd++;
                        case OTHER -> visible.add(item);
                    }
                }
                // If nothing would be removed, there is no replacement and no log. For example, 10
                // items with 3 ads give a 7-item visible list, which is passed to replace.
                if (visible.size() == current.size()) return;
                // Set before replace, so the notifications it triggers, which reach schedule or
                // checkBound, are ignored.
                applying = true;
                replace.invoke(target, visible);
                // Logs only when some category has removed items for the first time; the printed
                // counts cover this pass only.
                if (filteredVideo > 0 && !loggedVideo
                        || filteredImage > 0 && !loggedImage
                        || filteredLive > 0 && !loggedLive
                        || filteredAd > 0 && !loggedAd) {
                    loggedVideo |= filteredVideo > 0;
                    loggedImage |= filteredImage > 0;
                    loggedLive |= filteredLive > 0;
                    loggedAd |= filteredAd > 0;
                    module.log(Log.INFO, TAG,
                            "已过滤发现列表，视频=" + filteredVideo
                                    + "，图文=" + filteredImage
                                    + "，直播=" + filteredLive
                                    + "，广告=" + filteredAd);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                logFailure(e);
            } finally {
                applying = false;
            }
        }
    }

    /**
     * Only the first failure of this filter is logged, across all hooks and updates.
     */
    private void logFailure(Throwable e) {
        if (loggedFailure) return;
        loggedFailure = true;
        module.log(Log.WARN, TAG, "首页笔记筛选失败", e);
    }
}
