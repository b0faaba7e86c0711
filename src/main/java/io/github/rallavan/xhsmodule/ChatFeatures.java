/*
 * Decorates the host app's chat list rows with a send-time label under each message bubble, and
 * dims retained messages with a red trash marker beside them. install hooks the chat adapter's
 * recycle and bind methods. Each bind clears the row's old decoration, reads the message behind
 * the row through members resolved by reflection in the constructor, and attaches a RowDecoration
 * as both overlay drawable and layout listener. The labels map ties each row view to its live
 * decoration so a later recycle or bind can undo its padding, margin and alpha changes. Bubble
 * styling, swipe quoting, retention and the resume-time redraw are installed after the hooks and
 * share the options preferences that bind reads on every call.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

final class ChatFeatures {
    private static final String TAG = "RedCatChat";
    private static final String QUOTE_VIEW =
        "com.xingin.im.ui.adapter.multi.quote.ComponentReplyLayout";
    /**
     * Quote view id used when the host is neither the 95809-layout build nor the 9572902 build;
     * quoteViewId picks between the three ids.
     */
    private static final int NATIVE_QUOTE_ID = 0x7f09094b;
    private static final long MIN_TIMESTAMP = 946_684_800_000L;
    /**
     * Also the fallback that timeFormatter returns when a stored pattern fails to parse.
     */
    private static final DateTimeFormatter DEFAULT_CLOCK = ChatTime.formatter("yyyy-MM-dd HH:mm:ss");

    private final XhsModule module;
    private final Method rows;
    private final Field itemView;
    private final Field uiData;
    private final Method createdAt;
    private final Method senderId;
    private final Method isOwnSender;
    private final Field senderSingleton;
    private final Method userId;
    private final Method messageId;
    private final Method messageKind;
    private final Field contentRoot;
    private final Method textBubble;
    private final Field nextPart;
    private final int quoteViewId;
    private final int voiceBubbleId;
    /**
     * Weak keys let detached row views be collected. The decoration stays alive through the view's
     * overlay and listener list, not through this map.
     */
    private final WeakHashMap<View, WeakReference<RowDecoration>> labels = new WeakHashMap<>();
    private final SharedPreferences options;
    /**
     * Snapshot of time and bubble settings taken at each activity's last onResume, compared on the
     * next resume to decide whether to redraw.
     */
    private final WeakHashMap<Activity, Appearance> lastAppearance = new WeakHashMap<>();
    /**
     * One-entry cache: clock is the formatter for clockPattern, and it is rebuilt only when a
     * different pattern arrives.
     */
    private DateTimeFormatter clock = DEFAULT_CLOCK;
    private String clockPattern = "yyyy-MM-dd HH:mm:ss";
    private ChatBubbleDecoration bubbles;
    private ChatRecall recall;
    /**
     * Bind and recycle run for every row, so only the first failure is logged.
     */
    private boolean bindErrorLogged;

    /**
     * Resolves every reflective member up front, so a layout mismatch throws here and install
     * gives up before any hook exists. The 9572902 host and the baseline host use fixed member
     * names. Any other host takes members from the compatibility table instead.
     */
    private ChatFeatures(XhsModule module, ClassLoader loader, Class<?> adapter, Class<?> holder)
        throws ReflectiveOperationException {
        this.module = module;
        var features = module.compat();
        var is9572902 = features.host9572902();
        // Hosts other than the known builds resolve members through the compatibility table.
        var structuralOverride = !is9572902 && !features.baselineHost();
        quoteViewId = features.host95809Layout() ? 0x7f0a10df
            : is9572902 ? 0x7f0a1065 : NATIVE_QUOTE_ID;
        // Zero means no voice bubble lookup; bind tests for zero before calling findViewById.
        voiceBubbleId = is9572902 ? 0x7f0a645e : 0;
        // Type whose field "a" holds the MsgUIData; under the override it is the first parameter
        // type of chatTextBind.
        var itemHolder = structuralOverride
            ? features.chatTextBind().getParameterTypes()[0]
            : Class.forName(is9572902 ? "a28.c" : "v48.c", false, loader);
        var data = Class.forName("com.xingin.chatbase.bean.MsgUIData", false, loader);

        var parent = adapter.getSuperclass();
        // rows is looked up on this superclass, so any other parent aborts setup.
        if (!parent.getName().equals("com.drakeet.multitype.MultiTypeAdapter")) {
            throw new NoSuchFieldException("私信适配器父类变化");
        }
        this.rows = structuralOverride
            ? features.method(parent, "D0") : method(parent, "D0", List.class);
        rows.setAccessible(true);
        itemView = field(holder, "itemView", View.class);
        uiData = field(itemHolder, "a", data);
        createdAt = structuralOverride
            ? features.method(data, "v") : method(data, is9572902 ? "Q" : "v", long.class);
        createdAt.setAccessible(true);
        senderId = structuralOverride
            ? features.method(data, "D1") : method(data, is9572902 ? "E1" : "D1", String.class);
        senderId.setAccessible(true);
        // Two shapes exist. One takes the sender id and returns a boolean; the other takes no
        // argument and returns an account object whose getUserid is compared, as in the private
        // isOwnSender.
        isOwnSender = structuralOverride ? features.chatSender()
            : Class.forName(is9572902 ? "xr.f0" : "t05.n", false, loader)
                .getMethod(is9572902 ? "x" : "d",
                    is9572902 ? new Class<?>[0] : new Class<?>[] {String.class});
        var owner = isOwnSender.getDeclaringClass();
        // Receiver for isOwnSender: a public static field "a" of the declaring class's own type.
        // The type and static checks reject any other field that happens to share the name.
        senderSingleton = owner.getField("a");
        if (senderSingleton.getType() != owner || !Modifier.isStatic(senderSingleton.getModifiers())) {
            throw new NoSuchFieldException("私信收发方向单例");
        }
        // Non-null only for the no-argument shape; the private isOwnSender branches on this.
        userId = isOwnSender.getParameterCount() == 0
            ? isOwnSender.getReturnType().getMethod("getUserid") : null;
        isOwnSender.setAccessible(true);
        messageId = structuralOverride
            ? features.method(data, "k1") : method(data, is9572902 ? "Z0" : "k1", String.class);
        messageId.setAccessible(true);
        messageKind = structuralOverride
            ? features.method(data, "o1") : method(data, is9572902 ? "l1" : "o1", int.class);
        messageKind.setAccessible(true);

        var base = Class.forName("com.xingin.im.ui.adapter.multi.base.ChatBaseViewHolder",
            false, loader);
        contentRoot = field(base, "chatContentRoot", View.class);
        var text = Class.forName("com.xingin.im.ui.adapter.multi.text.ChatTextViewHolder",
            false, loader);
        textBubble = structuralOverride
            ? features.method(text, "N0") : text.getMethod(is9572902 ? "J0" : "N0");
        textBubble.setAccessible(true);
        var assemble = Class.forName(
            "com.xingin.im.ui.adapter.multi.base.ChatAssembleViewHolder", false, loader);
        // Field linking an assembled view holder to its next part, walked by recycle, bind and
        // bubbleOf; a null name aborts setup.
        var next = structuralOverride ? features.chatAssemblyNext()
            : is9572902 ? "d" : "g";
        if (next == null) throw new NoSuchFieldException("私信组合气泡连接字段");
        nextPart = field(assemble, next, assemble);
        // Read fresh on each bind and resume, so settings changes reach the next bound row without
        // reinstalling.
        options = module.getRemotePreferences("chat_options");
    }

    static void install(XhsModule module, ClassLoader loader) {
        var enabled = module.compat().allows("chat_rows");
        try {
            if (!enabled) return;
            var adapter = Class.forName(
                "com.xingin.im.ui.adapter.multi.adapter.ChatPageMultiAdapter", false, loader);
            var holder = Class.forName("androidx.recyclerview.widget.RecyclerView$ViewHolder",
                false, loader);
            var features = module.compat();
            var bind = features.host9572902() || features
                .baselineHost() ? adapter.getDeclaredMethod("onBindViewHolder",
                holder, int.class, List.class) : features.method(adapter,
                "onBindViewHolder", holder, int.class, List.class);
            var recycle = adapter.getDeclaredMethod("onViewRecycled", holder);
            // Built before any hook so a resolution failure leaves the host untouched.
            var decorator = new ChatFeatures(module, loader, adapter, holder);
            // Clears the decoration before the host's own recycle runs.
            var recycled = module.hook(recycle).intercept(chain -> {
                decorator.recycle(chain.getArg(0));
                return chain.proceed();
            });
            // If the bind hook cannot be installed, the recycle hook is removed and the error
            // rethrown, so either both hooks are active or neither is.
            try {
                module.hook(bind).intercept(chain -> {
                    // Bind can reach a holder without a recycle in between, so the old decoration
                    // is cleared first. Decorating happens after proceed so the row's views
                    // already show the new message.
                    decorator.recycle(chain.getArg(0));
                    var result = chain.proceed();
                    // The position arrives boxed; anything that is not an Integer skips
                    // decoration.
                    if (chain.getArg(1) instanceof Integer position) decorator.bind(
                        chain.getThisObject(), chain.getArg(0), position);
                    return result;
                });
            } catch (RuntimeException | LinkageError error) {
                recycled.unhook();
                throw error;
            }
            module.log(Log.INFO, TAG, "私信列表绑定和回收已挂载，等待聊天页验证");
            if (module.compat().allows("chat_gesture") && module.compat().allows("swipe_quote")) {
                ChatSwipeQuote.install(decorator, loader);
            }
            // timeSettings requires the timestamps feature to be ready, so without this mark no
            // time label is ever drawn.
            if (module.compat().allows("timestamps")) module.compat().mark("timestamps");
            if (module.compat().allows("chat_bubbles")) decorator.installBubbles(loader);
            decorator.installAppearanceRefresh(loader);
            // Assigned last; bind treats a null recall as retention disabled.
            if (module.compat().allows("retain_recalled")) decorator.recall =
                ChatRecall.install(decorator, loader);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            module.log(Log.WARN, TAG, "私信消息时间入口未挂载", error);
        }
    }

    /**
     * Looks only at fields declared on owner, not inherited ones. It accepts a field whose type is
     * type or a subtype, and throws NoSuchFieldException carrying the name otherwise.
     */
    private static Field field(Class<?> owner, String name, Class<?> type)
        throws NoSuchFieldException {
        var value = owner.getDeclaredField(name);
        if (!type.isAssignableFrom(value.getType())) throw new NoSuchFieldException(name);
        value.setAccessible(true);
        return value;
    }

    /**
     * Requires a no-argument declared method whose return type matches exactly. For example,
     * createdAt must return primitive long, and a method returning Long is rejected.
     */
    private static Method method(Class<?> owner, String name, Class<?> result)
        throws NoSuchMethodException {
        var value = owner.getDeclaredMethod(name);
        if (value.getReturnType() != result) throw new NoSuchMethodException(name);
        value.setAccessible(true);
        return value;
    }

    /**
     * bubbles is set only after installText succeeds, so a failure there leaves it null and bind
     * and recycle skip bubble work. If only installVoice fails, text styling stays active and just
     * the voice mark is missing.
     */
    private void installBubbles(ClassLoader loader) {
        try {
            var decoration = new ChatBubbleDecoration(module, textBubble);
            decoration.installText(loader, options);
            bubbles = decoration;
            module.compat().mark("chat_bubbles");
            if (module.compat().allows("chat_voice_style")) {
                bubbles.installVoice(loader);
                module.compat().mark("chat_voice_style");
            }
            module.log(Log.INFO, TAG, "气泡美化入口已挂载，语音=" + module.compat()
                .ready("chat_voice_style"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            module.log(Log.WARN, TAG, "气泡美化入口未挂载", error);
        }
    }

    /**
     * Clears the time decoration, then walks at most 12 assembled parts until clearText reports
     * the part that owned the styled bubble. The cap bounds a cyclic or very long chain.
     */
    private void recycle(Object holder) {
        try {
            var view = (View) itemView.get(holder);
            clear(view);
            if (bubbles == null) return;
            // Walk the chain of assembled parts until one of them owns the text bubble.
            var part = holder;
            for (var depth = 0; part != null && depth < 12; ++depth) {
                if (bubbles.clearText(part)) break;
                // nextPart can only be read from assemble holders, so the walk stops at any other
                // type.
                if (!nextPart.getDeclaringClass().isInstance(part)) break;
                part = nextPart.get(part);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            logBindError(error);
        }
    }

    /**
     * Cheap settings checks come first, so rows pay for a message lookup only when some feature is
     * on. Message kinds zero or below, 4 and 10 get no decoration.
     */
    private void bind(Object adapter, Object holder, int position) {
        try {
            var root = (View) itemView.get(holder);
            var current = timeSettings();
            var style = bubbles == null ? null : ChatBubbleStyle.read(options);
            var bubblesEnabled = style != null && style.active();
            var recallEnabled = recall != null && recall.enabled();
            if (!current.enabled() && !recallEnabled && !bubblesEnabled) return;
            var message = messageAt(adapter, position);
            if (message == null) return;
            var kind = (int) messageKind.invoke(message);
            if (kind <= 0 || kind == 4 || kind == 10) return;
            if (bubblesEnabled) {
                try {
                    var part = holder;
                    for (var depth = 0; part != null && depth < 12; ++depth) {
                        if (bubbles.bindText(part, style)) break;
                        if (!nextPart.getDeclaringClass().isInstance(part)) break;
                        part = nextPart.get(part);
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    logBindError(error);
                }
            }

            var id = messageId.invoke(message);
            // A missing or blank message id leaves the row undecorated.
            if (!(id instanceof String value) || value.isBlank()) return;

            var retained = recallEnabled && recall.isRetained(message);
            // Zero when timestamps are off or the stored time falls outside the accepted range.
            var timestamp = current.enabled() ? normalizeTimestamp((long) createdAt.invoke(message))
                : 0L;
            // With no time to show and nothing retained, the row stays undecorated.
            if (timestamp == 0L && !retained) return;

            // For retained messages on hosts with a voice bubble id, that view is preferred;
            // otherwise bubbleOf finds the text bubble or the content root.
            var bubble = retained && voiceBubbleId != 0 ? root.findViewById(voiceBubbleId) : null;
            if (bubble == null) bubble = bubbleOf(holder);
            if (bubble == null) return;
            var rightSide = isOwnSender((String) senderId.invoke(message));
            var quote = root.findViewById(quoteViewId);
            // The id can resolve to an unrelated view, so only the exact quote class is kept;
            // otherwise no margin is shifted.
            if (quote != null && !QUOTE_VIEW.equals(quote.getClass().getName())) quote = null;
            // The constructor already changes margins, padding and alpha, so it is registered in
            // labels at once for clear to undo.
            var row = new RowDecoration(root, bubble, quote, timestamp, current, retained,
                rightSide);
            labels.put(root, new WeakReference<>(row));
            // The listener keeps the drawable's bounds equal to the row size, and the overlay
            // draws it above the row's children.
            root.addOnLayoutChangeListener(row);
            root.getOverlay().add(row);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            logBindError(error);
        }
    }

    /**
     * Absolute and relative labels each need the timestamps feature ready plus their own
     * preference; the pattern defaults to the full date and time.
     */
    private TimeSettings timeSettings() {
        return new TimeSettings(
            module.compat().ready("timestamps") && enabled("timestamps"),
            module.compat().ready("timestamps") && enabled("relative_time"),
            options.getString("time_format", "yyyy-MM-dd HH:mm:ss"),
            TimeStyle.read(options, "time_format")
        );
    }

    /**
     * An invalid pattern falls back to DEFAULT_CLOCK but still becomes the cached key, so it is
     * not re-parsed on every row.
     */
    private DateTimeFormatter timeFormatter(String pattern) {
        if (pattern.equals(clockPattern)) return clock;
        clockPattern = pattern;
        try {
            clock = ChatTime.formatter(pattern);
        } catch (IllegalArgumentException ignored) {
            clock = DEFAULT_CLOCK;
        }
        return clock;
    }

    /**
     * Finds the activity's single non-static, no-argument method returning the chat adapter. Zero
     * or several candidates abort, because the wrong getter would refresh the wrong list.
     */
    private void installAppearanceRefresh(ClassLoader loader) {
        try {
            var activity = Class.forName("com.xingin.im.ui.activity.ChatActivity", false, loader);
            var adapter = Class.forName(
                "com.xingin.im.ui.adapter.multi.adapter.ChatPageMultiAdapter", false, loader);
            var candidates = Arrays.stream(activity.getDeclaredMethods())
                .filter(method -> method.getParameterCount() == 0
                    && method.getReturnType() == adapter
                    && !Modifier.isStatic(method.getModifiers())).toList();
            if (candidates.size() != 1) throw new NoSuchMethodException("私信页面列表适配器 getter");
            var getter = candidates.get(0);
            getter.setAccessible(true);
            var refresh = getter.getReturnType().getMethod("notifyDataSetChanged");
            // Redraw the list when the appearance settings changed while the page was paused.
            module.hook(activity.getDeclaredMethod("onResume")).intercept(chain -> {
                var result = chain.proceed();
                try {
                    if (!(chain.getThisObject() instanceof Activity page)) return result;
                    var next = new Appearance(timeSettings(), bubbles == null
                        ? null : ChatBubbleStyle.read(options));
                    var previous = lastAppearance.put(page, next);
                    // The first resume only records a snapshot. Later resumes refresh only when
                    // the new snapshot is not equal to the previous one.
                    if (previous == null || previous.equals(next)) return result;
                    // Posted so the refresh runs after resume finishes; a page that is finishing
                    // or destroyed is skipped.
                    page.getWindow().getDecorView().post(() -> {
                        if (page.isDestroyed() || page.isFinishing()) return;
                        try {
                            refresh.invoke(getter.invoke(page));
                        } catch (ReflectiveOperationException | RuntimeException
                            | LinkageError error) {
                            logBindError(error);
                        }
                    });
                } catch (RuntimeException | LinkageError error) {
                    logBindError(error);
                }
                return result;
            });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            module.log(Log.WARN, TAG, "私信外观设置重绘入口未挂载", error);
        }
    }

    // Accepts seconds or milliseconds; drops values before 2000 or more than a day ahead.
    private static long normalizeTimestamp(long value) {
        // Values below 10^10 are treated as seconds; for example, 1_700_000_000 becomes
        // 1_700_000_000_000. Zero or negative input stays below the minimum and returns 0.
        if (value > 0L && value < 10_000_000_000L) value *= 1_000L;
        return value < MIN_TIMESTAMP || value > System.currentTimeMillis() + 86_400_000L
            ? 0L : value;
    }

    /**
     * Restores views before detaching the listener and overlay. A missing entry or an
     * already-collected decoration returns quietly.
     */
    private void clear(View view) {
        var stored = labels.remove(view);
        var row = stored == null ? null : stored.get();
        if (row == null) return;
        row.restore(view);
        view.removeOnLayoutChangeListener(row);
        view.getOverlay().remove(row);
    }

    /**
     * Missing keys count as off.
     */
    boolean enabled(String key) {
        return options.getBoolean(key, false);
    }

    /**
     * Returns the message for a row, or null when the adapter is the wrong type, the list is
     * missing, the position is outside it, or the item has no uiData field.
     */
    Object messageAt(Object adapter, int position) throws ReflectiveOperationException {
        if (!rows.getDeclaringClass().isInstance(adapter)) return null;
        var source = rows.invoke(adapter);
        if (!(source instanceof List<?> values)
            || position < 0 || position >= values.size()) return null;
        var item = values.get(position);
        return uiData.getDeclaringClass().isInstance(item) ? uiData.get(item) : null;
    }

    XhsModule module() {
        return module;
    }

    private void logBindError(Throwable error) {
        if (bindErrorLogged) return;
        bindErrorLogged = true;
        module.log(Log.WARN, TAG, "跳过无法识别的私信行", error);
    }

    /**
     * A null or empty sender counts as the other party. Otherwise the result comes from the
     * boolean shape directly, or by comparing the sender with the account's getUserid.
     */
    private boolean isOwnSender(String sender) throws ReflectiveOperationException {
        if (sender == null || sender.isEmpty()) return false;
        var singleton = senderSingleton.get(null);
        if (userId == null) return (boolean) isOwnSender.invoke(singleton, sender);
        var account = isOwnSender.invoke(singleton);
        return account != null && sender.equals(userId.invoke(account));
    }

    /**
     * Walks up to 12 assembled parts for the text holder's bubble. It falls back to the first
     * holder's content root, but only while that root is attached to a parent.
     */
    private View bubbleOf(Object holder) throws ReflectiveOperationException {
        var root = contentRoot.getDeclaringClass().isInstance(holder)
            ? (View) contentRoot.get(holder) : null;
        for (var depth = 0; holder != null && depth < 12; ++depth) {
            if (textBubble.getDeclaringClass().isInstance(holder)) {
                return (View) textBubble.invoke(holder);
            }
            if (!nextPart.getDeclaringClass().isInstance(holder)) break;
            holder = nextPart.get(holder);
        }
        return root == null || root.getParent() == null ? null : root;
    }

    /**
     * enabled is true when either label form is on; bind uses it to decide whether to read the
     * timestamp.
     */
    private record TimeSettings(
        boolean absolute,
        boolean relative,
        String pattern,
        TimeStyle style
    ) {boolean enabled() {return absolute || relative;}}

    /**
     * Record equality compares both parts; onResume uses it to skip refreshes that change nothing.
     */
    private record Appearance(TimeSettings time, ChatBubbleStyle.Options bubble) {}

    /**
     * Overlay drawable for one row. The constructor shifts the quote, pads the row and dims
     * retained views; restore undoes each change only while the value is still the one it set.
     */
    private final class RowDecoration extends Drawable implements View.OnLayoutChangeListener {
        private static final float RETAINED_OPACITY = 0.55f;

        private final View row;
        private final View bubble;
        private final View quote;
        private final Rect bubbleRect = new Rect();
        private final Rect quoteRect = new Rect();
        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final float textSize;
        private final float textTop;
        private final float textBottom;
        private final float dp;
        private final int foreground;
        private final int quoteGap;
        private final int originalQuoteTop;
        private final int originalBottom;
        private final int extraBottom;
        private final float bubbleAlpha;
        private final float quoteAlpha;
        private final boolean retained;
        /**
         * Clears the flag before invalidating so the next draw may schedule another refresh.
         */
        private final Runnable tick;
        private final String absolute;
        private final boolean relative;
        private final long timestamp;
        private final boolean rightSide;
        private boolean tickQueued;

        RowDecoration(
            View root, View target, View quoteView, long time, TimeSettings settings,
            boolean retainedMessage, boolean isOwn
        ) {
            row = root;
            bubble = target;
            quote = quoteView;
            timestamp = time;
            rightSide = isOwn;
            // Empty when there is no time or absolute labels are off; draw then shows only the
            // relative label.
            absolute = time == 0L || !settings.absolute() ? "" : ChatTime.absolute(
                timeFormatter(settings.pattern()), time);
            relative = time != 0L && settings.relative();
            tick = () -> {
                tickQueued = false;
                invalidateSelf();
            };
            retained = retainedMessage;
            var resources = root.getResources();
            var metrics = resources.getDisplayMetrics();
            dp = metrics.density;
            var point = settings.style().size();
            // A style size of 0 means the 10sp default.
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                point == 0 ? ChatOptions.DEFAULT_TIME_SP : point, metrics);
            paint.setTextSize(textSize);
            var fontMetrics = paint.getFontMetrics();
            textTop = fontMetrics.top;
            textBottom = fontMetrics.bottom;
            var night = (resources.getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            var color = settings.style().color();
            // An explicit style color wins; otherwise a lighter grey in night mode and a darker
            // one by day.
            foreground = color != null ? color : night ? 0xffcac4c4 : 0xff635858;

            originalBottom = root.getPaddingBottom();
            // Room for one line of text below the bubble.
            var gap = time == 0L ? 0 : (int) Math.ceil(textBottom - textTop + dp * 4f);
            // With a quote below the bubble, the quote is pushed down by the gap so the label fits
            // between them; otherwise the row gets extra bottom padding.
            if (gap > 0 && quote != null && quote.getLayoutParams()
                instanceof ViewGroup.MarginLayoutParams margins) {
                originalQuoteTop = margins.topMargin;
                quoteGap = gap;
                margins.topMargin += gap;
                quote.requestLayout();
            } else {
                originalQuoteTop = 0;
                quoteGap = 0;
            }
            // quoteGap > 0 implies quote is non-null. A shifted but GONE quote takes no space, so
            // the row is padded anyway.
            extraBottom = quoteGap > 0 && quote.getVisibility() != View.GONE ? 0 : gap;
            bubbleAlpha = bubble.getAlpha();
            quoteAlpha = quote == null ? 1f : quote.getAlpha();
            // Dims relative to the current alpha; the originals are kept so restore can put them
            // back.
            if (retainedMessage) {
                bubble.setAlpha(bubbleAlpha * RETAINED_OPACITY);
                if (quote != null) quote.setAlpha(quoteAlpha * RETAINED_OPACITY);
            }
            if (extraBottom > 0) setBottom(root, originalBottom + extraBottom);
            // Covers the whole row at first; onLayoutChange keeps the bounds current.
            setBounds(0, 0, root.getWidth(), root.getHeight());
        }

        private void setBottom(View root, int padding) {
            root.setPaddingRelative(root.getPaddingStart(), root.getPaddingTop(),
                root.getPaddingEnd(), padding);
        }

        /**
         * Cancels a pending relative-time refresh. Margin and padding are reverted only if they
         * still hold the values set here, so later host changes are not overwritten.
         */
        void restore(View root) {
            root.removeCallbacks(tick);
            if (quoteGap > 0 && quote.getLayoutParams()
                instanceof ViewGroup.MarginLayoutParams margins
                && margins.topMargin == originalQuoteTop + quoteGap) {
                margins.topMargin = originalQuoteTop;
                quote.requestLayout();
            }
            if (retained) {
                bubble.setAlpha(bubbleAlpha);
                if (quote != null) quote.setAlpha(quoteAlpha);
            }
            if (extraBottom > 0 && root.getPaddingBottom() == originalBottom + extraBottom)
                setBottom(root, originalBottom);
        }

        @Override
        public void onLayoutChange(
            View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom
        ) {
            setBounds(0, 0, right - left, bottom - top);
            invalidateSelf();
        }

        /**
         * Maps the view's drawing rect into row coordinates. Hidden, zero-sized or missing views
         * yield false with an empty rect.
         */
        private boolean locate(View view, Rect out) {
            out.setEmpty();
            if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
                return false;
            }
            view.getDrawingRect(out);
            if (view != row && row instanceof ViewGroup rowGroup) {
                rowGroup.offsetDescendantRectToMyCoords(view, out);
            }
            return !out.isEmpty();
        }

        @Override
        public void draw(Canvas canvas) {
            if (!locate(bubble, bubbleRect)) return;
            // The marker sits 10dp right of the bubble, clamped to 7dp inside the row. It
            // disappears once the setting is turned off, even before a rebind.
            if (retained && enabled("retain_recalled")) {
                drawTrash(canvas,
                    Math.min(bubbleRect.right + dp * 10f, getBounds().right - dp * 7f),
                    bubbleRect.exactCenterY());
            }
            if (timestamp == 0L) return;
            var text = absolute;
            // The relative label is recomputed on every draw. A single delayed tick is queued for
            // its next change, and tickQueued keeps draws from stacking more than one.
            if (relative) {
                var next = ChatTime.relative(timestamp, System.currentTimeMillis());
                text = absolute.isEmpty() ? next.label() : absolute + " · " + next.label();
                if (!tickQueued && row.isAttachedToWindow()) {
                    tickQueued = true;
                    row.postDelayed(tick, next.refreshAfter());
                }
            }
            if (text.isEmpty()) return;
            var quoteVisible = locate(quote, quoteRect);
            var x = rightSide ? (float) bubbleRect.right : (float) bubbleRect.left;
            paint.setTextSize(textSize);
            paint.setColor(foreground);
            // textTop is negative, so glyph tops land 1dp below the bubble.
            var baseline = bubbleRect.bottom + dp - textTop;
            var limit = quoteVisible ? quoteRect.top : getBounds().bottom;
            // Skips the label when it would overlap a visible quote or run past the row's bottom.
            if (baseline + textBottom > limit) return;
            // Own messages are right-aligned to the bubble and may use the width left of x; others
            // start at the bubble's left edge and run to the row's right edge.
            var maxWidth = Math.max(0f, rightSide ? x : getBounds().right - x);
            text = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END).toString();
            canvas.drawText(text, rightSide ? x - paint.measureText(text) : x, baseline, paint);
        }

        /**
         * Strokes the outline with the shared text paint and resets the style to FILL, because
         * draw later uses the same paint for text.
         */
        private void drawTrash(Canvas canvas, float x, float y) {
            paint.setColor(0xffd93045);
            paint.setStrokeWidth(dp * 1.2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(x - dp * 4f, y - dp * 3f, x + dp * 4f, y + dp * 6f, dp, dp, paint);
            canvas.drawLine(x - dp * 5.5f, y - dp * 3f, x + dp * 5.5f, y - dp * 3f, paint);
            canvas.drawLine(x - dp * 2f, y - dp * 5f, x + dp * 2f, y - dp * 5f, paint);
            canvas.drawLine(x, y, x, y + dp * 3f, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Alpha and color filters are ignored; getOpacity reports translucent since only thin text
         * and strokes are drawn.
         */
        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
