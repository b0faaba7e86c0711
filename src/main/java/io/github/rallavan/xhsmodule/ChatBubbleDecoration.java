/*
 * Restyles chat text and voice bubbles in the host app by hooking its view-holder bind methods
 * through the module's hook API. After each native bind, it swaps the bubble background, tint and
 * text colors according to options reread from shared preferences. Text bubbles keep a
 * TextDrawGuard pre-draw listener that reapplies the style whenever the host overwrites it. Voice
 * bubbles are cleared before each bind and decorated after it. The pre-style background, tint,
 * padding and text colors are kept per view in a weak map, so clear can put them back; host member
 * names are picked per host layout through module.compat() flags.
 */
package io.github.rallavan.xhsmodule;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

final class ChatBubbleDecoration {
    /**
     * Host method identities given as class, name and descriptor; they are resolved through
     * module.compat().method on hosts that match neither of the two dedicated layout flags.
     */
    static final String VOICE = "com.xingin.im.ui.adapter.multi.voice.ChatVoiceViewHolder";
    static final HostDexScanner.MethodId TEXT_REFRESH = new HostDexScanner.MethodId(
        "com.xingin.im.ui.adapter.multi.text.ChatTextViewHolder",
        "a1",
        "(Lg05/p;Lcom/xingin/chatbase/bean/MsgUIData;)V"
    );
    static final HostDexScanner.MethodId VOICE_ROW = new HostDexScanner.MethodId(
        VOICE,
        "r0",
        "(Lv48/d;ILjava/util/List;)V"
    );
    static final HostDexScanner.MethodId VOICE_MODEL_STYLE = new HostDexScanner.MethodId(VOICE, "x0", "(Z)V");
    private static final String TEXT = "com.xingin.im.ui.adapter.multi.text.ChatTextViewHolder";
    private final XhsModule module;
    private final Method textBubble;
    private final Method textContent;
    private final Field textSent;
    /**
     * One guard per text bubble view; weak keys let recycled or discarded bubbles drop out without
     * an explicit clear.
     */
    private final WeakHashMap<View, TextDrawGuard> textGuards = new WeakHashMap<>();
    /**
     * Snapshot of the host's own styling, keyed by the view passed as key to apply. Entries are
     * removed by clear, or by refresh before it restyles, so there is at most one snapshot per
     * view and it never records a custom style as the original.
     */
    private final WeakHashMap<View, State> original = new WeakHashMap<>();
    /**
     * The module's own Resources, loaded lazily by preset and then reused.
     */
    private Resources resources;
    /**
     * One-shot flags, so a failure that repeats on every bind is logged only once per feature.
     */
    private boolean loggedTextFailure;
    private boolean loggedVoiceFailure;

    /**
     * Resolves the text-holder accessors once and throws ReflectiveOperationException when the
     * host lacks them. The declaring class of textBubble is taken as the holder type.
     */
    ChatBubbleDecoration(XhsModule module, Method textBubble) throws ReflectiveOperationException {
        this.module = module;
        this.textBubble = textBubble;
        Class<?> holder = textBubble.getDeclaringClass();
        // The bubble text view class is loaded only for hosts without the two flags, because those
        // two hosts use the fixed getters F0 and H0 instead.
        boolean structuralOverride = !module.compat().host9572902() && !module.compat().baselineHost();
        Class<?> bubbleText = structuralOverride ? holder.getClassLoader().loadClass(
            "com.xingin.im.ui.adapter.multi.text.ChatStickerDoubleClickTextView"
        ) : null;
        this.textContent = module.compat().host9572902()
            ? holder.getMethod("F0")
            : module.compat().baselineHost()
                ? holder.getMethod("H0")
                : ChatRecall.uniqueGetter(holder, bubbleText);
        String sentField = module.compat().host9572902()
            || module.compat().host95809Layout()
            ? "x"
            : "D";
        this.textSent = holder.getDeclaredField(sentField);
        // A field with the expected name but another type is rejected, and the rejection is raised
        // as NoSuchFieldException so it stays within the constructor's declared exception type.
        if (this.textSent.getType() != boolean.class) {
            throw new NoSuchFieldException(sentField);
        }
        this.textSent.setAccessible(true);
    }

