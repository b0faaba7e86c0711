/*
 * Replaces the host's abbreviated like, save and comment counts on the note detail bar with exact
 * counts, and rewrites the native publish-time label as absolute and/or relative time, with each
 * feature controlled by shared preferences. install builds one instance. The constructor resolves
 * reflective handles from one of three name sets (a fixed known build, baseline names, or scanner
 * results) and then installs two hooks. The detail-bar bind hook stores the controller and anchor
 * button in weak references, and the render hook stores the time component in a NativeTime.
 * refresh re-applies both; it runs after bind, on preference changes, and on the relative-time
 * tick.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/// 图文详情互动数与原生时间显示。
final class NoteDetailInfo {
    /**
     * Resource id that captureTime compares against the time frame's grandparent on the baseline
     * path, where no text cache field exists.
     */
    private static final int INFO_COLUMN = 2131302543;
    /**
     * View tag key under which a count label keeps its attached ExactNoteCount; applyCounts and
     * restore use the tag to tell whether a label is currently replaced.
     */
    private static final int COUNT_TAG = 1845493762;
    private static final String DETAIL = "com.xingin.matrix.notedetail.NoteDetailActivity";
    private static final String TAG = "RedCatNoteInfo";
    /**
     * Index-aligned with buttons and values: 0 is likes, 1 is saves, 2 is comments.
     */
    private static final String[] KEYS = {"note_exact_likes", "note_exact_saves", "note_exact_comments"};
    /**
     * Text size of the most recently captured native time label, in sp; written in captureTime
     * each time a new NativeTime is created.
     */
    static float nativeTimeSp;

    private final SharedPreferences prefs;
    private final boolean showTime;
    /**
     * A single Runnable instance, so that refresh's removeCallbacks cancels any relative-time tick
     * already scheduled before showTime may schedule the next one.
     */
    private final Runnable tick = this::refresh;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Posts to the main looper so refresh always touches views there, whichever thread delivers
     * the preference change.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (p, k)
            -> main.post(this::refresh);
    private final Class<?> bindEvent;
    /**
     * Per event class, whether it declares a no-argument method returning DetailNoteFeedHolder;
     * consulted only when bindEvent is null.
     */
    private final Map<Class<?>, Boolean> detailBindEvents = new ConcurrentHashMap<>();
    private final Field model;
    private final Field id;
    private final NoteDetailInfo.ButtonReader[] buttons;
    private final Method[] values;
    private final Method time;
    private final Method created;
    private final Method rawTime;
    private final Method lookup;
    private final Method nodeView;
    private final Method componentView;
    private final Method updateText;
    private final Method applyText;
    private final Field cachedText;
    private final Field renderedView;
    private final Field children;
    private final Method rootComponent;
    private final Class<?> textComponent;
    private final Method markLayoutDirty;
    /**
     * True when the host is neither the known build nor the baseline; in that case names come from
     * HostCompatibility lookups and buttons come from scanning.
     */
    private final boolean scanned;
    /**
     * Weak so the tracked detail controller and button do not outlive the page; refresh does
     * nothing once either is cleared.
     */
    private WeakReference<?> controller = new WeakReference<>(null);
    private WeakReference<View> anchor = new WeakReference<>(null);
    /**
     * The currently captured time label and its original look; it is replaced when the component
     * or label changes, or when the host rewrites the text.
     */
    private NativeTime nativeTime;
    /**
     * Creation time in epoch milliseconds, or 0 when unknown; while it is 0, showTime keeps the
     * original text.
     */
    private long timestamp;
    /**
     * Ensures safely logs only the first failure, so a repeating hook cannot flood the log.
     */
    private boolean loggedError;

    @FunctionalInterface
    private interface Checked {
        /**
         * Lets safely wrap lambdas that throw checked reflective or package-lookup exceptions.
         */
        void run() throws ReflectiveOperationException, PackageManager.NameNotFoundException;
    }

    /// 从详情控制器读取互动按钮。
    @FunctionalInterface
    interface ButtonReader {
        /**
         * Returns the button view for a detail controller; the three implementations read it from
         * a field holder, a no-argument method, or a method found by its return type.
         */
        Object read(Object controller) throws ReflectiveOperationException;
    }

    private NoteDetailInfo(XhsModule module, ClassLoader cl, SharedPreferences prefs, boolean showTime)
            throws ReflectiveOperationException {
        this.prefs = prefs;
        // true selects fixed member names for one specific host build; otherwise names come from
        // baseline or scanned lookups.
        boolean known = module.compat().host9572902();
        this.showTime = showTime;
        HostCompatibility compat = module.compat();
        Method bind = known
                ? cl.loadClass("zn9.f").getDeclaredMethod("D2", Object.class)
                : compat.method(HostDexScanner.DETAIL_BAR);
        Class<?> owner = bind.getDeclaringClass();
        Class<?> feed = cl.loadClass("com.xingin.entities.notedetail.NoteFeed");
        // Scanning is used only when the fixed names and the baseline names both do not apply.
        scanned = !known && !compat.baselineHost();
        // With no fixed event class, bind events are recognised by their shape in
        // isDetailBindEvent.
        bindEvent = scanned ? null : cl.loadClass(known ? "qqa.e0" : "h4b.e0");
        model = scanned ? uniqueNoteField(owner, feed) : owner.getDeclaredField(known ? "o" : "v");
        // Type check so that a field that resolves by name but has the wrong type aborts the
        // constructor; install then logs the failure and leaves the host unhooked.
        if (model.getType() != feed) throw new NoSuchFieldException("EngageBarController NoteFeed");
        model.setAccessible(true);
        id = noteField(feed, "id", String.class);
        // Order must match KEYS and values: like, save, comment.
        buttons = scanned ? scannedButtons(owner, compat)
                : known ? new NoteDetailInfo.ButtonReader[]{lazyButton(owner, "i"), lazyButton(owner, "j"), lazyButton(owner, "k")}
                : new NoteDetailInfo.ButtonReader[]{buttonMethod(owner, "G2"), buttonMethod(owner, "E2"), buttonMethod(owner, "F2")};
        // Count getters on the feed, read lazily by ExactNoteCount and cast to Long in
        // applyCounts.
        values = scanned
                ? new Method[]{
                compat.method(feed, "e1"),
                compat.method(feed, "s"),
                compat.method(feed, "w")
        }
                : known
                ? new Method[]{feed.getMethod("f1"), feed.getMethod("C"), feed.getMethod("H")}
                : new Method[]{feed.getMethod("e1"), feed.getMethod("s"), feed.getMethod("w")};
        // For detail events only, the exact-count attachments are removed before the host's bind
        // runs and reapplied after it returns, so the host's own bind always works on labels that
        // carry no attachment.
        module.hook(bind).intercept(c -> {
            Object self = c.getThisObject();
            boolean detailEvent = bindEvent == null
                    ? isDetailBindEvent(c.getArg(0))
                    : bindEvent.isInstance(c.getArg(0));
            if (detailEvent) safely(() -> restoreCounts(self));
            Object result = c.proceed();
            if (detailEvent) safely(() -> bind(self));
            return result;
        });
        // Marked only after the counts hook is in place; a throw above skips the mark.
        module.compat().mark("note_counts");
        // Without the time feature, every time handle stays null and the render hook is not
        // installed; bind and refresh check showTime before touching them.
        if (!showTime) {
            time = null;
            created = null;
            rawTime = null;
            lookup = null;
            nodeView = null;
            componentView = null;
            updateText = null;
            applyText = null;
            cachedText = null;
            renderedView = null;
            children = null;
            rootComponent = null;
            markLayoutDirty = null;
            textComponent = null;
            return;
        }
        time = scanned ? compat.method(feed, "F1") : feed.getMethod(known ? "G1" : "F1");
        // created is the no-argument method "a" on the time getter's return type; timestamp reads
        // it as epoch seconds.
        created = time.getReturnType().getMethod("a");
        rawTime = scanned ? compat.method(feed, "p2") : feed.getMethod(known ? "q2" : "p2");
        Class<?> spark = cl.loadClass("com.xingin.xyspark.core.XYSparkNode");
        Class<?> component = cl.loadClass("com.xingin.android.xycanvas.render.Component");
        Class<?> text = cl.loadClass("com.xingin.android.xycanvas.kitt.component.DslTextComponent");
        this.textComponent = text;
        lookup = scanned ? compat.method(spark, "b", String.class) : spark.getMethod("b", String.class);
        nodeView = scanned ? compat.method(spark, "g") : spark.getMethod(known ? "d" : "g");
        componentView = scanned ? null : component.getMethod(known ? "H" : "M");
        updateText = scanned
                ? compat.method(text, "Q1", Map.class, Set.class)
                : text.getMethod(known ? "a1" : "Q1", Map.class, Set.class);
        applyText = scanned ? compat.method(text, "E1", Map.class)
                : text.getMethod(known ? "M0" : "E1", Map.class);
        // When a String cache field exists, the label is later found by matching its text in the
        // view tree, not through a component view method.
        cachedText = known || scanned ? optionalTextCache(text) : null;
        boolean hasTextCache = cachedText != null;
        if (cachedText != null) cachedText.setAccessible(true);
        // The field name depends on which path applies: "d" with a text cache, otherwise "g"; it
        // is null only on the baseline path without a cache.
        renderedView = cachedText != null || known || scanned
                ? component.getDeclaredField(cachedText != null ? "d" : "g") : null;
        if (renderedView != null && renderedView.getType() != View.class)
            throw new NoSuchFieldException("原生时间节点的 View");
        children = hasTextCache
                ? cl.loadClass("com.xingin.android.xycanvas.render.ComponentTree").getDeclaredField("I")
                : null;
        if (renderedView != null) renderedView.setAccessible(true);
        if (children != null) children.setAccessible(true);
        // Root of the container's component tree, which componentForView walks to map a matched
        // TextView back to its component.
        rootComponent = hasTextCache
                ? cl.loadClass("com.xingin.android.xycanvas.kitt.DslKittContainer")
                .getMethod("getRootComponent")
                : null;
        // Extra layout invalidation, available only on the known build and used by
        // invalidateTimeLayout.
        markLayoutDirty = known ? text.getMethod("J0") : null;
        // After the host finishes rendering a node, known and scanned hosts defer capture by
        // posting to the node's view, which View.post runs only once the view is attached; the
        // baseline path captures immediately.
        module.hook(known
                ? cl.loadClass("kra.b").getMethod("onSparkRenderFinish", spark)
                : compat.method("b5b.b", "onSparkRenderFinish", spark)).intercept(c -> {
            Object result = c.proceed();
            Object node = c.getArg(0);
            safely(() -> {
                if (known || scanned) {
                    Object view = nodeView.invoke(node);
                    if (view instanceof View displayed) displayed.post(() -> safely(() -> captureTime(node)));
                } else captureTime(node);
            });
            return result;
        });
        module.compat().mark("note_time");
        Log.i(TAG, "图文详情数据和原生时间入口已挂载");
    }

    /**
     * The time feature depends on the counts feature; when counts is not allowed, nothing is
     * installed.
     */
    static void install(XhsModule module, ClassLoader cl) {
        HostCompatibility compat = module.compat();
        boolean counts = compat.allows("note_counts");
        boolean time = counts && compat.allows("note_time");
        if (!counts) return;
        try {
            SharedPreferences prefs = module.getRemotePreferences("feed_settings");
            NoteDetailInfo info = new NoteDetailInfo(module, cl, prefs, time);
            // The listener is registered only after construction succeeds, so a failed setup never
            // triggers refresh.
            prefs.registerOnSharedPreferenceChangeListener(info.changed);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.w(TAG, "图文详情入口未挂载", e);
        }
    }

    /// 使用类型特征代替逐个熟悉的公开事件名放宽匹配。
    private boolean isDetailBindEvent(Object data) {
        if (data == null) return false;
        try {
            return detailBindEvents.computeIfAbsent(data.getClass(), type -> Arrays.stream(type.getDeclaredMethods())
                    .anyMatch(method -> method.getParameterCount() == 0 && method.getReturnType().getName()
                            .equals("com.xingin.notebase.entities.notedetail.DetailNoteFeedHolder")));
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /// 按类型查找唯一的 NoteFeed 字段。
    static Field uniqueNoteField(Class<?> owner, Class<?> type) throws NoSuchFieldException {
        // Both zero matches and two or more matches are treated as failure, so an ambiguous
        // controller is never bound.
        List<Field> matches = Arrays.stream(owner.getDeclaredFields())
                .filter(field -> field.getType() == type)
                .toList();
        if (matches.size() != 1) throw new NoSuchFieldException("EngageBarController NoteFeed");
        return matches.get(0);
    }

    /// 通过按钮的精确返回类型定位详情按钮。
    static NoteDetailInfo.ButtonReader typedButton(Class<?> owner,
                                                   String nestedName) throws NoSuchMethodException {
        String returnType = "com.xingin.matrix.notedetail.engagebar." + nestedName;
        List<Method> matches = Arrays.stream(owner.getDeclaredMethods())
                .filter(method -> method.getParameterCount() == 0
                        && method.getReturnType().getName().equals(returnType))
                .toList();
        if (matches.size() != 1) throw new NoSuchMethodException(returnType);
        Method method = matches.get(0);
        method.setAccessible(true);
        return controller -> method.invoke(controller);
    }

    /// 读取 NoteFeed 的非静态字段并校验类型。
    static Field noteField(Class<?> feed, String name,
                           Class<?> type) throws NoSuchFieldException {
        Field field = feed.getDeclaredField(name);
        if (field.getType() != type || Modifier.isStatic(field.getModifiers())) {
            throw new NoSuchFieldException(feed.getName() + "." + name);
        }
        field.setAccessible(true);
        return field;
    }

    /// 扫描结果恰好有三个字段时按字段读取，否则按按钮类型兜底。
    static NoteDetailInfo.ButtonReader[] scannedButtons(Class<?> owner,
                                                        HostCompatibility compat)
            throws ReflectiveOperationException {
        List<String> names = compat.detailButtons();
        if (names.size() == 3) {
            return new NoteDetailInfo.ButtonReader[]{
                    lazyButton(owner, names.get(0)),
                    lazyButton(owner, names.get(1)),
                    lazyButton(owner, names.get(2))
            };
        }
        return new NoteDetailInfo.ButtonReader[]{
                typedButton(owner, "like.LikeBtnView"),
                typedButton(owner, "collect.CollectBtnView"),
                typedButton(owner, "cmt.CommentBtnView")
        };
    }

    private static NoteDetailInfo.ButtonReader buttonMethod(Class<?> owner,
                                                            String name) throws NoSuchMethodException {
        Method method = owner.getDeclaredMethod(name);
        method.setAccessible(true);
        return controller -> method.invoke(controller);
    }

    /**
     * The field holds an object exposing public getValue(), and that method is invoked on every
     * read, so each read returns the holder's current value.
     */
    private static NoteDetailInfo.ButtonReader lazyButton(Class<?> owner,
                                                          String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Method value = field.getType().getMethod("getValue");
        return controller -> value.invoke(field.get(controller));
    }

    /**
     * Acts only when the like button resolves to a View inside the note detail activity whose
     * intent id equals the feed id; controllers for other notes or screens are ignored. refresh is
     * posted for the next loop and again after 450 ms, and each run re-reads the feed and rechecks
     * everything.
     */
    private void bind(Object controller) throws
            ReflectiveOperationException, PackageManager.NameNotFoundException {
        Object feed = model.get(controller);
        if (feed == null) return;
        Object button = buttons[0].read(controller);
        if (!(button instanceof View view)) return;
        Activity activity = FeedComment.activity(view.getContext());
        if (activity == null || !DETAIL.equals(activity.getClass().getName())) return;
        if (!matches(activity, feed)) return;
        this.controller = new WeakReference<>(controller);
        this.anchor = new WeakReference<>(view);
        applyCounts(controller, feed);
        if (showTime) this.timestamp = timestamp(feed);
        view.post(this::refresh);
        view.postDelayed(this::refresh, 450);
    }

    /**
     * A null or empty note id never matches, even when the intent's id extra is missing too.
     */
    private boolean matches(Activity activity, Object feed) throws ReflectiveOperationException {
        Object noteId = id.get(feed);
        if (!(noteId instanceof String note)
                || note.isEmpty()) return false;
        return note.equals(activity.getIntent().getStringExtra("id"));
    }

    /**
     * Cancels any pending tick first, so at most one relative-time refresh is queued. Every guard
     * failure returns without changing the display.
     */
    void refresh() {
        main.removeCallbacks(tick);
        safely(() -> {
            Object controller = this.controller.get();
            View anchor = this.anchor.get();
            if (controller == null || anchor == null || !anchor.isAttachedToWindow()) return;
            Activity activity = FeedComment.activity(anchor.getContext());
            Object feed = model.get(controller);
            if (activity == null || activity.isDestroyed() || activity.isFinishing()
                    || feed == null || !matches(activity, feed)) return;
            applyCounts(controller, feed);
            if (showTime) showTime(activity);
        });
    }

    /**
     * For each button, a disabled preference removes the attachment, an existing attachment is
     * just updated, and otherwise a new ExactNoteCount is attached. The new one's supplier calls
     * the getter on each read and re-checks the preference key.
     */
    private void applyCounts(Object controller, Object feed) throws ReflectiveOperationException {
        for (int i = 0; i < buttons.length; i++) {
            Object view = buttons[i].read(controller);
            if (!(view instanceof ViewGroup group)) continue;
            TextView count = countLabel(group);
            if (count == null) continue;
            String key = KEYS[i];
            if (!prefs.getBoolean(key, false)) {
                restore(count);
                continue;
            }
            Object saved = count.getTag(COUNT_TAG);
            if (saved instanceof ExactNoteCount exact) exact.update();
            else {
                Method value = values[i];
                count.setTag(COUNT_TAG, ExactNoteCount.attach(count, () -> (Long) value.invoke(feed),
                        () -> prefs.getBoolean(key, false)));
            }
        }
    }

    /**
     * Only the controller currently being tracked is touched; binds for other controllers leave
     * their labels as they are.
     */
    private void restoreCounts(Object controller) throws ReflectiveOperationException {
        if (this.controller.get() != controller) return;
        for (NoteDetailInfo.ButtonReader reader : buttons) {
            Object view = reader.read(controller);
            if (!(view instanceof ViewGroup group)) continue;
            TextView count = countLabel(group);
            if (count != null) restore(count);
        }
    }

    /**
     * Returns the label only when exactly one visible TextView child exists. For example, two
     * visible text children return null, so ambiguous layouts are left alone.
     */
    private static TextView countLabel(ViewGroup group) {
        TextView result = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!(child instanceof TextView text) || child.getVisibility() != View.VISIBLE) continue;
            if (result != null) return null;
            result = text;
        }
        return result;
    }

    /**
     * No-op when no ExactNoteCount is attached. The tag is cleared before close, so the label is
     * never left tagged with a closed attachment.
     */
    private void restore(TextView view) {
        Object saved = view.getTag(COUNT_TAG);
        if (!(saved instanceof ExactNoteCount exact)) return;
        view.setTag(COUNT_TAG, null);
        exact.close();
    }

    /**
     * A missing field, a field of the wrong type, or a static field all yield null, which selects
     * the non-cache lookup path.
     */
    private static Field optionalTextCache(Class<?> text) throws NoSuchFieldException {
        try {
            Field field = text.getDeclaredField("H0");
            return field.getType() == String.class && !Modifier.isStatic(field.getModifiers())
                    ? field : null;
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    /**
     * Three ways to find the label: on the baseline path, through the component view method after
     * checking the frame's layout position; on the scanned path, through the rendered-view field,
     * requiring the label to be attached under this node; with a text cache, by finding the single
     * themed TextView whose text equals the cached string and mapping it back to its component.
     */
    private void captureTime(Object node) throws ReflectiveOperationException {
        Object root = nodeView.invoke(node);
        if (!(root instanceof ViewGroup group)) return;
        if (!scanned && cachedText == null) {
            if (!(group instanceof FrameLayout)) return;
            ViewParent parent = group.getParent();
            if (!(parent instanceof View time) || !(time.getParent() instanceof View content)
                    || content.getId() != INFO_COLUMN) return;
        }
        Activity activity = FeedComment.activity(group.getContext());
        if (activity == null || !DETAIL.equals(activity.getClass().getName())) return;
        Object component = lookup.invoke(node, "time_text");
        if (!textComponent.isInstance(component)) return;
        TextView label;
        if (cachedText == null) {
            Object view = scanned ? renderedView.get(component) : componentView.invoke(component);
            if (!(view instanceof TextView displayed)) return;
            label = displayed;
            if (scanned && (!label.isAttachedToWindow() || !isDescendant(group, label))) return;
        } else {
            Object value = cachedText.get(component);
            if (!(value instanceof String original) || original.isBlank()) return;
            ArrayList<TextView> matches = new ArrayList<>(1);
            findTimeViews(group, original, matches, 0);
            if (matches.size() != 1) return;
            label = matches.get(0);
            component = componentForView(rootComponent.invoke(group), label, 0);
            if (!textComponent.isInstance(component)) return;
        }
        String current = label.getText().toString();
        // A new capture is recorded on first sight, on a different component or label, or when the
        // label shows text that is neither the original nor our replacement, meaning the host
        // rewrote it.
        if (nativeTime == null || nativeTime.component.get() != component
                || nativeTime.label.get() != label
                || (!current.equals(nativeTime.replacement) && !current.equals(nativeTime.original))) {
            // Drops the previous capture's inserted row so two separate time rows never coexist.
            if (nativeTime != null) nativeTime.removeSeparateTime();
            nativeTime = new NativeTime(group, component, label, current);
            DisplayMetrics metrics = label.getResources().getDisplayMetrics();
            // 记录原生时间的字号（sp）。
            nativeTimeSp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP,
                    nativeTime.originalSize, metrics)
                    : nativeTime.originalSize / metrics.scaledDensity;
        }
        // Applies the current preferences to the newly captured or re-confirmed label right away.
        refresh();
    }

    private static boolean isDescendant(ViewGroup group, TextView view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == group) return true;
        }
        return false;
    }

    /**
     * Depth-first search, at most 8 levels deep, for the first component whose rendered view is
     * the given label. Only ComponentTree instances are descended into.
     */
    private Object componentForView(Object component, TextView view,
                                    int depth) throws IllegalAccessException {
        if (component == null || depth > 8) return null;
        if (renderedView.get(component) == view) return component;
        if (!children.getDeclaringClass().isInstance(component)) return null;
        Object value = children.get(component);
        if (!(value instanceof Iterable<?> childList)) return null;
        for (Object child : childList) {
            Object match = componentForView(child, view, depth + 1);
            if (match != null) return match;
        }
        return null;
    }

    /**
     * Stops after a second match, because the caller accepts exactly one; a depth limit of 8
     * bounds the walk.
     */
    private static void findTimeViews(View view, String text,
                                      ArrayList<TextView> matches, int depth) {
        if (depth > 8 || matches.size() > 1) return;
        if (view instanceof TextView label && label.isAttachedToWindow()
                && label.getClass().getName()
                .equals("com.xingin.xhstheme.view.texttoken.view.TextTokenCustomView")
                && text.contentEquals(label.getText())) matches.add(label);
        if (!(view instanceof ViewGroup group)) return;
        for (int i = 0; i < group.getChildCount() && matches.size() <= 1; i++) {
            findTimeViews(group.getChildAt(i), text, matches, depth + 1);
        }
    }

    /**
     * Builds the display text from the preferences. Absolute text A and relative label R give "A ·
     * R"; relative alone gives R; absolute alone gives A; neither, or a timestamp of 0, gives the
     * original text. Relative mode also schedules the next tick.
     */
    private void showTime(Activity activity) throws ReflectiveOperationException {
        NativeTime time = nativeTime;
        if (time == null) return;
        View container = time.view.get();
        Object component = time.component.get();
        if (container == null || component == null) return;
        if (FeedComment.activity(container.getContext()) != activity
                || !container.isAttachedToWindow()) return;
        boolean absolute = prefs.getBoolean("note_absolute_time", false);
        boolean relative = prefs.getBoolean("note_relative_time", false);
        String value = time.original;
        if (timestamp > 0 && (absolute || relative)) {
            String pattern = prefs.getString("note_time_format", "yyyy-MM-dd HH:mm:ss");
            if (absolute) {
                value = ChatTime.absolute(ChatTime.formatter(pattern), timestamp);
            } else {
                value = "";
            }
            if (relative) {
                ChatTime.Relative relativeTime = ChatTime.relative(timestamp, System.currentTimeMillis());
                value = value.isEmpty() ? relativeTime.label() : value + " · " + relativeTime.label();
                main.postDelayed(tick, relativeTime.refreshAfter());
            }
        }
        boolean show = timestamp > 0 && (absolute || relative);
        TextView label = time.label.get();
        if (label == null
                || (cachedText != null && !label.isAttachedToWindow())) return;
        if (cachedText != null && !time.original.contentEquals(label.getText())
                && (time.replacement == null || !time.replacement.contentEquals(label.getText()))) return;
        // A style with size 0 and no color resolves to the original size and colors, which
        // restores the native look.
        TimeStyle style = show ? TimeStyle.read(prefs, "note_time_format") : new TimeStyle(0, null);
        if (!show) time.removeSeparateTime();
        // 侧边模式已经让原标题回到完整宽度时，普通刷新只改复制文字即可。
        if (show && time.separateTime != null && time.separateTime.getParent() != null
                && time.sameWidthAndSize(container, label, style)
                && time.textFitsSeparateMode(value)) {
            time.updateSeparateTime(value, style);
            return;
        }
        // Rebuilds from scratch: the row is removed, the text is written inline, and then the
        // pre-draw check decides whether the inline text fits.
        time.removeSeparateTime();
        boolean text = replaceTime(time, component, label, value);
        boolean size = time.applyStyle(label, style);
        // Layout is invalidated only when text or size changed; a change of color alone needs no
        // relayout.
        if (text || size) invalidateTimeLayout(container, component);
        if (show) {
            ViewTreeObserver observer = container.getViewTreeObserver();
            ViewTreeObserver.OnPreDrawListener previous = time.pendingCheck;
            // 绘制前一次性检查原位文字是否仍能完整放下。
            if (previous != null) observer.removeOnPreDrawListener(previous);
            String target = value;
            time.pendingCheck = () -> {
                // One-shot: the listener removes itself and clears pendingCheck before running.
                if (observer.isAlive()) observer.removeOnPreDrawListener(time.pendingCheck);
                time.pendingCheck = null;
                if (nativeTime != time || !label.isAttachedToWindow()
                        || !target.contentEquals(label.getText())) return true;
                int available = label.getWidth() - label.getCompoundPaddingLeft()
                        - label.getCompoundPaddingRight();
                Layout layout = label.getLayout();
                // 完整单行放下时保留原位显示，否则改为独立一行。
                if (available > 0 && Layout.getDesiredWidth(target, label.getPaint()) <= available
                        && layout != null && layout.getLineCount() == 1
                        && layout.getEllipsisCount(0) == 0
                        && layout.getLineEnd(0) == target.length()) return true;
                // When the text does not fit, a separate row is inserted and the inline text is
                // emptied and restored to its native style.
                safely(() -> {
                    if (!time.addSeparateTime(container, label, target, style)) return;
                    replaceTime(time, component, label, "");
                    time.applyStyle(label, new TimeStyle(0, null));
                    invalidateTimeLayout(container, component);
                });
                // Returning false cancels this frame only when a separate row was inserted, so the
                // next frame draws the changed layout.
                return time.separateTime == null;
            };
            observer.addOnPreDrawListener(time.pendingCheck);
            container.invalidate();
        }
    }

    /**
     * Returns false when the label already shows the value, letting the caller skip relayout. It
     * records the replacement so later checks recognise the text as the module's own.
     */
    private boolean replaceTime(NativeTime time, Object component, TextView label,
                                String value) throws ReflectiveOperationException {
        if (value.contentEquals(label.getText())) return false;
        // 先更新文本属性，再应用到组件。
        Map<String, String> content = Map.of("text_content", value);
        updateText.invoke(component, content, content.keySet());
        applyText.invoke(component, content);
        time.replacement = value;
        return true;
    }

    private void invalidateTimeLayout(View container, Object component)
            throws ReflectiveOperationException {
        if (markLayoutDirty != null) markLayoutDirty.invoke(component);
        container.requestLayout();
    }

    /**
     * Prefers the created field as epoch seconds in (0, now]. Otherwise it parses the raw string:
     * 10 digits are seconds, so "1234567890" becomes 1234567890000; 13 digits are milliseconds;
     * anything else is parsed as an ISO offset date-time. Parse failures and out-of-range results
     * give 0.
     */
    private long timestamp(Object feed) throws ReflectiveOperationException {
        Object timeInfo = time.invoke(feed);
        if (timeInfo != null) {
            Object value = created.invoke(timeInfo);
            if (value instanceof Long seconds && seconds > 0
                    && seconds <= System.currentTimeMillis() / 1000) return seconds * 1000;
        }
        Object raw = rawTime.invoke(feed);
        if (!(raw instanceof String time) || time.isBlank()) return 0;
        try {
            long millis = time.matches("[0-9]{10}") ? Long.parseLong(time) * 1000
                    : time.matches("[0-9]{13}") ? Long.parseLong(time)
                    : OffsetDateTime.parse(time).toInstant().toEpochMilli();
            return millis > 0 && millis <= System.currentTimeMillis() ? millis : 0;
        } catch (DateTimeParseException | NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Errors are swallowed after the first is logged; the failing task stops at the point of the
     * throw and leaves its earlier changes in place.
     */
    private void safely(Checked task) {
        try {
            task.run();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException
                 | RuntimeException | LinkageError e) {
            if (!loggedError) Log.w(TAG, "图文详情显示更新失败", e);
            loggedError = true;
        }
    }

    /// 保存当前 View 原始样式，切换选项时可以精确恢复。
    private static final class NativeTime {
        /**
         * The container, the component and the label are held weakly, so a destroyed page is
         * released; showTime returns once any of them is cleared.
         */
        final WeakReference<View> view;
        final WeakReference<Object> component;
        final WeakReference<TextView> label;
        final String original;
        final ColorStateList originalColors;
        final float originalSize;
        /**
         * Text last written by replaceTime, used to tell the module's own edits apart from host
         * rewrites.
         */
        String replacement;
        /**
         * The pending one-shot pre-draw listener, kept so a new showTime run can remove the old
         * one before adding its own.
         */
        ViewTreeObserver.OnPreDrawListener pendingCheck;
        TextView separateTime;
        /**
         * Container width, resolved text size and the measured inline text width, all recorded
         * when the row was inserted; they decide whether later refreshes may reuse the row.
         */
        int separateWidth;
        float separateSize;
        float failedInlineWidth;

        /**
         * The size and colors are taken when the capture is created, and applyStyle returns to
         * them for a default style.
         */
        NativeTime(View view, Object component, TextView label, String original) {
            this.view = new WeakReference<>(view);
            this.component = new WeakReference<>(component);
            this.label = new WeakReference<>(label);
            this.original = original;
            this.originalSize = label.getTextSize();
            this.originalColors = label.getTextColors();
        }

        /**
         * Returns only whether the size changed, because a size change needs relayout and a color
         * change does not.
         */
        boolean applyStyle(TextView label, TimeStyle style) {
            float targetSize = resolveSize(label, style);
            ColorStateList colors = style.color() == null
                    ? originalColors : ColorStateList.valueOf(style.color());
            boolean size = Float.compare(label.getTextSize(), targetSize) != 0;
            if (size) label.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize);
            if (!colors.equals(label.getTextColors())) label.setTextColor(colors);
            return size;
        }

        /**
         * A size of 0 means the original px size; any other value is in sp and converted to px
         * with the display metrics.
         */
        private float resolveSize(TextView label, TimeStyle style) {
            return style.size() == 0 ? originalSize : TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, style.size(), label.getResources().getDisplayMetrics());
        }

        /// 容器宽度和字号与创建独立时间行时相同。
        boolean sameWidthAndSize(View container, TextView label, TimeStyle style) {
            return container.getWidth() == separateWidth
                    && Float.compare(separateSize, resolveSize(label, style)) == 0;
        }

        /// 文字宽度不小于此前原位放不下的宽度时，继续使用独立行。
        boolean textFitsSeparateMode(String value) {
            return Layout.getDesiredWidth(value, separateTime.getPaint()) >= failedInlineWidth;
        }

        /// 在最近的竖直 LinearLayout 中插入独立的时间行。
        boolean addSeparateTime(View container, TextView label, String value,
                                TimeStyle style) {
            View child = container;
            while (true) {
                ViewParent parent = child.getParent();
                if (!(parent instanceof ViewGroup group)) return false;
                if (group instanceof LinearLayout vertical
                        && vertical.getOrientation() == LinearLayout.VERTICAL) {
                    if (vertical.getWidth() <= 0) return false;
                    int[] location = new int[2];
                    label.getLocationInWindow(location);
                    int labelLeft = location[0];
                    vertical.getLocationInWindow(location);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int start = Math.max(0, labelLeft - location[0] - vertical.getPaddingLeft());
                    params.leftMargin = params.rightMargin = start;
                    TextView extra = new TextView(label.getContext());
                    extra.setGravity(Gravity.START);
                    extra.setTypeface(label.getTypeface());
                    extra.setIncludeFontPadding(label.getIncludeFontPadding());
                    separateTime = extra;
                    separateWidth = container.getWidth();
                    separateSize = resolveSize(label, style);
                    // Measured with the inline label's paint, which is the width that failed to
                    // fit inline.
                    failedInlineWidth = Layout.getDesiredWidth(value, label.getPaint());
                    updateSeparateTime(value, style);
                    vertical.addView(extra, vertical.indexOfChild(child), params);
                    return true;
                }
                child = group;
            }
        }

        void updateSeparateTime(String value, TimeStyle style) {
            applyStyle(separateTime, style);
            if (!value.contentEquals(separateTime.getText())) separateTime.setText(value);
        }

        /**
         * Safe to call repeatedly: it is a no-op without a row and detaches the row only if it has
         * a parent.
         */
        void removeSeparateTime() {
            TextView extra = separateTime;
            if (extra == null) return;
            ViewParent parent = extra.getParent();
            if (parent instanceof ViewGroup group) group.removeView(extra);
            separateTime = null;
        }
    }
}
