/*
 * Adds a horizontal swipe to the host chat screen: a left swipe on a one-to-one message quotes it,
 * and a right swipe passes it to the repeat host. install resolves every reflective handle once
 * and hooks the activity's onCreate. After each creation, attach wraps the window callback in a
 * proxy so every touch and key event reaches Gesture.intercept first. Gesture keeps per-touch
 * state from ACTION_DOWN until the gesture ends. It moves the row while dragging and commits only
 * on release.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

final class ChatSwipeQuote {
    private static final String TAG = "RedCatQuote";
    // 可引用的消息类型
    private static final Set<Integer> QUOTABLE = Set.of(1, 2, 8, 9, 11, 13, 16, 20, 23, 25, 27);
    private final ChatFeatures features;
    /**
     * Activity method that returns the chat RecyclerView; the constructor checks its return type.
     */
    private final Method chatList;
    private final Method findChild;
    private final Method childPosition;
    private final Method getAdapter;
    private final Method quote;
    private final Field isGroup;
    private final Method canQuote;
    private final Method messageKind;
    private final Method messageId;
    /**
     * One instance serves every chat activity, so only the first failure from any attach or
     * gesture is logged.
     */
    private boolean errorLogged;

    /**
     * The constructor runs before the hook, so a missing class or member aborts the whole install:
     * nothing is hooked, only a warning is logged, and no feature is marked.
     */
    static void install(ChatFeatures features, ClassLoader loader) {
        try {
            Class<?> activity = Class.forName("com.xingin.im.ui.activity.ChatActivity", false, loader);
            var quote = new ChatSwipeQuote(features, loader, activity);
            features.module().hook(activity.getDeclaredMethod("onCreate", Bundle.class))
                    .intercept(chain -> {
                        // Runs the host onCreate first so its view hierarchy and chat list exist
                        // before attach looks them up.
                        Object result = chain.proceed();
                        quote.attach((Activity) chain.getThisObject());
                        return result;
                    });
            features.module().compat().mark("chat_gesture");
            features.module().compat().mark("swipe_quote");
            features.module().log(Log.INFO, TAG, "左滑引用生命周期入口已挂载，等待聊天页挂载手势");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            features.module().log(Log.WARN, TAG, "左滑引用入口未挂载", error);
        }
    }

    /**
     * Each handle comes either from a fixed member name or from the compatibility scanner, chosen
     * once by host9572902(). Any missing member throws, and install then gives up.
     */
    private ChatSwipeQuote(ChatFeatures features, ClassLoader loader, Class<?> activity)
            throws ReflectiveOperationException {
        this.features = features;
        Class<?> recyclerClass = Class.forName("androidx.recyclerview.widget.RecyclerView", false, loader);
        Class<?> messageData = Class.forName("com.xingin.chatbase.bean.MsgUIData", false, loader);
        HostCompatibility compatibility = features.module().compat();
        boolean is9572902 = compatibility.host9572902();
        chatList = is9572902 ? activity.getMethod("ve") : compatibility.method(HostDexScanner.CHAT_LIST);
        chatList.setAccessible(true);
        // Requires a RecyclerView return type so the later View cast and RecyclerView calls on the
        // list are valid.
        if (!recyclerClass.isAssignableFrom(chatList.getReturnType())) throw new NoSuchMethodException("chat recycler");
        findChild = recyclerClass.getMethod("findChildViewUnder", float.class, float.class);
        childPosition = recyclerClass.getMethod("getChildAdapterPosition", View.class);
        getAdapter = recyclerClass.getMethod("getAdapter");
        this.quote = is9572902 ? activity.getMethod("X7", messageData) : compatibility.method(HostDexScanner.QUOTE);
        this.quote.setAccessible(true);
        isGroup = messageData.getDeclaredField("isGroupChat");
        // intercept reads this with getBoolean, so only a primitive boolean is accepted.
        if (isGroup.getType() != boolean.class) throw new NoSuchFieldException("isGroupChat");
        isGroup.setAccessible(true);
        canQuote = is9572902 ? messageData.getMethod("e2") : compatibility.method(HostDexScanner.CAN_QUOTE);
        messageKind = is9572902 ? messageData.getMethod("l1") : compatibility.method(messageData, "o1");
        messageId = is9572902 ? messageData.getMethod("Z0") : compatibility.method(messageData, "k1");
        for (Method method : new Method[]{canQuote, messageKind, messageId}) method.setAccessible(true);
    }

    /**
     * Wraps the existing callback rather than replacing it, so the host still gets every event the
     * gesture does not consume. On failure the two features are marked unavailable for this host.
     */
    private void attach(Activity activity) {
        try {
            View list = (View) chatList.invoke(activity);
            var gesture = new Gesture(activity, list);
            Window window = activity.getWindow();
            Window.Callback callback = window.getCallback();
            // A null callback would leave the proxy nothing to forward to.
            if (callback == null) throw new IllegalStateException("原生聊天窗口未绑定回调");
            window.setCallback((Window.Callback) Proxy.newProxyInstance(
                    activity.getClassLoader(), new Class<?>[]{Window.Callback.class},
                    (proxy, method, args) -> {
                        // A true result consumes the event, and the host callback never sees it.
                        if ("dispatchTouchEvent".equals(method.getName())
                                && gesture.intercept((MotionEvent) args[0], callback)) return true;
                        // 回车发送在窗口回调层接入
                        if ("dispatchKeyEvent".equals(method.getName()) && ChatEnterSend.handleKey(
                                activity.getCurrentFocus(), (KeyEvent) args[0])) return true;
                        // Unwraps the target exception so the host's own exception propagates
                        // unchanged, as if no proxy were there.
                        try {
                            return method.invoke(callback, args);
                        } catch (InvocationTargetException exception) {
                            throw exception.getCause();
                        }
                    }));
            features.module().compat().mark("chat_gesture");
            features.module().compat().mark("swipe_quote");
            features.module().log(Log.INFO, TAG, "当前聊天列表已挂载手势监听");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            features.module().compat().markUnavailable("chat_gesture");
            features.module().compat().markUnavailable("swipe_quote");
            logError(error);
        }
    }

    private void logError(Throwable error) {
        if (errorLogged) return;
        errorLogged = true;
        features.module().log(Log.WARN, TAG, "聊天页左滑引用不可用", error);
    }

    /**
     * Per-activity touch state. slop is the system touch slop. threshold is 64dp and serves as
     * both the largest row offset and the distance needed to commit. direction is 0 while
     * undecided, -1 for a left swipe (quote) and 1 for a right swipe (repeat).
     */
    private final class Gesture {
        private final Activity activity;
        private final View list;
        private final int slop;
        private final int threshold;
        private final int[] listLocation = new int[2];
        private View row;
        private Object candidate;
        private AiChatHost.RepeatTarget repeatTarget;
        private float startX;
        private float startY;
        private float originalTranslation;
        private int direction;
        private boolean quotable;
        Gesture(Activity activity, View list) {
            this.activity = activity;
            this.list = list;
            slop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
            threshold = SettingsUi.dp(list.getContext(), 64f);
        }

        /**
         * Returns null unless child is a direct child of the list, then maps its adapter position
         * to a message. Later calls compare the result by identity to detect a row rebound to
         * another message.
         */
        private Object messageIn(View child) throws ReflectiveOperationException {
            return child == null || child.getParent() != list
                    ? null
                    : features.messageAt(getAdapter.invoke(list),
                            (Integer) childPosition.invoke(list, child));
        }

        /**
         * Restores the row offset only when the gesture had taken over. It animates for 150ms if
         * the row is attached and sets the offset directly otherwise, then clears all state so
         * later events are ignored until the next DOWN.
         */
        private void reset(boolean animate) {
            if (direction != 0 && row != null) {
                if (animate && row.isAttachedToWindow()) {
                    row.animate().translationX(originalTranslation).setDuration(150).start();
                } else {
                    row.setTranslationX(originalTranslation);
                }
            }
            direction = 0;
            quotable = false;
            repeatTarget = null;
            row = null;
            candidate = null;
        }

        /**
         * Returns true only while the gesture owns the event. false lets the proxy pass the event
         * to the host.
         */
        boolean intercept(MotionEvent event, Window.Callback callback) {
            try {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Drops any leftover state from a gesture that ended without an UP or CANCEL
                    // reaching here.
                    reset(false);
                    // 引用与复读都未开启时不接管手势
                    AiChatHost repeatHost = AiChatHost.repeatHost();
                    boolean repeat = repeatHost != null && repeatHost.repeatMode("swipe");
                    // Read as (quote off and repeat off) or list hidden.
                    if (!features.enabled("swipe_quote") && !repeat || !list.isShown()) return false;
                    list.getLocationOnScreen(listLocation);
                    startX = event.getRawX();
                    startY = event.getRawY();
                    // findChildViewUnder takes list-local coordinates, so the list's screen
                    // position is subtracted; for example, raw 300 with the list at 40 gives x
                    // 260.
                    float x = startX - listLocation[0];
                    float y = startY - listLocation[1];
                    if (x < 0 || x >= list.getWidth() || y < 0 || y >= list.getHeight()) return false;
                    row = (View) findChild.invoke(list, x, y);
                    Object message = messageIn(row);
                    // Group chat messages never start a gesture.
                    if (message == null || isGroup.getBoolean(message)) return false;
                    quotable = features.enabled("swipe_quote")
                            && QUOTABLE.contains((Integer) messageKind.invoke(message))
                            && (Boolean) canQuote.invoke(message)
                            && messageId.invoke(message) instanceof String id && !id.isBlank();
                    if (repeat) repeatTarget = repeatHost.repeatTarget(message);
                    // A candidate is kept only if at least one direction can act; otherwise the
                    // check just below ignores the rest of the gesture.
                    if (quotable || repeatTarget != null) candidate = message;
                    // DOWN always reaches the host, so its own press handling starts normally.
                    return false;
                }
                if (candidate == null) return false;
                float deltaX = event.getRawX() - startX;
                float deltaY = Math.abs(event.getRawY() - startY);
                // Multi-touch or a rebound row falls through to the final branch, which resets.
                if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                        && messageIn(row) == candidate) {
                    if (direction == 0) {
                        // 右滑复读，左滑引用；方向不可用或纵向滑动时放弃接管。
                        if (deltaX > slop && repeatTarget == null || deltaX < -slop && !quotable
                                || deltaY > slop && deltaY > Math.abs(deltaX)) {
                            reset(false);
                            return false;
                        }
                        // Waits, without consuming, until horizontal travel passes slop and is at
                        // least 1.5 times the vertical; for example, deltaY 15 needs more than
                        // 22.5.
                        if (Math.abs(deltaX) <= slop || Math.abs(deltaX) < deltaY * 1.5f) return false;
                        // Sends the host a cancel copy so its own scrolling or press handling ends
                        // before the module consumes the following events.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        try {
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            callback.dispatchTouchEvent(cancel);
                        } finally {
                            cancel.recycle();
                        }
                        // Stops a pending reset animation so the captured offset is not
                        // overwritten afterwards.
                        row.animate().cancel();
                        originalTranslation = row.getTranslationX();
                        direction = deltaX < 0 ? -1 : 1;
                    }
                    // The offset is clamped to between 0 and threshold in the chosen direction.
                    // With threshold 168px, deltaX -200 in direction -1 moves the row 168px left,
                    // and dragging back past the start stops at 0.
                    row.setTranslationX(originalTranslation + direction
                            * Math.min(threshold, Math.max(0f, direction * deltaX)));
                    return true;
                }
                // Reached on UP, CANCEL, extra pointers or a failed move check. If the gesture
                // owned the touch, the event stays consumed.
                boolean handled = direction != 0;
                // A commit needs a release at threshold or beyond in the chosen direction, on the
                // same message, in a live activity.
                boolean active = handled && action == MotionEvent.ACTION_UP
                        && direction * deltaX >= threshold && messageIn(row) == candidate
                        && !activity.isFinishing() && !activity.isDestroyed();
                // Copied before reset clears the fields.
                Object toQuote = candidate;
                AiChatHost.RepeatTarget toRepeat = repeatTarget;
                int quoteDirection = direction;
                reset(true);
                // 只有抬起时已跨过阈值且仍停留在原消息才提交动作。
                if (active && quoteDirection < 0 && features.enabled("swipe_quote")) {
                    quote.invoke(activity, toQuote);
                }
                if (active && quoteDirection > 0 && toRepeat != null) {
                    // Fetches the repeat host again because it may have gone away since DOWN.
                    AiChatHost current = AiChatHost.repeatHost();
                    if (current != null) current.repeat(toRepeat, "swipe");
                }
                return handled;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                boolean wasActive = direction != 0;
                reset(false);
                logError(error);
                return wasActive;
            }
        }
    }
}