    /**
     * Hooks four holder methods, the row bind, the refresh and two methods taking a pair of
     * booleans, and restyles after each one. The hooks are all-or-nothing: if installing any of
     * them fails, the ones already installed are undone and the error is rethrown.
     */
    void installText(ClassLoader loader, SharedPreferences preferences) throws ReflectiveOperationException {
        Class<?> holder = textBubble.getDeclaringClass();
        // Each branch names the same four roles for one host layout. The whole list is built
        // before any hook is installed, so a missing method throws while there is nothing to undo
        // yet.
        List<Method> hooks = module.compat().host95809Layout()
            ? List.of(
                holder.getDeclaredMethod("L0", loader.loadClass("q38.c"), int.class, List.class),
                holder.getDeclaredMethod(
                    "P0",
                    loader.loadClass("oy4.p"),
                    loader.loadClass("com.xingin.chatbase.bean.MsgUIData")
                ),
                holder.getDeclaredMethod("w0", boolean.class, boolean.class),
                holder.getDeclaredMethod("B0", boolean.class, boolean.class)
            )
        : module.compat().host9572902()
            ? List.of(
                holder.getDeclaredMethod("M0", loader.loadClass("a28.c"), int.class, List.class),
                holder.getDeclaredMethod(
                    "S0",
                    loader.loadClass("ky4.p"),
                    loader.loadClass("com.xingin.chatbase.bean.MsgUIData")
                ),
                holder.getDeclaredMethod("A0", boolean.class, boolean.class),
                holder.getDeclaredMethod("C0", boolean.class, boolean.class)
            )
            : List.of(
                module.compat().method(HostDexScanner.TEXT_ROW),
                module.compat().method(TEXT_REFRESH),
                module.compat().method(holder, "C0", boolean.class, boolean.class),
                module.compat().method(holder, "E0", boolean.class, boolean.class)
            );
        ArrayList<Runnable> unhooks = new ArrayList<>();
        try {
            for (Method hook : hooks) {
                // The original method runs first, so the style lands on top of whatever the host
                // just set. Options are reread on every call, so a changed preference takes effect
                // on the next bind.
                unhooks.add(module.hook(hook).intercept(chain -> {
                    Object result = chain.proceed();
                    Object holderView = chain.getThisObject();
                    try {
                        bindText(holderView, ChatBubbleStyle.read(preferences));
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                        if (!loggedTextFailure) {
                            loggedTextFailure = true;
                            module.log(Log.WARN, "RedCatBubbles", "文字气泡原生绑定后样式未能应用", failure);
                        }
                    }
                    return result;
                })::unhook);
            }
        } catch (RuntimeException | LinkageError failure) {
            unhooks.forEach(Runnable::run);
            throw failure;
        }
    }

