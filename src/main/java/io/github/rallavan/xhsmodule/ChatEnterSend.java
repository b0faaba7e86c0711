/*
 * Adds an optional Enter-to-send behaviour to a chat screen loaded through the given class loader.
 * install hooks the chat activity's onCreate to pull the message input and send button out of its
 * layout binding. It stores an Editor record on the input as a view tag and registers a preference
 * observer. A second hook on the input's onCreateInputConnection reads that tag, forces the
 * keyboard action to send, and wraps the connection so the send action or a bare Enter key posts
 * Editor.send, which clicks the send button. Every step rereads the enter_send preference, so
 * toggling it works without reinstalling hooks.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

final class ChatEnterSend {
    private static final String TAG = "RedCatChatEnter";
    /**
     * View tag key under which the Editor is stored on the input; both hooks and handleKey find
     * the Editor only through this key.
     */
    private static final int EDITOR_TAG = 0x6E00000A;

    private ChatEnterSend() {
    }

    static void install(XhsModule module, ClassLoader loader) {
        try {
            Class<?> activity = loader.loadClass("com.xingin.im.ui.activity.ChatActivity");
            Class<?> binding = loader.loadClass(
                    "com.xingin.im.databinding.ImChatActivityLayoutV2Binding");
            // The binding field is found by type, not name; exactly one non-static field of that
            // type must exist, otherwise install aborts and the failure is only logged.
            List<Field> fields = Arrays.stream(activity.getDeclaredFields())
                    .filter(field -> field.getType() == binding
                            && !Modifier.isStatic(field.getModifiers()))
                    .toList();
            if (fields.size() != 1) {
                throw new NoSuchFieldException("chat layout binding");
            }
            Field bindingField = fields.get(0);
            bindingField.setAccessible(true);
            Field inputField = binding.getField("i");
            Field sendField = binding.getField("m");
            // Resolving this before any hook is registered means a missing method aborts the whole
            // install instead of leaving one hook half-applied.
            Method createInput = inputField.getType()
                    .getMethod("onCreateInputConnection", EditorInfo.class);
            if (!EditText.class.isAssignableFrom(inputField.getType())
                    || !View.class.isAssignableFrom(sendField.getType())) {
                throw new NoSuchFieldException("chat composer");
            }

            // One preference object is shared by every Editor and observer created later;
            // enabled() rereads it on each call.
            SharedPreferences options = module.getRemotePreferences(ChatOptions.GROUP);

            module.hook(createInput).intercept(chain -> {
                // The original connection is always built first; with no Editor tag or with the
                // option off, it is returned untouched.
                Object connection = chain.proceed();
                if (!(chain.getThisObject() instanceof EditText input)
                        || !(connection instanceof InputConnection original)) {
                    return connection;
                }
                Object attached = input.getTag(EDITOR_TAG);
                if (!(attached instanceof Editor editor) || !editor.enabled()) {
                    return connection;
                }
                // Mutates the EditorInfo the keyboard will read: clearing the action bits and the
                // no-enter-action flag before OR-ing in IME_ACTION_SEND makes the soft keyboard's
                // Enter report a send action instead of inserting a newline.
                EditorInfo info = (EditorInfo) chain.getArg(0);
                // Force the send action and let Enter trigger it.
                info.imeOptions = (info.imeOptions
                        & ~(EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION))
                        | EditorInfo.IME_ACTION_SEND;
                // Passing false makes the wrapper non-mutable, so setTarget cannot swap out the
                // wrapped connection.
                return new InputConnectionWrapper(original, false) {
                    @Override
                    public boolean performEditorAction(int action) {
                        if (action == EditorInfo.IME_ACTION_SEND && editor.enabled()) {
                            // Posted rather than run inline so the click happens after the
                            // keyboard callback returns; send rechecks every condition at that
                            // later moment.
                            input.post(editor::send);
                            return true;
                        }
                        return super.performEditorAction(action);
                    }

                    @Override
                    public boolean sendKeyEvent(KeyEvent event) {
                        // Key events injected through the connection follow the same rules as the
                        // unhandled-key listener; anything handleKey rejects passes through to the
                        // original.
                        return handleKey(input, event) || super.sendKeyEvent(event);
                    }
                };
            });

            module.hook(activity.getDeclaredMethod("onCreate", Bundle.class))
                    .intercept(chain -> {
                        // Runs after the original onCreate so the binding field is already filled;
                        // any failure below only marks this screen unavailable and leaves the
                        // activity working.
                        Object result = chain.proceed();
                        try {
                            Activity host = (Activity) chain.getThisObject();
                            Object layout = bindingField.get(host);
                            if (layout == null) {
                                throw new IllegalStateException("聊天输入框或发送按钮缺失");
                            }
                            Object inputValue = inputField.get(layout);
                            if (!(inputValue instanceof EditText input)) {
                                throw new IllegalStateException("聊天输入框或发送按钮缺失");
                            }
                            Object sendValue = sendField.get(layout);
                            if (!(sendValue instanceof View send)) {
                                throw new IllegalStateException("聊天输入框或发送按钮缺失");
                            }
                            Editor editor = new Editor(options, host, input, send);
                            input.setTag(EDITOR_TAG, editor);
                            // Catches Enter keys that no view consumed, such as those from a
                            // hardware keyboard, through the same handleKey logic.
                            input.addOnUnhandledKeyEventListener(ChatEnterSend::handleKey);
                            SharedPreferenceObserver.attach(input, options, editor);
                            module.compat().mark("enter_send");
                        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                            module.compat().markUnavailable("enter_send");
                            module.log(Log.WARN, TAG, "聊天编辑框入口不可用", error);
                        }
                        return result;
                    });
            // Recorded once both hooks are registered, before any chat screen has opened.
            module.compat().mark("enter_send");
            module.log(Log.INFO, TAG, "回车发送入口已挂载");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            module.log(Log.WARN, TAG, "回车发送入口未挂载", error);
        }
    }

    /**
     * Consumes both the down and up of a plain Enter or numpad Enter while the option is on, so no
     * newline is inserted. The send is posted only on a non-canceled up, so one press sends once.
     * Keys with modifiers, such as Shift+Enter, or keys pressed during an active composing span
     * return false and keep their default behaviour.
     */
    static boolean handleKey(View view, KeyEvent event) {
        if (!(view != null && view.getTag(EDITOR_TAG) instanceof Editor editor)
                || !editor.enabled()
                || (event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                        && event.getKeyCode() != KeyEvent.KEYCODE_NUMPAD_ENTER)
                || !event.hasNoModifiers()
                || editor.composing()) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            view.post(editor::send);
        }
        return true;
    }

    /**
     * Keeps the preference listener registered only while the input is attached to a window, so it
     * is dropped when the chat view goes away.
     */
    private static final class SharedPreferenceObserver
            implements View.OnAttachStateChangeListener,
            SharedPreferences.OnSharedPreferenceChangeListener {
        private final SharedPreferences options;
        private final Editor target;

        private SharedPreferenceObserver(SharedPreferences options, Editor target) {
            this.options = options;
            this.target = target;
        }

        static void attach(EditText input, SharedPreferences options, Editor target) {
            SharedPreferenceObserver observer =
                    new SharedPreferenceObserver(options, target);
            input.addOnAttachStateChangeListener(observer);
            // An already-attached view gets no attach callback, so it is invoked by hand to
            // register and refresh at once.
            if (input.isAttachedToWindow()) {
                observer.onViewAttachedToWindow(input);
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            options.registerOnSharedPreferenceChangeListener(this);
            // Restarting input makes the keyboard call onCreateInputConnection again, picking up
            // the current send-action setting.
            target.refreshKeyboard();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            options.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (ChatOptions.ENTER_SEND.equals(key)) {
                // Only the enter_send key triggers a keyboard restart, deferred through the
                // input's message queue.
                target.input().post(target::refreshKeyboard);
            }
        }
    }

    /**
     * Per-screen state tying together the preference, host activity, input and send button.
     */
    private record Editor(
            SharedPreferences options,
            Activity activity,
            EditText input,
            View button
    ) {
        boolean enabled() {
            // Defaults to off when the key is absent.
            return options.getBoolean(ChatOptions.ENTER_SEND, false);
        }

        boolean composing() {
            Editable text = input.getText();
            // A composing span exists while the keyboard is mid-word, for example choosing a
            // candidate; Enter then commits the candidate instead of sending.
            return text != null && BaseInputConnection.getComposingSpanStart(text) >= 0 &&
                    BaseInputConnection.getComposingSpanEnd(text) >= 0;
        }

        void send() {
            // Rechecked when the posted task runs, because by then the screen may have lost focus
            // or finished, or the option may have been turned off.
            if (!enabled() || activity.isFinishing() || !activity.hasWindowFocus()
                    || !input.isFocused() || !input.isShown()
                    || !button.isShown() || !button.isEnabled() || composing()) {
                return;
            }
            Editable text = input.getText();
            // Whitespace-only text is never sent; for example, "  " is blank and returns here.
            if (text == null || text.toString().isBlank()) {
                return;
            }
            // Sending goes through the app's own button so its normal send path runs.
            button.performClick();
        }

        void refreshKeyboard() {
            // Only the focused input has a live keyboard session worth restarting.
            if (!input.isFocused()) {
                return;
            }
            Object service = activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (service instanceof InputMethodManager manager) {
                manager.restartInput(input);
            }
        }
    }
}
