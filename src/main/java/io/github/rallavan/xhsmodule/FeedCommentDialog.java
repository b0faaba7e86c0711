/*
 * Shows a popup card next to an anchor view where an AI-written comment is generated, edited and
 * sent. The caller builds it, calls prepare, then drives it through loadingNote, request,
 * restoreDraft, failure and sending. The card appears only when show runs from restoreDraft,
 * failure or a reply. request binds a separate service through a Request connection, sends the
 * note in a Bundle and gets the answer on the main looper. The flags generating, submitting and
 * hasDraft decide whether Send is enabled. dismiss is the one-way shutdown that unbinds, closes
 * the popup and runs the close callback.
 */
package io.github.rallavan.xhsmodule;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.function.Consumer;

final class FeedCommentDialog {
    /**
     * Upper bound on editor length, enforced by the LengthFilter below; it is package-visible so
     * other code can use the same limit.
     */
    static final int MAX_DRAFT = 500;
    private static final String MODULE = "io.github.rallavan.xhsmodule";

    private final Activity activity;
    /**
     * Main-thread handler that holds the request timeout; Request.close removes the callback from
     * this same handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final View anchor;
    private final LinearLayout card;
    private final PopupWindow popup;
    private final TextView status;
    private final EditText edit;
    private final Button retry;
    private final Button send;

    /**
     * The single in-flight generation; non-null while a bind is pending or active, and every
     * Request callback compares itself against it to drop stale results.
     */
    private Request request;
    private Runnable onClose;
    /**
     * Set once by dismiss and never cleared, which turns dismiss, show and request into no-ops
     * afterwards.
     */
    private boolean closed;
    private boolean generating;
    /**
     * True once a generated or user-kept draft exists; until then unsentDraft returns null.
     */
    private boolean hasDraft;
    /**
     * Empty when nothing is being sent, otherwise the text passed to sending; a non-empty value
     * blocks Send and is what draft returns, and failure resets it.
     */
    private String submitting = "";
    /**
     * Dismisses the dialog when the anchor leaves its window, so the popup never outlives the view
     * it is positioned against.
     */
    private final View.OnAttachStateChangeListener anchorLifetime = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View ignored) {
        }

        @Override
        public void onViewDetachedFromWindow(View ignored) {
            dismiss();
        }
    };

    /**
     * Only builds the view tree; nothing is shown or registered until prepare and one of the show
     * paths run. regenerate runs from the retry button and onSend receives the stripped editor
     * text.
     */
    FeedCommentDialog(Activity activity, View anchor, String title,
                      Runnable regenerate, Consumer<String> onSend) {
        this.activity = activity;
        this.anchor = anchor;
        card = SettingsUi.column(activity);
        card.setBackground(SettingsUi.shape(activity, Color.WHITE, 18, 0xffe8e8e8));
        int pad = SettingsUi.dp(activity, 14);
        card.setPadding(pad, SettingsUi.dp(activity, 6), pad, pad);
        popup = new PopupWindow(card, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        card.setFocusableInTouchMode(true);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(SettingsUi.text(activity, "AI 评论", 16, SettingsUi.INK, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = SettingsUi.button(activity, "×", false);
        close.setTextSize(22);
        close.setBackground(SettingsUi.ripple(activity, Color.TRANSPARENT, 24,
                Color.TRANSPARENT));
        close.setContentDescription("关闭弹窗");
        close.setOnClickListener(ignored -> dismiss());
        header.addView(close, new LinearLayout.LayoutParams(SettingsUi.dp(activity, 44),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        card.addView(header);
        // The optional subtitle appears only for non-blank text and is cut to two lines with an
        // ellipsis.
        if (title != null && !title.isBlank()) {
            TextView subtitle = SettingsUi.text(activity, title, 13, SettingsUi.MUTED, false);
            subtitle.setMaxLines(2);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(subtitle);
        }

        status = SettingsUi.text(activity, "正在读取笔记…", 13, SettingsUi.MUTED, false);
        card.addView(status);

        edit = SettingsUi.field(activity);
        edit.setGravity(Gravity.TOP | Gravity.START);
        edit.setTextSize(15);
        edit.setLineSpacing(SettingsUi.dp(activity, 3), 1);
        edit.setMinLines(3);
        edit.setMaxLines(5);
        edit.setHint("点击编辑评论");
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Input filters also apply to setText, so a restored draft longer than MAX_DRAFT
        // characters is truncated as well.
        edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_DRAFT) });
        LinearLayout.LayoutParams editLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editLayout.topMargin = SettingsUi.dp(activity, 10);
        card.addView(edit, editLayout);

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.END);
        LinearLayout.LayoutParams actionsLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsLayout.topMargin = SettingsUi.dp(activity, 12);
        card.addView(actions, actionsLayout);
        retry = SettingsUi.button(activity, "重新生成", false);
        retry.setTextSize(13);
        retry.setEnabled(false);
        // Retry disables itself and resets the status before regenerate runs, so a double tap
        // cannot start two regenerations; restoreDraft, failure or a reply enables it again.
        retry.setOnClickListener(ignored -> {
            retry.setEnabled(false);
            status.setText("正在读取笔记…");
            regenerate.run();
        });
        actions.addView(retry, new LinearLayout.LayoutParams(SettingsUi.dp(activity, 90),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        send = SettingsUi.button(activity, "发送", true);
        LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(
                SettingsUi.dp(activity, 72), LinearLayout.LayoutParams.WRAP_CONTENT);
        sendLayout.leftMargin = SettingsUi.dp(activity, 8);
        actions.addView(send, sendLayout);
        send.setEnabled(false);
        // The click re-checks that the stripped text is not empty and that no send is in progress;
        // the dialog does not enter the sending state here, that happens only through sending().
        send.setOnClickListener(ignored -> {
            String text = edit.getText().toString().strip();
            if (!text.isEmpty() && submitting.isEmpty()) onSend.accept(text);
        });

        // Every edit re-evaluates whether Send is enabled.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                updateSend();
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });

        // Focus goes to the card rather than the editor, which together with
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard closed until the user taps the field.
        card.requestFocus();
    }

    /**
     * Must run before the dialog is shown; popup dismissal from outside taps or back is routed
     * into dismiss, which the closed flag makes safe to re-enter.
     */
    void prepare(Runnable callback) {
        onClose = callback;
        anchor.addOnAttachStateChangeListener(anchorLifetime);
        popup.setOnDismissListener(this::dismiss);
    }

    private void show() {
        // Repeated show calls while visible or after closing do nothing.
        if (closed || popup.isShowing()) return;
        Rect anchorBounds = new Rect();
        // When the anchor is detached, not visible, or the activity lacks window focus, the dialog
        // closes instead of showing a popup at a bogus position.
        if (!anchor.isAttachedToWindow() || !anchor.getGlobalVisibleRect(anchorBounds)
                || !activity.hasWindowFocus()) {
            dismiss();
            return;
        }

        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setAnimationStyle(0);
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Rect screen = new Rect();
        anchor.getWindowVisibleDisplayFrame(screen);
        int margin = SettingsUi.dp(activity, 8);
        // For example, with a 1080 px frame and 8 dp = 24 px, 1080 - 48 = 1032 is capped at 320 dp
        // = 960 px, giving width 960.
        int width = Math.min(screen.width() - margin * 2, SettingsUi.dp(activity, 320));
        if (width <= 0) {
            dismiss();
            return;
        }

        // The card is measured at the exact width with unbounded height so its height is known
        // before the position is chosen.
        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = card.getMeasuredHeight();
        int[] xy = new int[2];
        anchor.getLocationOnScreen(xy);
        int top = xy[1] + anchor.getHeight();
        // Place above the anchor only when it does not fit below and there is more room above.
        boolean below = screen.bottom - top - margin >= height
                || xy[1] - screen.top - margin <= screen.bottom - top - margin;
        // Centers the card on the anchor, then clamps it inside the margins; an anchor at x 1000
        // with width 90 gives 1045 - 480 = 565, capped at 1080 - 24 - 960 = 96, so x is 96.
        int x = Math.max(screen.left + margin,
                Math.min(xy[0] + anchor.getWidth() / 2 - width / 2,
                        screen.right - margin - width));
        int y = below ? xy[1] + anchor.getHeight() + margin : xy[1] - height - margin;
        // Clamped again so the card stays inside the visible frame even if this means overlapping
        // the anchor.
        y = Math.max(screen.top + margin, Math.min(y, screen.bottom - height - margin));
        popup.setWidth(width);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        boolean animates = ValueAnimator.areAnimatorsEnabled();
        if (animates) {
            // Pivot is the anchor center expressed in card coordinates, so the card appears to
            // grow out of the button.
            card.setPivotX(xy[0] + anchor.getWidth() * 0.5f - x);
            card.setPivotY(xy[1] + anchor.getHeight() * 0.5f - y);
            card.setScaleX(0.12f);
            card.setScaleY(0.12f);
            card.setAlpha(0f);
        }
        // Showing can fail with BadTokenException once the activity window is gone; the dialog
        // then closes.
        try {
            popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
            if (animates) {
                card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(320)
                        .setInterpolator(new OvershootInterpolator(0.85f)).start();
            }
        } catch (WindowManager.BadTokenException ignored) {
            dismiss();
        }
    }

    /**
     * Marks the dialog busy and spins the icon while the note is being read; it does not show the
     * popup.
     */
    void loadingNote() {
        generating = true;
        loading(true);
        status.setText("正在读取笔记…");
        updateSend();
    }

    /**
     * Ignored after closing or while a request is running. request is assigned before start
     * because start may call failed synchronously, and failed only acts when request == this.
     */
    void request(FeedNoteDetails.Content content) {
        if (closed || request != null) return;
        generating = true;
        loading(true);
        status.setText("正在生成评论…");
        updateSend();
        request = new Request(content);
        request.start();
    }

    /**
     * Replaces the editor text, which counts as a draft, re-enables retry and shows the card.
     */
    void restoreDraft(String value) {
        hasDraft = true;
        edit.setText(value);
        status.setText("可修改草稿后发送");
        retry.setEnabled(true);
        updateSend();
        show();
    }

    /**
     * Returns the current editor text, possibly edited or empty, or null if no draft was ever
     * placed.
     */
    String unsentDraft() {
        return hasDraft ? edit.getText().toString() : null;
    }

    /**
     * Clears both busy states and re-enables editing, then shows the card so the message is
     * visible even if the popup was not open yet.
     */
    void failure(String message) {
        generating = false;
        loading(false);
        submitting = "";
        status.setText(message);
        edit.setEnabled(true);
        retry.setEnabled(true);
        updateSend();
        show();
    }

    /**
     * Cancels any generation first so a late reply cannot overwrite the text being sent, then
     * hides the keyboard and locks the editor and both buttons.
     */
    void sending(String draft) {
        cancel();
        submitting = draft;
        status.setText("正在发送评论…");
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        edit.clearFocus();
        edit.setEnabled(false);
        retry.setEnabled(false);
        updateSend();
    }

    String draft() {
        return submitting;
    }

    boolean isShowing() {
        return popup.isShowing();
    }

    boolean hasFocus() {
        return popup.isShowing() && card.hasWindowFocus();
    }

    boolean isActive() {
        return !closed;
    }

    /**
     * closed is set first because popup.dismiss triggers the dismiss listener, which re-enters
     * here and returns early. cancel unbinds the service before onClose runs.
     */
    void dismiss() {
        if (closed) return;
        closed = true;
        card.animate().cancel();
        cancel();
        anchor.removeOnAttachStateChangeListener(anchorLifetime);
        if (popup.isShowing()) popup.dismiss();
        if (onClose != null) onClose.run();
    }

    /**
     * Only has an effect when the anchor is an ImageButton whose drawable is a FeedCommentIcon; it
     * toggles the spinner and the accessibility label.
     */
    private void loading(boolean on) {
        if (!(anchor instanceof ImageButton button)) return;
        Drawable icon = button.getDrawable();
        if (icon instanceof FeedCommentIcon) {
            ((FeedCommentIcon) icon).setLoading(on);
            button.setContentDescription(on ? "小红猫 AI 评论生成中" : "小红猫 AI 评论");
        }
    }

    /**
     * Send is enabled only when nothing is generating or sending and the text is not blank;
     * otherwise it is also dimmed to half opacity.
     */
    private void updateSend() {
        boolean ready = !generating && submitting.isEmpty()
                && !edit.getText().toString().isBlank();
        send.setEnabled(ready);
        send.setAlpha(ready ? 1f : 0.5f);
    }

    /**
     * request is cleared before close, so callbacks delivered during or after unbinding see
     * request != this and are ignored.
     */
    private void cancel() {
        Request value = request;
        request = null;
        generating = false;
        loading(false);
        if (value != null) value.close();
    }

    /**
     * Truncates to length chars but drops a trailing high surrogate so a surrogate pair is never
     * split; with length 500 and a high surrogate at index 499 the result has 499 chars.
     */
    private static String clip(String value, int length) {
        if (value.length() <= length) return value;
        int end = length - 1;
        return value.substring(0, Character.isHighSurrogate(value.charAt(end)) ? end : length);
    }

    /**
     * One binding of the generation service; cancel ends it through close, and all callbacks check
     * that it is still the current request.
     */
    private final class Request implements ServiceConnection {
        private final Bundle data = new Bundle();
        /**
         * Replies are handled on the main looper, so receive runs on the UI thread together with
         * the dialog's own code.
         */
        private final Messenger reply = new Messenger(new Handler(Looper.getMainLooper(),
                this::receive));
        private final Runnable timeout = () -> failed("生成评论超时，请稍后重试。");
        /**
         * Editor text when the request began, used to tell whether the user typed during
         * generation.
         */
        private final String original;
        private boolean bound;

        /**
         * Title is clipped to 500 chars and body to 12,000 before being bundled; the image list is
         * passed as given.
         */
        Request(FeedNoteDetails.Content content) {
            original = edit.getText().toString();
            data.putString("noteTitle", clip(content.title(), 500));
            data.putString("noteBody", clip(content.body(), 12_000));
            data.putStringArrayList("noteImages", content.images());
        }

        /**
         * A binding that throws is treated as not bound and reported right away; the 80-second
         * timeout runs only while a binding exists.
         */
        void start() {
            Intent service = new Intent().setClassName(MODULE, MODULE + ".AiChatService");
            try {
                bound = activity.bindService(service, this, Context.BIND_AUTO_CREATE);
            } catch (RuntimeException ignored) {
            }
            if (bound) main.postDelayed(timeout, 80_000L);
            else failed("无法连接小红猫 AI 服务。");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection from a request that was already replaced or cancelled sends nothing.
            if (request != this) return;
            Message message = Message.obtain(null, AiChatService.NOTE_COMMENT);
            // The reply messenger lets the service answer into receive.
            message.replyTo = reply;
            message.setData(data);
            try {
                new Messenger(service).send(message);
            } catch (RemoteException ignored) {
                failed("AI 服务已断开，请重试。");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            failed("AI 服务已断开，请重试。");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            failed("无法连接小红猫 AI 服务。");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            failed("AI 服务已断开，请重试。");
        }

        /**
         * Always returns true so the handler treats every message as consumed; messages that are
         * stale, unexpected or of another kind are dropped.
         */
        boolean receive(Message message) {
            if (request != this || !generating || message.what != AiChatService.NOTE_COMMENT_RESULT) {
                return true;
            }
            // cancel runs before the result is read: it stops the timeout, unbinds and clears
            // generating so that restoreDraft and updateSend can enable Send.
            cancel();
            String result = message.getData().getString("text", "");
            if (result.isBlank()) {
                failure(message.getData().getString("error", "模型没有返回评论，请重试。"));
            } else if (original.contentEquals(edit.getText())) {
                restoreDraft(result);
            } else {
                hasDraft = true;
                status.setText("已保留你编辑的内容");
                retry.setEnabled(true);
                updateSend();
            }
            show();
            return true;
        }

        /**
         * Failures from a stale request are ignored so they cannot disturb a newer one.
         */
        void failed(String message) {
            if (request != this) return;
            cancel();
            failure(message);
        }

        /**
         * The timeout is removed even if binding failed. unbindService is attempted once, and an
         * IllegalArgumentException from it is swallowed.
         */
        void close() {
            main.removeCallbacks(timeout);
            if (!bound) return;
            bound = false;
            try {
                activity.unbindService(this);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