    /**
     * Hooks four voice-holder methods. Each one clears the old decoration before the native bind
     * and decorates after it, with the same undo-on-failure rule as installText.
     */
    void installVoice(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> holder = loader.loadClass(VOICE);
        List<Method> hooks = module.compat().host95809Layout()
            ? List.of(
                holder.getDeclaredMethod("q0", loader.loadClass("q38.d"), int.class, List.class),
                holder.getDeclaredMethod("B0", boolean.class),
                holder.getDeclaredMethod("C0", boolean.class),
                holder.getDeclaredMethod(
                    "J0",
                    loader.loadClass("oy4.p"),
                    loader.loadClass("com.xingin.chatbase.bean.MsgUIData")
                )
            )
        : module.compat().host9572902()
            ? List.of(
                holder.getDeclaredMethod("q0", loader.loadClass("a28.d"), int.class, List.class),
                holder.getDeclaredMethod("G0", boolean.class),
                holder.getDeclaredMethod("F0", boolean.class),
                holder.getDeclaredMethod("w0", boolean.class)
            )
            : List.of(
                module.compat().method(VOICE_ROW),
                module.compat().method(VOICE, "K0", boolean.class),
                module.compat().method(VOICE, "J0", boolean.class),
                module.compat().method(VOICE_MODEL_STYLE)
            );
        Method alternateBubble = module.compat().host95809Layout()
            ? holder.getDeclaredMethod("v0")
        : module.compat().host9572902()
            ? holder.getDeclaredMethod("B0")
            : module.compat().method(VOICE, "F0");
        // Readers hide whether the host exposes a view through a getter method or through a field
        // whose wrapper has getValue.
        ViewReader alternateText = module.compat().host95809Layout() || module.compat().host9572902()
            ? lazyText(holder, "t")
            : methodReader(module.compat().method(VOICE, "D0"));
        ViewReader alternateDuration = module.compat().host95809Layout()
            ? lazyText(holder, "u")
        : methodReader(
            module.compat().host9572902()
                ? holder.getDeclaredMethod("C0")
                : module.compat().method(VOICE, "G0")
        );
        // voiceField checks each field's type before use, so a host with the same name but a
        // different type fails here at install time.
        Field classicBubbleField = voiceField(holder, module.compat().host9572902()
            || module.compat().host95809Layout() ? "j" : "p", LinearLayout.class);
        Field classicDurationField = voiceField(holder, module.compat().host9572902()
            || module.compat().host95809Layout() ? "k" : "q", TextView.class);
        Field sentVoice = voiceField(holder, module.compat().host9572902()
            || module.compat().host95809Layout() ? "z" : "F", boolean.class);
        // Fetched once at install time, unlike installText, whose preferences come from the
        // caller.
        SharedPreferences preferences = module.getRemotePreferences("chat_options");
        // Holds the holder currently being bound on this thread. It lets a hooked method that runs
        // inside another hooked method on the same holder skip the clear and redecorate steps.
        ThreadLocal<Object> rebinding = new ThreadLocal<>();
        ArrayList<Runnable> unhooks = new ArrayList<>();
        try {
            for (Method hook : hooks) {
                unhooks.add(module.hook(hook).intercept(chain -> {
                    Object holderView = chain.getThisObject();
                    Object previous = rebinding.get();
                    // Nested binds of the same holder run undecorated; the outermost call decorates.
                    if (previous == holderView) return chain.proceed();
                    // Clearing first means the native bind sees and rewrites the host's own state.
                    // A null return, on failure, skips decoration after the bind.
                    VoiceViews views = prepareVoice(holderView, alternateBubble, classicBubbleField, classicDurationField);
                    rebinding.set(holderView);
                    Object result;
                    try {
                        result = chain.proceed();
                    } finally {
                        // The outer marker is restored rather than dropped. If binding holder A
                        // enters binding holder B, the marker goes A, then B, then back to A, so
                        // A's nested calls are still recognised.
                        if (previous == null) rebinding.remove();
                        else rebinding.set(previous);
                    }
                    // Decoration waits until after proceed, so it styles the views as the host
                    // left them.
                    if (views != null) {
                        decorateVoice(
                            holderView,
                            views,
                            alternateText,
                            alternateDuration,
                            preferences,
                            sentVoice
                        );
                    }
                    return result;
                })::unhook);
            }
        } catch (RuntimeException | LinkageError error) {
            unhooks.forEach(Runnable::run);
            throw error;
        }
    }

