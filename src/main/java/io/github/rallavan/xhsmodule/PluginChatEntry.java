/*
 * Hooks the host chat activity so that text written as an explicit plugin command is never sent as
 * a chat message and instead opens PluginCommandActivity with the command and, when replying, the
 * quoted text. install chooses field and method names from the compat layout flags, checks their
 * types, then hooks both the three-argument send method and a parameterless action method. Both
 * hooks delegate to handle with the same reply-mode field and quote access. When handle returns
 * true the hook returns null instead of proceeding, so the original send never runs.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class PluginChatEntry {
    static final String PREFS = "plugin_chat";
    static final String EXTRA_COMMAND = "redcat_plugin_command";
    static final String EXTRA_QUOTE_TEXT = "redcat_plugin_quote_text";
    static final String EXTRA_SETTINGS_PLUGIN = "redcat_plugin_settings_id";
    static final String EXTRA_SETTINGS_SLOT = "redcat_plugin_settings_slot";
    /**
     * Upper bound shared by the command length check in handle and the quoted text check in
     * QuoteAccess.read.
     */
    static final int MAX_TEXT_LENGTH = 12_000;
    private static final String TAG = "RedCatPluginChat";
    private static final int REQUEST = 19873;

    static void install(XhsModule module, ClassLoader loader) {
        try {
            Class<?> activityClass = loader.loadClass("com.xingin.im.ui.activity.ChatActivity");
            // host95809Layout implies layout; layout picks the field-based holder access,
            // otherwise a legacy method lookup through compat.
            boolean host95809Layout = module.compat().host95809Layout();
            boolean layout = host95809Layout || module.compat().host9572902();
            // Exactly one of holderField and legacyHolder is non-null, chosen by layout; the
            // action hook branches on the same flag to read the composer.
            Field holderField = layout ? field(activityClass, "a") : null;
            Method legacyHolder = layout ? null : module.compat().method(activityClass, "Qe");
            // getField finds public fields, inherited ones included, whereas the field helper only
            // finds fields declared on that class.
            Class<?> holderClass = layout ? holderField.getType() : legacyHolder.getReturnType();
            Field composerField = holderClass.getField("i");
            // Guarantees the EditText cast in the action hook; a mismatch aborts install before
            // any hook is registered.
            if (!EditText.class.isAssignableFrom(composerField.getType())) {
                throw new NoSuchFieldException("composer");
            }
            Field mode = field(activityClass, layout ? "J0" : "D0");
            Class<?> normalMode =
                    loader.loadClass("com.xingin.im.entities.ReplyModeData$Normal");
            Field quoteText = field(activityClass, layout ? "F0" : "z0");
            Class<?> messageClass = loader.loadClass("com.xingin.chatbase.bean.MessageBean");
            Field quoteMessage = field(activityClass, layout ? "G0" : "A0");
            Method quoteContent =
                    messageClass.getMethod(layout ? "d" : "c");
            Class<?> quoteContentClass = quoteContent.getReturnType();
            Method quoteType =
                    quoteContentClass.getMethod("c");
            Method quoteVoice =
                    quoteContentClass.getMethod("b");
            Method clearQuote =
                    layout
                            ? activityClass.getMethod(
                                    host95809Layout ? "je" : "ie")
                            : module.compat()
                                    .method(activityClass, "Ee");
            // Any type mismatch throws into the outer catch, which logs a warning and leaves the
            // chat activity unhooked.
            if (quoteMessage.getType() != messageClass
                    || quoteText.getType() != String.class
                    || quoteType.getReturnType() != int.class
                    || quoteVoice.getReturnType() != String.class
                    || clearQuote.getReturnType() != void.class) {
                throw new NoSuchMethodException("quote access");
            }
            QuoteAccess access =
                    new QuoteAccess(
                            quoteContent,
                            quoteType,
                            quoteVoice,
                            clearQuote);
            Method send =
                    layout
                            ? activityClass.getMethod(
                                    host95809Layout ? "bf" : "af",
                                    Editable.class,
                                    String.class,
                                    messageClass)
                            : module.compat()
                                    .method(
                                            activityClass,
                                            "Hf",
                                            Editable.class,
                                            String.class,
                                            messageClass);
            module.hook(send)
                    .intercept(
                            chain -> {
                                Activity activity = (Activity) chain.getThisObject();
                                // The exact class match skips subclasses, which proceed with the
                                // original call.
                                if (activity.getClass() != activityClass) return chain.proceed();
                                // The send method's arguments are, in order, the editable input,
                                // the quote text and the quoted message, matching handle's
                                // parameters.
                                return handle(
                                        module, activity, (Editable) chain.getArg(0),
                                        mode, normalMode, chain.getArg(1), chain.getArg(2), access)
                                        ? null
                                        : chain.proceed();
                            });
            // A failed lookup here happens after the send hook is registered, so that hook stays
            // active while the mark below is skipped.
            Method action =
                    layout
                            ? activityClass.getMethod(
                                    host95809Layout ? "af" : "Ze")
                            : module.compat().method(activityClass, "Gf");
            module.hook(action)
                    .intercept(
                            chain -> {
                                Activity activity = (Activity) chain.getThisObject();
                                if (activity.getClass() != activityClass
                                        || activity.isFinishing()) return chain.proceed();
                                Editable input;
                                Object replyText;
                                Object replyMessage;
                                try {
                                    // Reads the same input and quote state that the send method
                                    // would otherwise receive as arguments.
                                    Object binding = layout
                                            ? holderField.get(activity)
                                            : legacyHolder.invoke(activity);
                                    input = ((EditText) composerField.get(binding)).getText();
                                    replyText = quoteText.get(activity);
                                    replyMessage = quoteMessage.get(activity);
                                } catch (Exception | LinkageError ignored) {
                                    module.log(Log.WARN, TAG, "读取聊天输入框失败");
                                    return chain.proceed();
                                }
                                return handle(module, activity, input, mode, normalMode,
                                        replyText, replyMessage, access)
                                        ? null
                                        : chain.proceed();
                            });
            // Reached only after both hooks are registered.
            module.compat().mark("plugin_local");
            module.log(Log.INFO, TAG, "私信插件命令与原生发送前入口已挂载");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            module.log(Log.WARN, TAG, "私信插件命令入口未全部挂载", error);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static boolean handle(
            XhsModule module,
            Activity activity,
            Editable editable,
            Field mode,
            Class<?> normalMode,
            Object replyText,
            Object replyMessage,
            QuoteAccess quoteAccess) {
        // Returning false lets the hooked method proceed, so empty input and finishing activities
        // behave normally.
        if (activity.isFinishing() || editable == null || editable.length() == 0) return false;
        String text = editable.toString();
        if (!PluginCommandRoute.explicit(text)) return false;
        String command = PluginCommandRoute.explicitCommand(text);
        try {
            // Any reply mode other than a ReplyModeData$Normal instance is refused with a notice,
            // yet true is still returned so the command text is not sent.
            if (!normalMode.isInstance(mode.get(activity))) {
                notice(activity, "请先取消特殊回复，再运行插件命令");
                return true;
            }
            if (command.isEmpty() || command.length() > MAX_TEXT_LENGTH) {
                notice(activity, "请输入 1 到 12000 字的插件命令");
                return true;
            }
            Intent intent =
                    new Intent()
                            .setClassName(
                                    "io.github.rallavan.xhsmodule",
                                    "io.github.rallavan.xhsmodule.PluginCommandActivity")
                            .putExtra(EXTRA_COMMAND, command);
            // The input counts as quoted unless there is no quoted message and the reply text is
            // exactly the empty string.
            boolean quoted = replyMessage != null || !"".equals(replyText);
            if (quoted) {
                // The quote is read only when the reply text is a non-blank String; read returns
                // null for non-text content, which is refused with a notice.
                String quoteText =
                        replyText instanceof String value && !value.isBlank()
                                ? quoteAccess.read(replyMessage)
                                : null;
                if (quoteText == null) {
                    notice(activity, "插件仅支持引用普通文字，请取消当前引用后重试");
                    return true;
                }
                intent.putExtra(EXTRA_QUOTE_TEXT, quoteText);
            }
            // Launching comes before clearing, so if startActivityForResult throws, the catch
            // shows a notice and the typed command remains in the composer.
            activity.startActivityForResult(intent, REQUEST);
            editable.clear();
            if (quoted) quoteAccess.clear().invoke(activity);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            notice(activity, "无法打开小红猫插件，未发送消息");
        }
        // True after every path past the explicit-command test, including the catch, so a routed
        // command never reaches the original send.
        return true;
    }

    private static void notice(Activity activity, String text) {
        RedCatToast.show(activity, text);
    }

    private PluginChatEntry() {
    }

    /**
     * Bundles the four reflected methods found in install: decode the message content, read its
     * type, read its text and clear the activity's quote.
     */
    private record QuoteAccess(Method decode, Method type, Method text, Method clear) {
        private static final int TEXT = 1;

        String read(Object message) throws ReflectiveOperationException {
            if (message == null) return null;
            Object content = decode.invoke(message);
            // Example: a content type of 1 passes; any other value, or null content, yields null.
            if (content == null || !Integer.valueOf(TEXT).equals(type.invoke(content))) {
                return null;
            }
            Object value = text.invoke(content);
            // Example: a 12,001-character or blank text yields null, so handle refuses the quote.
            return value instanceof String result
                            && !result.isBlank()
                            && result.length() <= MAX_TEXT_LENGTH
                    ? result
                    : null;
        }
    }
}
