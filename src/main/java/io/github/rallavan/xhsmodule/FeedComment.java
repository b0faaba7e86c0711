/*
 * Adds an AI comment button to note cards in the host's home, follow and nearby feeds and to its
 * note detail page, and can swap feed like counts for exact values. install checks the module's
 * compat flags: it either builds the full hook set in the constructor or falls back to the
 * count-only hooks in installLikes. A button click calls open, which creates the one Composer kept
 * in the composer field. The Composer fetches note details on a worker thread and shows a dialog.
 * On send it launches the host's own comment activity, hides it, fills its editor and clicks its
 * send control. Preference changes rebind every adapter seen so far and the visible detail page.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;

final class FeedComment {
    private static final String TAG = "RedCatFeed";
    private static final String HOME = "com.xingin.xhs.index.v2.IndexActivityV2";
    private static final String ADAPTER = "com.xingin.xhs.homepage.explorefeed.mainfeed.view.FeedCustomMultiTypeAdapter";
    private static final String DETAIL = "com.xingin.matrix.notedetail.NoteDetailActivity";
    static final String GROUP = "feed_settings";
    static final String ENABLED = "ai_comment";
    private static final String EXACT_LIKES = "feed_exact_likes";
    /**
     * LIKE is read directly by the static count path, which has no Resources instance; instance
     * code reads its IDs through the resources field, which picks per-host values.
     */
    private static final int LIKE = 2131303221, AUTHOR = 2131310801;
    private static final int TITLE = 2131306141, BOX = 2131302775;
    private static final int NATIVE_EDITOR = 2131304494;
    private static final int NATIVE_SEND = 2131313796;
    /**
     * Used only on the b9572902 host, where the count text view is found by ID instead of as the
     * sibling after the like view.
     */
    private static final int FEED_COUNT_9572902 = 2131385910;
    /**
     * View-tag key under which the row root keeps the ExactNoteCount handle returned by attach, so
     * restoreFeedCount can find and close it on rebind or recycle.
     */
    private static final int COUNT_TAG = 1845493761;
    /**
     * Generated once per process and given to every injected button, so findViewById(ICON) finds
     * the button in feed rows and in the detail decor alike.
     */
    private static final int ICON = View.generateViewId();
    private final Resources resources;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Unsent dialog text keyed by account and note, at most 128 entries with least-recently-used
     * eviction. It is written when a dialog is dismissed without submitting and read back when the
     * same note is opened again.
     */
    private final LruCache<DraftKey, String> drafts = new LruCache<>(128);
    /**
     * Weak-keyed set, so a collected adapter drops out on its own. The preference listener walks a
     * copy so the set can change during the loop.
     */
    private final Set<Object> feedAdapters = Collections.newSetFromMap(new WeakHashMap<>());
    private final SharedPreferences prefs;
    private final SharedPreferences.OnSharedPreferenceChangeListener changed;
    private final XhsModule module;
    private final Field itemView;
    private final Method items, id, title, isVideoNote, comments, feedLikes;
    private final FeedNativeComment feedComment;
    private final Field isAd;
    private final FeedNoteDetails noteDetails;
    private final Constructor<?> constraintParams;
    private final Field startToEnd, endToStart, topToTop, bottomToBottom, commentNoteId,
            commentIsReply, commentTargetHolder;
    private final Field profile;
    private final Method commentTarget;
    private final Method user, userId;
    /**
     * Weak reference, so a remembered detail activity is not kept alive; the listener also skips
     * it once destroyed.
     */
    private WeakReference<Activity> visibleDetail = new WeakReference<>(null);
    private Drawable.ConstantState logo;
    /**
     * Null until supports first runs. Afterwards it caches whether the logo loaded, and that value
     * is never recomputed.
     */
    private Boolean supported;
    /**
     * At most one composer exists. open dismisses any previous one first, and the dismiss callback
     * clears this field only if it still points at that composer.
     */
    private Composer composer;
    /**
     * Uptime of the last logged failure, with 0 meaning none yet; safe uses it to log at most once
     * per ten seconds.
     */
    private long lastError;

    /**
     * Every class, method and field is resolved before the listener is registered, and any missing
     * member throws to install, which logs it. The host flag picks between two sets of member
     * names, such as method x or D, and field c or method ve.
     */
    private FeedComment(XhsModule module, ClassLoader loader) throws ReflectiveOperationException {
        this.module = module;
        boolean b9572902 = module.compat().host9572902();
        resources = Resources.forHost(b9572902);
        prefs = module.getRemotePreferences(GROUP);
        Class<?> adapter = loader.loadClass(ADAPTER),
                holder = loader.loadClass("androidx.recyclerview.widget.RecyclerView$ViewHolder"),
                note = loader.loadClass("com.xingin.entities.NoteItemBean"),
                layout = loader.loadClass("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
        itemView = holder.getField("itemView");
        items = adapter.getMethod("D0");
        isVideoNote = note.getMethod("isVideoNote");
        id = note.getMethod("getId");
        title = note.getMethod("getTitle");
        comments = note.getMethod("getCommentsCompatibleCount");
        feedComment = new FeedNativeComment(loader, module.compat());
        feedLikes = note.getMethod("getLikedCompatibleCount");
        isAd = note.getDeclaredField("isAd");
        isAd.setAccessible(true);
        noteDetails = new FeedNoteDetails(loader, module.compat());
        constraintParams = layout.getConstructor(int.class, int.class);
        startToEnd = layout.getField("startToEnd");
        endToStart = layout.getField("endToStart");
        topToTop = layout.getField("topToTop");
        bottomToBottom = layout.getField("bottomToBottom");
        Class<?> currentUser = loader.loadClass(b9572902 ? "xr.f0" : "wq.f0");
        profile = currentUser.getField("a");
        user = currentUser.getMethod(b9572902 ? "x" : "D");
        userId = user.getReturnType().getMethod("getUserid");
        Method changedItems = adapter.getMethod("notifyDataSetChanged");
        Class<?> detail = loader.loadClass(DETAIL),
                nativeComment = loader.loadClass("com.xingin.comment.input.ui.NoteCommentActivity"),
                commentTargetData = loader.loadClass("com.xingin.comment.input.entity.CommentPostPassData");
        // On the flagged host the comment target is read through field c and that value's
        // getValue. Elsewhere it comes from the activity's ve method, whose return type is checked
        // so a same-named method of another shape is rejected.
        commentTargetHolder = b9572902 ? nativeComment.getDeclaredField("c") : null;
        if (commentTargetHolder != null) {
            commentTargetHolder.setAccessible(true);
            commentTarget = commentTargetHolder.getType().getMethod("getValue");
        } else {
            commentTarget = nativeComment.getDeclaredMethod("ve");
            if (commentTarget.getReturnType() != commentTargetData) {
                throw new NoSuchMethodException("NoteCommentActivity.ve");
            }
            commentTarget.setAccessible(true);
        }
        commentNoteId = commentTargetData.getDeclaredField("noteId");
        commentIsReply = commentTargetData.getDeclaredField("isReply");
        commentNoteId.setAccessible(true);
        commentIsReply.setAccessible(true);
        // Runs after the original onResume so the detail layout already exists when the button is
        // placed.
        module.hook(detail.getDeclaredMethod("onResume"))
                .intercept(chain -> {
                    Object result = chain.proceed();
                    safe(() -> enterDetail((Activity) chain.getThisObject()));
                    return result;
                });
        // Sending starts the native comment activity over the detail page, which pauses it; the
        // sending check keeps that pause from dismissing the dialog mid-send.
        module.hook(detail.getDeclaredMethod("onPause"))
                .intercept(chain -> {
                    Composer current = composer;
                    if (current != null && !current.sending && current.page == chain.getThisObject()) {
                        safe(current.dialog::dismiss);
                    }
                    return chain.proceed();
                });
        // Unlike onPause, destruction always dismisses, even while sending, since the composer's
        // detail activity is gone.
        module.hook(detail.getDeclaredMethod("onDestroy"))
                .intercept(chain -> {
                    Composer current = composer;
                    if (current != null && current.page == chain.getThisObject()) {
                        safe(current.dialog::dismiss);
                    }
                    return chain.proceed();
                });
        // prepareNative runs before the original onCreate so the window is hidden from the start.
        // It is hidden again afterwards, whatever window attributes the original onCreate applied.
        module.hook(nativeComment.getDeclaredMethod("onCreate", Bundle.class))
                .intercept(chain -> {
                    Composer current = composer;
                    Activity activity = (Activity) chain.getThisObject();
                    if (current != null) {
                        safe(() -> current.prepareNative(activity));
                    }
                    Object result = chain.proceed();
                    if (current != null && current.nativeWindow == activity) {
                        safe(() -> hideNativeWindow(activity));
                    }
                    return result;
                });
        // Starts polling for the editor and send views once the hidden native page is resumed;
        // attempt counting begins at 0.
        module.hook(nativeComment.getDeclaredMethod("onResume"))
                .intercept(chain -> {
                    Object result = chain.proceed();
                    Composer current = composer;
                    if (current != null && current.nativeWindow == chain.getThisObject()) {
                        Activity activity = current.nativeWindow;
                        safe(() -> current.attachNative(activity, 0));
                    }
                    return result;
                });
        // Leaving the hidden page while it is still tracked means the send did not complete. After
        // a successful click nativeWindow is already null, so the later close does not count as a
        // failure.
        module.hook(nativeComment.getDeclaredMethod("onPause"))
                .intercept(chain -> {
                    Composer current = composer;
                    if (current != null && current.nativeWindow == chain.getThisObject()) {
                        safe(() -> current.failSend("评论发送已取消。"));
                    }
                    return chain.proceed();
                });
        // The count view is restored before the host binds so the host writes into its own text
        // view. Icons and exact counts are added afterwards, and only on the home activity once
        // the logo has loaded.
        module.hook(adapter.getDeclaredMethod("onBindViewHolder", holder, int.class, List.class))
                .intercept(chain -> {
                    safe(() -> restoreFeedCount((View) itemView.get(chain.getArg(0))));
                    Object result = chain.proceed();
                    safe(() -> {
                        View view = (View) itemView.get(chain.getArg(0));
                        Activity activity = activity(view.getContext());
                        if (activity != null && HOME.equals(activity.getClass().getName())
                                && supports(activity)) {
                            feedAdapters.add(chain.getThisObject());
                            List<?> data = (List<?>) items.invoke(chain.getThisObject());
                            // The position comes from the bind call; an index outside the adapter
                            // list leaves item null, which bind treats like a non-note and clears.
                            int index = (int) chain.getArg(1);
                            Object item = index >= 0 && index < data.size()
                                    ? data.get(index) : null;
                            safe(() -> bind(view, item));
                            safe(() -> bindFeedCount(view, item));
                        }
                    });
                    return result;
                });
        // Undoes both injections before the holder is reused: the exact count handle is closed and
        // the icon is removed with its constraints restored.
        module.hook(adapter.getDeclaredMethod("onViewRecycled", holder))
                .intercept(chain -> {
                    safe(() -> {
                        View view = (View) itemView.get(chain.getArg(0));
                        restoreFeedCount(view);
                        clear(view);
                    });
                    return chain.proceed();
                });
        // ENABLED is marked ready only when the follow and nearby hooks install too. enabled()
        // requires that mark, so a failure here keeps every AI comment entry hidden while exact
        // counts still work.
        try {
            installOtherFeeds(loader, holder, note, b9572902);
            module.compat().mark(ENABLED);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            module.log(Log.WARN, TAG, "关注和同城 AI 评论入口未挂载", ex);
        }
        // Marked here because the adapter hooks above already handle counts; install reads this
        // mark so it does not add installLikes hooks a second time.
        if (module.compat().allows(EXACT_LIKES)) {
            module.compat().mark(EXACT_LIKES);
        }
        // Posted to the main handler, so adapter notifications and detail rebinding run on the UI
        // thread whichever thread delivers the callback. Other keys are ignored.
        changed = (preferences, key) -> main.post(() -> safe(() -> {
            if (ENABLED.equals(key) || EXACT_LIKES.equals(key)) {
                for (Object adapterObject : List.copyOf(feedAdapters)) {
                    changedItems.invoke(adapterObject);
                }
                Activity activity = visibleDetail.get();
                if (activity != null && !activity.isDestroyed()) {
                    bindDetail(activity);
                }
            }
        }));
        prefs.registerOnSharedPreferenceChangeListener(changed);
    }

    /**
     * feed_rows gates everything. When ENABLED is allowed, the full feature is tried first. If it
     * fails, installLikes runs only when EXACT_LIKES is allowed and not already marked, so count
     * hooks are never installed twice.
     */
    static void install(XhsModule module, ClassLoader loader) {
        if (!module.compat().allows("feed_rows")) return;
        if (module.compat().allows(ENABLED)) {
            try {
                new FeedComment(module, loader);
                module.log(Log.INFO, TAG, "首页 AI 评论入口已挂载");
                return;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                module.log(Log.WARN, TAG, "首页 AI 评论入口未挂载", ex);
                if (!module.compat().ready(EXACT_LIKES)
                        && module.compat().allows(EXACT_LIKES)) {
                    installLikes(module, loader);
                }
                return;
            }
        }
        if (module.compat().allows(EXACT_LIKES)) {
            installLikes(module, loader);
        }
    }

    /**
     * Hooks the generic MultiTypeAdapter that backs several lists. Each bind is filtered to the
     * follow feed, any LoadMoreAdapter instance, or the nearby feed, an adapter whose class is
     * exactly MultiTypeAdapter, and is further checked by the card view's class name.
     */
    @SuppressWarnings("unchecked")
    private void installOtherFeeds(ClassLoader loader, Class<?> holder, Class<?> note,
                                   boolean b9572902) throws ReflectiveOperationException {
        Class<?> adapter = loader.loadClass("com.drakeet.multitype.MultiTypeAdapter");
        Class<?> loadMoreAdapter = loader.loadClass(
                "com.xingin.xhs.homepage.followfeed.page.feed.item.other.loadmore.LoadMoreAdapter");
        Class<?> follow = loader.loadClass(
                "com.xingin.xhs.homepage.followfeed.biserial.model.BiserialNoteItemBean");
        Class<?> noteWrapper = loader.loadClass(b9572902
                ? "geb.g" : "fub.f");
        Method adapterItems = adapter.getMethod("D0");
        Method cardData = follow.getMethod(b9572902 ? "G" : "T");
        Class<?> cardDataType = cardData.getReturnType();
        Method cardId = cardDataType.getMethod(b9572902 ? "L0" : "K0");
        Method cardTitle = cardDataType.getMethod(b9572902 ? "r2" : "q2");
        Method cardType = cardDataType.getMethod(b9572902 ? "x2" : "w2");
        Method cardComments = cardDataType.getMethod(b9572902 ? "H" : "w");
        Field wrappedNote = noteWrapper.getField("f");
        // Confirms that field f of the nearby wrapper holds the same note model the home feed
        // uses, so id, title and isAd apply to it.
        if (wrappedNote.getType() != note) {
            throw new NoSuchFieldException("同城笔记模型");
        }
        module.hook(adapter.getDeclaredMethod(
                        "onBindViewHolder", holder, int.class, List.class))
                .intercept(chain -> {
                    Object result = chain.proceed();
                    Object adapterObject = chain.getThisObject();
                    boolean follows = loadMoreAdapter.isInstance(adapterObject);
                    // Any other MultiTypeAdapter subclass is left untouched.
                    if (!follows && adapterObject.getClass() != adapter) return result;
                    safe(() -> {
                        View root = (View) itemView.get(chain.getArg(0));
                        // In the follow feed the card is a child of the holder root, found by ID.
                        // In the nearby feed the root itself is the card.
                        View view = follows ? root.findViewById(resources.followCard()) : root;
                        if (!(view instanceof ViewGroup group)
                                || !view.getClass().getName().equals(follows
                                ? "com.xingin.xhs.homepage.followfeed.page.feed.item.card.itembinder.child.v2.BiserialNoteItemChildViewV2"
                                : "com.xingin.redview.card.NoteCardView")) {
                            return;
                        }
                        Activity activity = activity(root.getContext());
                        if (activity == null || !HOME.equals(activity.getClass().getName())
                                || !supports(activity)) return;
                        feedAdapters.add(adapterObject);
                        List<?> data = (List<?>) adapterItems.invoke(adapterObject);
                        int index = (int) chain.getArg(1);
                        Object item = index >= 0 && index < data.size() ? data.get(index) : null;
                        // Turning the feature off removes icons on the next bind, which the
                        // preference listener triggers through notifyDataSetChanged.
                        if (!enabled()) {
                            removeOtherIcon(group);
                        } else if (follows && follow.isInstance(item)) {
                            Object card = cardData.invoke(item);
                            if (card == null) {
                                removeOtherIcon(group);
                                return;
                            }
                            Object typeValue = cardType.invoke(card);
                            // Only card types "normal" and "video" get a button. Video cards get
                            // one that answers with a toast instead of opening the dialog.
                            if (!"normal".equals(typeValue) && !"video".equals(typeValue)) {
                                removeOtherIcon(group);
                                return;
                            }
                            bindOtherIcon(group, true, (String) cardId.invoke(card),
                                    (String) cardTitle.invoke(card),
                                    "video".equals(typeValue),
                                    (Long) cardComments.invoke(card));
                        } else if (!follows && noteWrapper.isInstance(item)) {
                            Object wrapped = wrappedNote.get(item);
                            if (wrapped == null || isAd.getBoolean(wrapped)) {
                                removeOtherIcon(group);
                                return;
                            }
                            bindOtherIcon(group, false, (String) id.invoke(wrapped),
                                    (String) title.invoke(wrapped),
                                    Boolean.TRUE.equals(isVideoNote.invoke(wrapped)),
                                    (Long) comments.invoke(wrapped));
                        } else {
                            removeOtherIcon(group);
                        }
                    });
                    return result;
                });
        module.hook(adapter.getDeclaredMethod("onViewRecycled", holder))
                .intercept(chain -> {
                    safe(() -> {
                        View root = (View) itemView.get(chain.getArg(0));
                        Object adapterObject = chain.getThisObject();
                        if (loadMoreAdapter.isInstance(adapterObject)) {
                            View child = root.findViewById(resources.followCard());
                            if (child instanceof ViewGroup group) removeOtherIcon(group);
                        }
                        if (adapterObject.getClass() == adapter && root instanceof ViewGroup group
                                && root.getClass().getName()
                                .equals("com.xingin.redview.card.NoteCardView")) {
                            removeOtherIcon(group);
                        }
                    });
                    return chain.proceed();
                });
        module.log(Log.INFO, TAG, "关注和同城 AI 评论入口已挂载");
    }

    /**
     * The note ID must be exactly 24 lowercase hex characters. The like view must be visible, and
     * its parent must be the card itself for follow cards or the container with the cityActions ID
     * for nearby cards. Otherwise any old button is removed.
     */
    private void bindOtherIcon(ViewGroup view, boolean follow, String noteId,
                               String title, boolean video, long commentCount)
            throws ReflectiveOperationException {
        if (noteId == null || !noteId.matches("[a-f0-9]{24}")) {
            removeOtherIcon(view);
            return;
        }
        View like = view.findViewById(follow ? resources.like() : resources.cityLike());
        if (like == null || !(like.getParent() instanceof ViewGroup actions)
                || like.getVisibility() != View.VISIBLE
                || (follow ? actions != view : actions.getId() != resources.cityActions())) {
            removeOtherIcon(view);
            return;
        }
        View existing = view.findViewById(ICON);
        // A button already in the right container is reused and only gets a fresh click handler,
        // so rebinding does not stack buttons.
        if (existing instanceof ImageButton button && button.getParent() == actions) {
            setOtherIconClick(button, noteId, title, video, commentCount);
            return;
        }
        removeOtherIcon(view);
        Context context = view.getContext();
        // A 30dp square touch target with 7dp padding. Start padding gains 4dp and end padding
        // loses 4dp, giving 11dp and 3dp, which moves the logo toward the like control.
        int touch = SettingsUi.dp(context, 30);
        int padding = SettingsUi.dp(context, 7);
        ImageButton button = new ImageButton(context);
        button.setId(ICON);
        button.setContentDescription("小红猫 AI 评论");
        button.setBackground(SettingsUi.ripple(context, 0, 15, 0));
        button.setPaddingRelative(padding + SettingsUi.dp(context, 4), padding,
                padding - SettingsUi.dp(context, 4), padding);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setImageDrawable(new FeedCommentIcon(
                logo.newDrawable(context.getResources()).mutate(), 1.2f, .02f));
        // Follow cards are constraint layouts, so the button is pinned to the like view's start
        // edge and centered on it vertically. Nearby cards get the button inserted just before the
        // like view in child order.
        if (follow) {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) constraintParams.newInstance(touch, touch);
            endToStart.setInt(params, resources.like());
            topToTop.setInt(params, resources.like());
            bottomToBottom.setInt(params, resources.like());
            actions.addView(button, params);
        } else {
            actions.addView(button, actions.indexOfChild(like),
                    new ViewGroup.LayoutParams(touch, touch));
        }
        setOtherIconClick(button, noteId, title, video, commentCount);
    }

    /**
     * A recycled button now showing a different note dismisses a composer still anchored to it, so
     * the dialog never posts to the wrong note.
     */
    private void setOtherIconClick(ImageButton button, String noteId, String title,
                                   boolean video, long commentCount) {
        if (composer != null && composer.anchor == button && !composer.noteId.equals(noteId)) {
            composer.dialog.dismiss();
        }
        button.setOnClickListener(view -> safe(() -> {
            if (!enabled()) return;
            if (video) {
                Activity activity = activity(view.getContext());
                if (activity != null) toast(activity, "暂不支持视频评论");
                return;
            }
            open(button, noteId, title, false, commentCount);
        }));
    }

    /**
     * Does not dismiss a composer that is sending; the button is still removed, and valid later
     * fails through isAttachedToWindow.
     */
    private void removeOtherIcon(ViewGroup view) {
        View icon = view.findViewById(ICON);
        if (icon == null) return;
        if (composer != null && composer.anchor == icon && !composer.sending) {
            composer.dialog.dismiss();
        }
        if (icon.getParent() instanceof ViewGroup parent) parent.removeView(icon);
    }

    /**
     * Loads the logo from the module's own resources through the host's PackageManager and keeps
     * its ConstantState in logo. Every button builder calls logo.newDrawable, so supports must
     * have returned true before any of them runs.
     */
    private boolean supports(Context context) throws PackageManager.NameNotFoundException {
        if (supported == null) {
            supported = (logo = context.getPackageManager()
                    .getResourcesForApplication(module.getModuleApplicationInfo())
                    .getDrawable(R.drawable.redcat_logo, null)
                    .getConstantState()) != null;
        }
        return supported;
    }

    /**
     * Home-feed cards chain the author view's end to the like view's start and back. The button is
     * placed between them: author to like becomes author to ICON to like. The rewiring happens
     * only when both constraints still point at each other; clear reverses it.
     */
    private void bind(View view, Object item) throws ReflectiveOperationException {
        View like = view.findViewById(resources.like());
        if (like == null || !(like.getParent() instanceof ViewGroup row)) {
            clear(view);
            return;
        }
        View icon = view.findViewById(ICON);
        if (!enabled() || !isVideoNote.getDeclaringClass().isInstance(item)) {
            clear(view);
            return;
        }
        String noteId = (String) id.invoke(item);
        if (noteId == null || !noteId.matches("[a-f0-9]{24}")) {
            clear(view);
            return;
        }
        boolean video = Boolean.TRUE.equals(isVideoNote.invoke(item));
        ImageButton button;
        if (icon instanceof ImageButton existing) {
            button = existing;
        } else {
            View author = view.findViewById(resources.author());
            // Returns without clearing, because no icon exists yet and the row is not changed.
            if (author == null || author.getParent() != row) return;
            ViewGroup.LayoutParams authorParams = author.getLayoutParams();
            ViewGroup.LayoutParams likeParams = like.getLayoutParams();
            if (!endToStart.getDeclaringClass().isInstance(authorParams)
                    || !startToEnd.getDeclaringClass().isInstance(likeParams)
                    || endToStart.getInt(authorParams) != resources.like()
                    || startToEnd.getInt(likeParams) != resources.author()) return;
            Context context = row.getContext();
            int touch = SettingsUi.dp(context, 30);
            int padding = SettingsUi.dp(context, 7);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                    constraintParams.newInstance(touch, touch);
            params.setMarginEnd(0);
            startToEnd.setInt(params, resources.author());
            endToStart.setInt(params, resources.like());
            topToTop.setInt(params, resources.like());
            bottomToBottom.setInt(params, resources.like());
            button = new ImageButton(context);
            button.setId(ICON);
            button.setContentDescription("小红猫 AI 评论");
            button.setBackground(SettingsUi.ripple(context, 0, 15, 0));
            button.setPaddingRelative(padding + SettingsUi.dp(context, 4), padding,
                    padding - SettingsUi.dp(context, 4), padding);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setImageDrawable(new FeedCommentIcon(
                    logo.newDrawable(context.getResources()).mutate(), 1.2f, .02f));
            row.addView(button, params);
            endToStart.setInt(authorParams, ICON);
            author.setLayoutParams(authorParams);
            startToEnd.setInt(likeParams, ICON);
            like.setLayoutParams(likeParams);
        }
        // The reused button may now show another note, so a composer anchored to it for a
        // different note is dismissed.
        if (composer != null && composer.anchor == button && !composer.noteId.equals(noteId)) {
            composer.dialog.dismiss();
        }
        button.setOnClickListener(clicked -> safe(() -> {
            if (!enabled()) return;
            if (video) {
                Activity activity = activity(clicked.getContext());
                if (activity != null) toast(activity, "暂不支持视频评论");
                return;
            }
            // The title and comment count are read from the bound item when the button is clicked,
            // not when it is bound.
            open(button, noteId, (String) title.invoke(item), false,
                    (Long) comments.invoke(item));
        }));
    }

    /**
     * A standalone path for exact counts when the full feature is off or failed. Handles are
     * collected as hooks are placed, and any failure unhooks them all so no partial set stays
     * active.
     */
    private static void installLikes(XhsModule module, ClassLoader loader) {
        ArrayList<XposedInterface.HookHandle> installed = new ArrayList<>();
        try {
            Class<?> adapter = loader.loadClass(ADAPTER),
                    holder = loader.loadClass("androidx.recyclerview.widget.RecyclerView$ViewHolder"),
                    note = loader.loadClass("com.xingin.entities.NoteItemBean");
            Field view = holder.getField("itemView");
            Method items = adapter.getMethod("D0");
            Method likes = note.getMethod("getLikedCompatibleCount");
            Field ad = note.getDeclaredField("isAd");
            ad.setAccessible(true);
            SharedPreferences preferences = module.getRemotePreferences(GROUP);
            boolean b9572902 = module.compat().host9572902();
            installed.add(module.hook(
                            adapter.getDeclaredMethod("onViewRecycled", holder))
                    .intercept(chain -> {
                        try {
                            restoreFeedCount((View) view.get(chain.getArg(0)));
                        } catch (ReflectiveOperationException | RuntimeException
                                 | LinkageError ignored) {
                        }
                        return chain.proceed();
                    }));
            installed.add(module.hook(
                            adapter.getDeclaredMethod("onBindViewHolder",
                                    holder, int.class, List.class))
                    .intercept(chain -> {
                        // Here the host binds first, then any previous handle is closed and a new
                        // one attached. Errors are swallowed per call so the host's bind always
                        // completes.
                        Object result = chain.proceed();
                        try {
                            View root = (View) view.get(chain.getArg(0));
                            restoreFeedCount(root);
                            Activity activity = activity(root.getContext());
                            if (activity != null && HOME.equals(activity.getClass().getName())) {
                                List<?> data = (List<?>) items.invoke(chain.getThisObject());
                                int index = (int) chain.getArg(1);
                                if (index >= 0 && index < data.size()) {
                                    bindFeedCount(root, data.get(index), preferences,
                                            likes, ad, b9572902);
                                }
                            }
                        } catch (ReflectiveOperationException | RuntimeException
                                 | LinkageError ignored) {
                        }
                        return result;
                    }));
            module.compat().mark(EXACT_LIKES);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            installed.forEach(XposedInterface.HookHandle::unhook);
            module.log(Log.WARN, TAG, "发现列表计数入口未挂载", ex);
        }
    }

    /**
     * Does nothing until EXACT_LIKES is marked, so counts stay untouched when the count feature
     * was not allowed.
     */
    private void bindFeedCount(View view, Object item)
            throws ReflectiveOperationException {
        if (!module.compat().ready(EXACT_LIKES)) return;
        bindFeedCount(view, item, prefs, feedLikes, isAd,
                module.compat().host9572902());
    }

    /**
     * Skipped when the preference is off, the item is not a note, or it is an ad. The count view
     * is found by fixed ID on the flagged host, or as the sibling right after the like view
     * elsewhere. It must be a visible TextView.
     */
    private static void bindFeedCount(View view, Object item, SharedPreferences preferences,
                                      Method likes, Field ad, boolean b9572902)
            throws ReflectiveOperationException {
        if (!preferences.getBoolean(EXACT_LIKES, false)
                || !likes.getDeclaringClass().isInstance(item)
                || ad.getBoolean(item)) return;
        View countView;
        if (b9572902) {
            countView = view.findViewById(FEED_COUNT_9572902);
        } else {
            View like = view.findViewById(LIKE);
            if (like == null || !(like.getParent() instanceof ViewGroup row)) return;
            countView = row.getChildAt(row.indexOfChild(like) + 1);
        }
        if (!(countView instanceof TextView field) || field.getVisibility() != View.VISIBLE) return;
        // Both values are passed as suppliers, so the liked count and the preference are read when
        // ExactNoteCount asks for them, not at bind time.
        view.setTag(COUNT_TAG, ExactNoteCount.attach(field, () -> (Long) likes.invoke(item),
                () -> preferences.getBoolean(EXACT_LIKES, false)));
    }

    /**
     * Clears the tag before closing, so a repeat call finds nothing and each handle is closed
     * once.
     */
    private static void restoreFeedCount(View view) {
        Object value = view.getTag(COUNT_TAG);
        if (!(value instanceof ExactNoteCount count)) return;
        view.setTag(COUNT_TAG, null);
        count.close();
    }

    /**
     * Only constraints that still point at ICON are put back, so a layout the host has since
     * changed is left alone.
     */
    private void clear(View view) throws ReflectiveOperationException {
        View icon = view.findViewById(ICON);
        if (icon == null) return;
        View author = view.findViewById(resources.author()),
                like = view.findViewById(resources.like());
        restoreConstraint(author, endToStart, resources.like());
        restoreConstraint(like, startToEnd, resources.author());
        if (icon.getParent() instanceof ViewGroup parent) parent.removeView(icon);
    }

    private static void restoreConstraint(View view, Field field, int id)
            throws IllegalAccessException {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (field.getDeclaringClass().isInstance(params)
                && field.getInt(params) == ICON) {
            field.setInt(params, id);
            view.setLayoutParams(params);
        }
    }

    /**
     * Opens only for a focused activity and a visible anchor. A click on the anchor that already
     * owns the composer, or any click while sending, is ignored; any other open composer is
     * dismissed and replaced.
     */
    private void open(View anchor, String noteId, String title, boolean detailPage, long commentCount)
            throws ReflectiveOperationException {
        Activity activity = activity(anchor.getContext());
        if (!enabled() || activity == null || !activity.hasWindowFocus()
                || !anchor.isShown()) return;
        if (composer != null) {
            if (composer.sending || composer.anchor == anchor) return;
            composer.dialog.dismiss();
        }
        composer = new Composer(activity, anchor, noteId, title == null ? "" : title,
                account(), detailPage, commentCount);
        composer.show();
    }

    /**
     * Binds at resume and again 450 ms and 1600 ms later, so views that appear after onResume
     * still get the button.
     */
    private void enterDetail(Activity activity) throws PackageManager.NameNotFoundException {
        if (!supports(activity)) return;
        visibleDetail = new WeakReference<>(activity);
        bindDetail(activity);
        View decor = activity.getWindow().getDecorView();
        decor.postDelayed(() -> safe(() -> bindDetail(activity)), 450);
        decor.postDelayed(() -> safe(() -> bindDetail(activity)), 1600);
    }

    /**
     * The detail button floats in the content FrameLayout rather than inside the host's row, so
     * the row's own layout is not changed. It needs a valid note ID extra, the comment box, and
     * the image and detail views.
     */
    private void bindDetail(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        View decor = activity.getWindow().getDecorView();
        View icon = decor.findViewById(ICON),
                box = activity.findViewById(resources.box());
        String noteId = activity.getIntent().getStringExtra("id");
        if (!enabled() || noteId == null || !noteId.matches("[a-f0-9]{24}")
                || box == null
                || activity.findViewById(resources.image()) == null
                || activity.findViewById(resources.detail()) == null) {
            if (icon != null && icon.getParent() instanceof ViewGroup parent) {
                parent.removeView(icon);
            }
            return;
        }
        View content = decor.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout host)) {
            if (icon != null && icon.getParent() instanceof ViewGroup parent) {
                parent.removeView(icon);
            }
            return;
        }
        if (!(box.getParent() instanceof ViewGroup boxParent)) return;
        // When detailLike is 0, as on the unflagged host, the like control is instead found among
        // the comment box's siblings by a content description starting with one of three like
        // labels.
        View like = resources.detailLike() != 0
                ? decor.findViewById(resources.detailLike()) : null;
        for (int i = 0; like == null && i < boxParent.getChildCount(); i++) {
            View candidate = boxParent.getChildAt(i);
            CharSequence description = candidate.getContentDescription();
            if (description != null && (description.toString().startsWith("点赞")
                    || description.toString().startsWith("取消点赞")
                    || description.toString().startsWith("已点赞"))) like = candidate;
        }
        // An existing button means this page was already bound, and the delayed rebinds add
        // nothing more.
        if (like == null || icon instanceof ImageButton) return;
        ImageButton button = new ImageButton(activity);
        button.setId(ICON);
        button.setContentDescription("小红猫 AI 评论");
        button.setImageDrawable(new FeedCommentIcon(
                logo.newDrawable(activity.getResources()).mutate(), 1.19f, .04f));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackground(SettingsUi.ripple(activity, 0, 16, 0));
        int size = SettingsUi.dp(activity, 37),
                padding = SettingsUi.dp(activity, 2);
        button.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        ViewGroup.LayoutParams boxParams = box.getLayoutParams();
        int originalEnd = boxParams instanceof ViewGroup.MarginLayoutParams margins
                ? margins.getMarginEnd() : 0,
                likeId = like.getId();
        int[] anchorLocation = new int[2],
                hostLocation = new int[2];
        host.addView(button, params);
        View anchor = like;
        // Places the button's right edge on the like view's left edge and centers it vertically.
        // For example, with like x 900, host x 0 and size 111, translationX is 789; with like
        // height 132 the y offset is (132 - 111) / 2 = 10.5.
        Runnable position = () -> {
            button.setVisibility(anchor.isShown() ? View.VISIBLE : View.INVISIBLE);
            anchor.getLocationInWindow(anchorLocation);
            host.getLocationInWindow(hostLocation);
            button.setTranslationX(anchorLocation[0] - hostLocation[0] - size);
            button.setTranslationY(anchorLocation[1] - hostLocation[1]
                    + (anchor.getHeight() - size) / 2f);
        };
        // The margin is widened only when the box's end is constrained to the like view and it has
        // margin params; otherwise the overlay just floats.
        boolean anchored = endToStart.getDeclaringClass().isInstance(boxParams)
                                   && endsAt(boxParams, likeId),
                sharesSlot = anchored && boxParams instanceof ViewGroup.MarginLayoutParams;
        if (sharesSlot) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) boxParams;
            // Widen the comment box's end margin to leave room for the icon.
            margins.setMarginEnd(originalEnd + size);
            box.setLayoutParams(margins);
        }
        ViewTreeObserver observer = host.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener listener = position::run;
        observer.addOnGlobalLayoutListener(listener);
        // On detach the layout listener is removed and the margin reverted, but only if the box
        // still has the same params and the margin the code set, so later host changes are not
        // overwritten.
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View ignored) {
            }

            @Override
            public void onViewDetachedFromWindow(View ignored) {
                ViewTreeObserver current = host.getViewTreeObserver();
                if (current.isAlive()) current.removeOnGlobalLayoutListener(listener);
                if (sharesSlot && box.getLayoutParams() == boxParams
                        && boxParams instanceof ViewGroup.MarginLayoutParams margins
                        && margins.getMarginEnd() == originalEnd + size) {
                    margins.setMarginEnd(originalEnd);
                    box.setLayoutParams(margins);
                }
            }
        });
        position.run();
        // Opens with detail set, the visible title text and a comment count of 0, because the
        // detail path sends through the host's comment box click.
        button.setOnClickListener(view -> safe(() ->
                open(button, noteId, text(activity.findViewById(resources.title())), true, 0)));
    }

    /**
     * A like view without an ID never matches, since NO_ID would otherwise match any unset
     * constraint value.
     */
    private boolean endsAt(ViewGroup.LayoutParams params, int id) {
        if (id == View.NO_ID) return false;
        try {
            return endToStart.getInt(params) == id;
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    /**
     * Both the compat ready mark and the user's preference must be true; either being false hides
     * or blocks every entry point.
     */
    private boolean enabled() {
        return module.compat().ready(ENABLED) && prefs.getBoolean(ENABLED, false);
    }

    /**
     * Reads static field a, runs user on it and then getUserid. Any null along the way gives an
     * empty string, which send treats as logged out.
     */
    private String account() throws ReflectiveOperationException {
        Object value = user.invoke(profile.get(null));
        Object id = value == null ? null : userId.invoke(value);
        return id instanceof String account ? account : "";
    }

    /**
     * Makes the native comment window fully transparent with no animation or dim.
     * ALT_FOCUSABLE_IM, combined with a focusable window, keeps the soft keyboard away from it.
     */
    private static void hideNativeWindow(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0f;
        params.windowAnimations = 0;
        window.setAttributes(params);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Closes without a transition; does nothing on a page already finishing or destroyed, so
     * repeat calls do nothing.
     */
    private static void closeNativeWindow(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    private static String text(View view) {
        return view instanceof TextView field && field.isShown()
                ? field.getText().toString().strip() : "";
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. It returns null once a non-wrapper
     * base context is reached, such as one behind an application context.
     */
    static Activity activity(Context context) {
        while (context instanceof ContextWrapper wrapper) {
            if (context instanceof Activity activity) return activity;
            context = wrapper.getBaseContext();
        }
        return null;
    }

    private static void toast(Activity activity, String message) {
        RedCatToast.show(activity, message);
    }

    @FunctionalInterface
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Swallows every failure so host callbacks are never disturbed. For example, errors at uptime
     * 1000, 5000 and 12000 ms log at 1000 and 12000 only, since 5000 falls within ten seconds of
     * 1000.
     */
    private void safe(Action action) {
        try {
            action.run();
        } catch (Exception | LinkageError ex) {
            long now = SystemClock.uptimeMillis();
            if (now - lastError <= 10_000 && lastError != 0) return;
            lastError = now;
            module.log(Log.WARN, TAG, "首页 AI 评论宿主操作失败：" + ex.getClass().getSimpleName());
        }
    }

    /**
     * Equality is by value, so reopening the same note under the same account finds the saved
     * draft.
     */
    private record DraftKey(String account, String noteId) {
    }

    /**
     * State for one dialog session. page is the activity hosting the anchor, which is a feed or
     * a detail page. nativeWindow is set only while the host's comment activity is hidden and
     * being driven.
     */
    private final class Composer {
        final Activity page;
        final View anchor;
        final String noteId;
        final String title;
        final String account;
        final DraftKey draftKey;
        final boolean detailPage;
        final long commentCount;
        FeedCommentDialog dialog;
        FutureTask<Void> detailsTask;
        FeedNoteDetails.Content content;
        boolean sending, submitted;
        Activity nativeWindow;
        Runnable watchdog;

        Composer(Activity page, View anchor, String noteId, String title,
                 String account, boolean detailPage, long commentCount) {
            this.page = page;
            this.anchor = anchor;
            this.noteId = noteId;
            this.title = title;
            this.account = account;
            draftKey = new DraftKey(account, noteId);
            this.detailPage = detailPage;
            this.commentCount = commentCount;
        }

        /**
         * The dismiss callback saves unsent text unless a send was submitted, cancels a running
         * fetch, closes any hidden native page and releases the composer field. A saved draft is
         * shown instead of generating a new one.
         */
        void show() {
            dialog = new FeedCommentDialog(page, anchor, title, this::generate, this::send);
            dialog.prepare(() -> {
                String pending = dialog.unsentDraft();
                if (!submitted && pending != null) drafts.put(draftKey, pending);
                if (detailsTask != null) detailsTask.cancel(true);
                sending = false;
                if (nativeWindow != null) {
                    closeNativeWindow(nativeWindow);
                    nativeWindow = null;
                }
                if (composer == this) composer = null;
            });
            String saved = drafts.get(draftKey);
            if (saved != null) dialog.restoreDraft(saved);
            else generate();
        }

        /**
         * Reuses fetched content when present and allows one fetch at a time. The worker posts its
         * result to the main thread unless cancel(true) interrupted it, so a dismissed dialog gets
         * no late update.
         */
        void generate() {
            safe(() -> {
                if (!valid()) {
                    dialog.dismiss();
                    return;
                }
                if (content != null) {
                    dialog.request(content);
                    return;
                }
                if (detailsTask != null) return;
                dialog.loadingNote();
                detailsTask = new FutureTask<>(() -> {
                    FeedNoteDetails.Content result = null;
                    try {
                        result = noteDetails.fetch(noteId);
                    } catch (ReflectiveOperationException | RuntimeException ex) {
                        if (!Thread.currentThread().isInterrupted()) {
                            module.log(Log.WARN, TAG, "AI 评论读取笔记失败："
                                    + ex.getClass().getSimpleName());
                        }
                    }
                    if (!Thread.currentThread().isInterrupted()) {
                        FeedNoteDetails.Content finalResult = result;
                        main.post(() -> safe(() -> acceptDetails(finalResult)));
                    }
                    return null;
                });
                new Thread(detailsTask, "RedCatNoteDetails").start();
            });
        }

        /**
         * Dismisses if the anchor is hidden or neither the page nor the dialog has focus. A note
         * with no images is reported as a failure rather than sent for generation.
         */
        private void acceptDetails(FeedNoteDetails.Content result)
                throws ReflectiveOperationException {
            detailsTask = null;
            if (!valid() || !anchor.isShown()
                    || (!page.hasWindowFocus() && !dialog.hasFocus())) {
                dialog.dismiss();
                return;
            }
            if (result == null) {
                dialog.failure("未能读取笔记详情，请重试。");
            } else if (result.images().isEmpty()) {
                dialog.failure("未能读取这篇笔记的配图，请重试。");
            } else {
                content = result;
                dialog.request(result);
            }
        }

        /**
         * Requires a logged-in account and, on detail pages, a usable comment box. The native page
         * opens 320 ms later. A 3200 ms watchdog fails the send if it is still pending, though a
         * completed send has cleared sending long before; a new send replaces the last watchdog.
         */
        void send(String text) {
            safe(() -> {
                if (!valid() || sending) return;
                if (account.isBlank()) {
                    dialog.failure("请先登录小红书再发送。");
                    return;
                }
                View commentBox = page.findViewById(resources.box());
                if (detailPage && (commentBox == null || !commentBox.isShown()
                        || !commentBox.isEnabled())) {
                    dialog.failure("小红书的评论入口暂不可用。");
                    return;
                }
                sending = true;
                dialog.sending(text);
                main.postDelayed(() -> safe(() -> {
                    if (!sending || !valid() || !dialog.hasFocus()) return;
                    if (detailPage) {
                        if (!commentBox.isShown() || !commentBox.performClick()) {
                            failSend("小红书的评论入口暂不可用。");
                            return;
                        }
                    } else {
                        feedComment.open(page, noteId, commentCount);
                    }
                    page.overridePendingTransition(0, 0);
                }), 320);
                main.removeCallbacks(watchdog);
                watchdog = () -> {
                    if (!sending || !dialog.isActive()) return;
                    failSend("评论未提交，可编辑后重试。");
                };
                main.postDelayed(watchdog, 3200);
            });
        }

        /**
         * Claims a native comment activity only while sending, only once, and only if it targets
         * this note and is not a reply.
         */
        void prepareNative(Activity activity) throws ReflectiveOperationException {
            if (!sending || nativeWindow != null || !valid() || !correctTarget(activity)) return;
            hideNativeWindow(activity);
            nativeWindow = activity;
        }

        /**
         * Polls every 120 ms for the editor and send views, checking 11 times (attempts 0 to 10)
         * before failing. A non-empty editor is left alone so the host's own draft is not
         * overwritten.
         */
        void attachNative(Activity activity, int attempts) {
            main.postDelayed(() -> safe(() -> {
                if (!sending || !valid() || nativeWindow != activity
                        || activity.isFinishing() || activity.isDestroyed()) return;
                View editorView = activity.findViewById(resources.editor());
                View sendView = activity.findViewById(resources.send());
                if (!(editorView instanceof EditText) || !(sendView instanceof TextView)
                        || !sendView.isShown()) {
                    if (attempts < 10) attachNative(activity, attempts + 1);
                    else failSend("小红书的评论入口暂不可用。");
                    return;
                }
                EditText editor = (EditText) editorView;
                TextView button = (TextView) sendView;
                if (!correctTarget(activity)) {
                    failSend("评论目标已变化，请重试。");
                    return;
                }
                if (editor.length() != 0) {
                    failSend("小红书已有原生评论草稿，请先处理原草稿。");
                    return;
                }
                String text = dialog.draft();
                editor.setText(text);
                // If the editor's filters shorten the text, the compare fails; the editor is then
                // emptied so no partial comment remains.
                if (!text.contentEquals(editor.getText())) {
                    editor.setText("");
                    failSend("评论超过小红书允许的长度，请缩短后再试。");
                    return;
                }
                // Clicks on a later frame and rechecks every condition first. If the send control
                // is disabled or refuses the click, the editor is emptied and the send fails.
                button.post(() -> safe(() -> {
                    if (!sending || !valid() || nativeWindow != activity
                            || activity.isFinishing() || activity.isDestroyed()
                            || !correctTarget(activity) || !text.contentEquals(editor.getText())) return;
                    if (!button.isEnabled() || !button.isClickable()
                            || !button.performClick()) {
                        editor.setText("");
                        failSend("小红书未接收评论，可编辑后重试。");
                        return;
                    }
                    sending = false;
                    nativeWindow = null;
                    submitted = true;
                    drafts.remove(draftKey);
                    dialog.dismiss();
                    // Close the hidden native page later and ask the user to check the result.
                    main.postDelayed(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        closeNativeWindow(activity);
                        toast(page, "请在评论区确认发送结果");
                    }, 12_000);
                }));
            }), 120);
        }

        /**
         * nativeWindow is cleared before finishing the page, so the onPause hook finds no match
         * and does not call failSend again.
         */
        void failSend(String message) {
            sending = false;
            Activity activity = nativeWindow;
            nativeWindow = null;
            if (activity != null) closeNativeWindow(activity);
            dialog.failure(message);
        }

        /**
         * The target must be the comment data class, carry this note's ID and not be a reply; a
         * missing holder counts as wrong.
         */
        boolean correctTarget(Activity activity) throws ReflectiveOperationException {
            Object holder = commentTargetHolder != null
                    ? commentTargetHolder.get(activity) : activity;
            if (holder == null) return false;
            Object target = commentTarget.invoke(holder);
            return commentNoteId.getDeclaringClass().isInstance(target)
                    && noteId.equals(commentNoteId.get(target))
                    && !commentIsReply.getBoolean(target);
        }

        /**
         * Re-read on every step. A replaced composer, a closed dialog or page, a disabled feature,
         * a detached anchor, a changed detail note or a switched account all stop the flow.
         */
        boolean valid() throws ReflectiveOperationException {
            return composer == this && dialog.isActive() && !page.isFinishing()
                    && !page.isDestroyed() && enabled() && anchor.isAttachedToWindow()
                    && (!detailPage || noteId.equals(page.getIntent().getStringExtra("id")))
                    && account.equals(account());
        }
    }

    /**
     * Two fixed sets of view IDs, chosen by the host flag. On the unflagged host detailLike is 0,
     * which makes bindDetail search by content description.
     */
    private record Resources(int like, int author, int followCard, int cityLike, int cityActions,
                             int image, int detail, int title, int box, int detailLike,
                             int editor, int send) {
        static Resources forHost(boolean b9572902) {
            return b9572902
                    ? new Resources(2131373835, 2131385996, 2131365730, 2131375854,
                    2131365625, 2131372552, 2131378203, 2131378308, 2131372881,
                    2131378268, 2131375986, 2131366704)
                    : new Resources(LIKE, AUTHOR, 2131298452, 2131304383,
                    2131298394, 2131302523, 2131306054, TITLE, BOX,
                    0, NATIVE_EDITOR, NATIVE_SEND);
        }
    }
}