    /**
     * The field type must be assignable to the expected type, so a subclass such as a specific
     * layout class also passes.
     */
    private static Field voiceField(Class<?> holder, String name, Class<?> type) throws ReflectiveOperationException {
        Field field = holder.getDeclaredField(name);
        if (!type.isAssignableFrom(field.getType())) throw new NoSuchFieldException(holder.getName() + "." + name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Collects the three voice views, putting the alternateBubble result in the alternate slot and
     * the LinearLayout field in the classic slot, and clears any earlier decoration on both.
     */
    private VoiceViews prepareVoice(
        Object holder,
        Method alternateBubble,
        Field classicBubbleField,
        Field classicDurationField
    ) {
        try {
            VoiceViews views = new VoiceViews(
                (View) alternateBubble.invoke(holder),
                (View) classicBubbleField.get(holder),
                (TextView) classicDurationField.get(holder)
            );
            views.clear(this);
            return views;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            logVoiceFailure(failure);
            return null;
        }
    }

    private static ViewReader methodReader(Method method) {
        return holder -> method.invoke(holder);
    }

    /**
     * getValue is looked up on the field's declared type. If the field is null when read, invoke
     * throws NullPointerException, which decorateVoice catches and logs.
     */
    private static ViewReader lazyText(Class<?> holder, String fieldName) throws ReflectiveOperationException {
        Field field = holder.getDeclaredField(fieldName);
        field.setAccessible(true);
        Method value = field.getType().getMethod("getValue");
        return target -> value.invoke(field.get(target));
    }

    /**
     * The alternate view wins when it is visible and has a background. Otherwise the classic view
     * is styled, but only if it has a background. The same view serves as both snapshot key and
     * styled bubble.
     */
    private void decorateVoice(
        Object holderView,
        VoiceViews views,
        ViewReader alternateText,
        ViewReader alternateDuration,
        SharedPreferences preferences,
        Field sentVoice
    ) {
        try {
            ChatBubbleStyle.Options style = ChatBubbleStyle.read(preferences);
            // When inactive, nothing more is done; prepareVoice has already restored the host
            // styling.
            if (!style.active()) return;
            boolean sent = sentVoice.getBoolean(holderView);
            if (views.useAlternate()) {
                ArrayList<TextView> alternateTexts = new ArrayList<>(2);
                Object text = alternateText.read(holderView);
                if (text instanceof TextView) alternateTexts.add((TextView) text);
                Object duration = alternateDuration.read(holderView);
                if (duration instanceof TextView) alternateTexts.add((TextView) duration);
                apply(views.alternate(), views.alternate(), alternateTexts, style, sent);
            } else if (views.classic() != null && views.classic().getBackground() != null) {
                List<TextView> classicTexts = views.classicDuration() == null
                    ? Collections.emptyList()
                    : List.of(views.classicDuration());
                apply(views.classic(), views.classic(), classicTexts, style, sent);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Both slots are restored so a half-applied style is not left behind.
            views.clear(this);
            logVoiceFailure(error);
        }
    }

    private void logVoiceFailure(Throwable failure) {
        if (loggedVoiceFailure) return;
        loggedVoiceFailure = true;
        module.log(Log.WARN, "RedCatBubbles", "语音气泡样式未能应用", failure);
    }

    /**
     * Returns false only when the holder is not a text holder, so a caller can tell this handler
     * did not apply. It returns true in every other non-throwing case.
     */
    boolean bindText(Object holder, ChatBubbleStyle.Options options) throws ReflectiveOperationException {
        if (!textBubble.getDeclaringClass().isInstance(holder)) return false;
        // With no active style and no guard anywhere, there is nothing to undo, so no reflection
        // is done.
        if (!options.active() && textGuards.isEmpty()) return true;
        Object view = textBubble.invoke(holder);
        if (!(view instanceof View)) return true;
        View bubble = (View) view;
        TextDrawGuard installed = textGuards.get(bubble);
        boolean sent = textSent.getBoolean(holder);
        try {
            // Same style and same side: the existing guard only reapplies if the host has
            // overwritten something.
            if (installed != null && installed.style.equals(options) && installed.sent == sent) {
                installed.refresh(bubble);
                return true;
            }
            // Refreshing before clearing makes the snapshot match the host's latest own styling.
            // Without it, clear would restore a stale background over what the host has set since.
            if (installed != null) {
                installed.refresh(bubble);
                clear(bubble);
            }
            if (!options.active()) return true;
            Object content = textContent.invoke(holder);
            if (!(content instanceof TextView)) return true;
            // Row and bubble are the same view, so the snapshot key and the styled view coincide.
            TextDrawGuard guard = new TextDrawGuard(bubble, bubble, List.of((TextView) content), options, sent);
            guard.refresh(bubble);
            textGuards.put(bubble, guard);
            bubble.getViewTreeObserver().addOnPreDrawListener(guard);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // On failure the bubble is restored and the guard detached before the error is
            // rethrown.
            clear(bubble);
            throw failure;
        }
    }

    boolean clearText(Object holder) throws ReflectiveOperationException {
        if (!textBubble.getDeclaringClass().isInstance(holder)) return false;
        Object view = textBubble.invoke(holder);
        if (view instanceof View) clear((View) view);
        return true;
    }

    /**
     * The guard is detached before the restore so no pre-draw pass restyles the view straight
     * after it is restored.
     */
    void clear(View bubble) {
        TextDrawGuard guard = textGuards.remove(bubble);
        if (guard != null) guard.detach(bubble);
        State previous = original.remove(bubble);
        if (previous != null) previous.restore();
    }

    /**
     * Works out the text color, the fill (CUSTOM mode only) and the replacement drawable (PRESET
     * and CLEAR modes). It snapshots the current state under key and then applies whatever is
     * non-null.
     */
    private void apply(
        View key,
        View bubble,
        List<TextView> texts,
        ChatBubbleStyle.Options options,
        boolean sent
    ) throws ReflectiveOperationException {
        Integer text = options.text(sent);
        Integer fill = options.mode() == ChatBubbleStyle.Mode.CUSTOM ? options.fill(sent) : null;
        Drawable replacement;
        switch (options.mode()) {
            case PRESET:
                replacement = preset(bubble, options.preset(), sent);
                break;
            case CLEAR:
                replacement = new ColorDrawable(0);
                break;
            default:
                replacement = null;
        }
        // The fallback text color is derived only when options give none. Example: CLEAR mode with
        // night mode on yields a transparent background and text 0xFFFFFFFF; with night mode off
        // it yields 0xFF202124.
        if (text == null) {
            if (fill != null) {
                text = ChatBubbleStyle.foreground(fill);
            } else if (replacement != null && options.mode() == ChatBubbleStyle.Mode.PRESET) {
                text = ChatBubbleStyle.presetText(options.preset());
            } else if (options.mode() == ChatBubbleStyle.Mode.CLEAR) {
                boolean dark = (bubble.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
                text = dark ? 0xFFFFFFFF : 0xFF202124;
            }
        }
        // When nothing would change, no snapshot is stored, so a later clear finds nothing to
        // restore.
        if (replacement == null && fill == null && text == null) return;
        // Padding is captured before the background is replaced, because setting a drawable can
        // change the view's padding. It is written back afterwards.
        Rect padding = new Rect(bubble.getPaddingLeft(), bubble.getPaddingTop(), bubble.getPaddingRight(), bubble.getPaddingBottom());
        ArrayList<TextState> textStates = new ArrayList<>();
        if (text != null) {
            for (TextView view : texts) textStates.add(new TextState(new WeakReference<>(view), view.getTextColors()));
        }
        // Text states are recorded only when text colors will change. changedBackground tells
        // restore whether to touch background, tint and padding.
        original.put(key, new State(
            new WeakReference<>(bubble),
            bubble.getBackground(),
            bubble.getBackgroundTintList(),
            padding,
            textStates,
            replacement != null || fill != null
        ));
        if (replacement != null) {
            bubble.setBackgroundTintList(null);
            // The old background is read before setBackground runs, so FittedBackground keeps its
            // minimum size and the bubble does not resize to the replacement's intrinsic size.
            bubble.setBackground(new FittedBackground(replacement, bubble.getBackground()));
            bubble.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        } else if (fill != null) {
            // A CUSTOM fill is applied as a tint, so the host's drawable shape stays.
            bubble.setBackgroundTintList(ColorStateList.valueOf(fill));
        }
        if (text != null) {
            for (TextView view : texts) view.setTextColor(text);
        }
    }

    /**
     * Loads the module package's Resources through the host context's package manager and caches
     * them. A missing package is rethrown as ReflectiveOperationException to fit the caller's
     * error handling.
     */
    private Drawable preset(View bubble, int index, boolean sent) throws ReflectiveOperationException {
        ApplicationInfo self = module.getModuleApplicationInfo();
        if (resources == null) {
            try {
                resources = bubble.getContext().getPackageManager().getResourcesForApplication(self);
            } catch (PackageManager.NameNotFoundException failure) {
                throw new ReflectiveOperationException(failure);
            }
        }
        return ChatBubbleStyle.drawable(resources, self.packageName, index, sent);
    }

    @FunctionalInterface
    private interface ViewReader {
        Object read(Object holder) throws ReflectiveOperationException;
    }

    private record State(
        WeakReference<View> bubble,
        Drawable background,
        ColorStateList tint,
        Rect padding,
        List<TextState> texts,
        boolean changedBackground
    ) {
        /**
         * Background, tint and padding are restored only if apply changed them. Text colors are
         * restored for every view still reachable.
         */
        void restore() {
            View view = bubble.get();
            if (changedBackground && view != null) {
                view.setBackground(background);
                view.setBackgroundTintList(tint);
                view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }
            for (TextState text : texts) {
                TextView textView = text.view().get();
                if (textView != null) textView.setTextColor(text.colors());
            }
        }
    }

    private record TextState(WeakReference<TextView> view, ColorStateList colors) {
    }

    /**
     * clear takes null slots without error, since WeakHashMap allows null keys and simply finds no
     * entry.
     */
    private record VoiceViews(View alternate, View classic, TextView classicDuration) {
        void clear(ChatBubbleDecoration decoration) {
            decoration.clear(alternate);
            decoration.clear(classic);
        }

        /**
         * Requires a visible view with a background; a missing background means the host is not
         * drawing that bubble style.
         */
        boolean useAlternate() {
            return alternate != null
                && alternate.getVisibility() == View.VISIBLE
                && alternate.getBackground() != null;
        }
    }

    /**
     * Before each frame, compares the bubble's background object, tint and text colors with what
     * it last applied. If the host has changed any of them, it restyles on top of the host's new
     * values.
     */
    private final class TextDrawGuard implements ViewTreeObserver.OnPreDrawListener {
        private final WeakReference<View> row;
        private final WeakReference<View> bubble;
        private final List<WeakReference<TextView>> texts;
        private final ChatBubbleStyle.Options style;
        private final boolean sent;
        private WeakReference<ViewTreeObserver> observer;
        /**
         * applied stays false until the first successful apply, so the first refresh is always
         * treated as dirty.
         */
        private boolean applied;
        private Drawable styledBackground;
        private ColorStateList styledTint;
        private List<ColorStateList> styledColors = Collections.emptyList();

        TextDrawGuard(View row, View bubble, List<TextView> texts, ChatBubbleStyle.Options style, boolean sent) {
            this.row = new WeakReference<>(row);
            this.bubble = new WeakReference<>(bubble);
            this.texts = texts.stream().map(WeakReference<TextView>::new).collect(Collectors.toList());
            this.style = style;
            this.sent = sent;
            // The observer is taken at construction and onPreDraw takes the view's current one
            // once it has died, as an unattached view's observer does on attach. detach falls back
            // to the view's current observer when this one is collected or no longer alive.
            this.observer = new WeakReference<>(row.getViewTreeObserver());
        }

        @Override
        public boolean onPreDraw() {
            View view = row.get();
            if (view == null) {
                // The row has been collected, so only the stored observer can be used to
                // unregister.
                detach(null);
                return true;
            }
            ViewTreeObserver current = observer.get();
            if (current == null || !current.isAlive()) observer = new WeakReference<>(view.getViewTreeObserver());
            try {
                refresh(view);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                // Unlike the bind hooks, this logs every failure. The clear also removes this
                // listener, so it does not fire again for this view.
                clear(view);
                module.log(Log.WARN, "RedCatBubbles", "绘制前无法应用文字气泡", failure);
            }
            return true;
        }

        void refresh(View view) throws ReflectiveOperationException {
            View bubble = this.bubble.get();
            if (bubble == null || bubble.getBackground() == null) return;
            State original = ChatBubbleDecoration.this.original.get(view);
            // The background is compared by identity, so any new drawable set by the host counts
            // as a change even if it looks the same.
            final boolean backgroundUnchanged = applied && styledBackground == bubble.getBackground();
            final boolean tintUnchanged = applied && Objects.equals(styledTint, bubble.getBackgroundTintList());
            boolean dirty = !backgroundUnchanged || !tintUnchanged;
            // Stops at the first mismatch. A collected text view counts as unchanged.
            for (int index = 0; index < texts.size() && !dirty; index++) {
                TextView text = texts.get(index).get();
                dirty = text != null && !styledColors.get(index).equals(text.getTextColors());
            }
            if (!dirty) return;
            ArrayList<TextView> views = new ArrayList<>();
            if (original != null) {
                // Only parts still carrying this guard's style are rolled back to the snapshot.
                // Parts the host has rewritten are kept, so apply records the host's new values as
                // the next original.
                if (backgroundUnchanged && original.changedBackground()) {
                    Rect padding = original.padding();
                    bubble.setBackground(original.background());
                    bubble.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                }
                if (tintUnchanged && original.changedBackground()) {
                    bubble.setBackgroundTintList(original.tint());
                }
                for (TextState state : original.texts()) {
                    TextView text = state.view().get();
                    int index = indexOf(text);
                    // A text color is restored only if it still equals the color this guard set,
                    // which leaves colors the host has changed alone.
                    if (index >= 0 && styledColors.get(index).equals(text.getTextColors())) {
                        text.setTextColor(state.colors());
                    }
                }
                // Removed before apply so apply stores a fresh snapshot instead of leaving the old
                // one.
                ChatBubbleDecoration.this.original.remove(view);
            }
            for (WeakReference<TextView> state : texts) {
                TextView text = state.get();
                if (text != null) views.add(text);
            }
            apply(view, bubble, views, style, sent);
            applied = true;
            styledBackground = bubble.getBackground();
            styledTint = bubble.getBackgroundTintList();
            // One entry per element of texts keeps indices aligned with indexOf and the dirty
            // check; entries for collected views are never compared.
            styledColors = texts.stream()
                .map(state -> {
                    TextView text = state.get();
                    return text == null ? ColorStateList.valueOf(0) : text.getTextColors();
                })
                .collect(Collectors.toList());
        }

        private int indexOf(TextView target) {
            if (target == null) return -1;
            for (int index = 0; index < texts.size(); index++) {
                if (texts.get(index).get() == target) return index;
            }
            return -1;
        }

        /**
         * Accepts a null view, in which case only the stored observer is tried.
         */
        void detach(View view) {
            ViewTreeObserver value = observer.get();
            if ((value == null || !value.isAlive()) && view != null) value = view.getViewTreeObserver();
            if (value != null && value.isAlive()) value.removeOnPreDrawListener(this);
        }
    }

    /**
     * Draws the replacement art across the full bounds but reports the host background's minimum
     * size. Alpha and color filter are passed on to the art, and the opacity is always reported as
     * translucent.
     */
    private static final class FittedBackground extends Drawable {
        private final Drawable art;
        private final int minWidth;
        private final int minHeight;

        FittedBackground(Drawable art, Drawable base) {
            this.art = art;
            this.minWidth = base.getMinimumWidth();
            this.minHeight = base.getMinimumHeight();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            art.setBounds(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            art.draw(canvas);
        }

        @Override
        public int getMinimumWidth() {
            return minWidth;
        }

        @Override
        public int getMinimumHeight() {
            return minHeight;
        }

        @Override
        public void setAlpha(int alpha) {
            art.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            art.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
