/*
 * Cleans plugin reply text and keeps a reply from being read as a command when it is sent back
 * into the chat. plainAnswer and the explicit-marker and semicolon guard are AiChatCommand's;
 * protect then tries the reply unchanged, with 。 appended (ends a suffix rule) and behind a label
 * (moves a prefix rule off the start), and gives "" when every form is still a command.
 */
package io.github.rallavan.xhsmodule;

import java.util.List;

final class PluginReplyText {
    static String plainAnswer(String text) {
        return AiChatCommand.plainAnswer(text);
    }

    static String protect(String text, List<PluginChatRoutes.Rule> rules) {
        String reply = AiChatCommand.safeReply(text, PluginCommandRoute.DEFAULT_TRIGGER);
        if (reply.isEmpty()) return "";
        for (String candidate : List.of(reply, reply + "。", "AI：" + reply + "。",
                "回答：" + reply + "。")) {
            if (!command(candidate, rules)) return candidate;
        }
        return "";
    }

    /**
     * A command is the explicit marker, a leading semicolon of any width, or text any rule (own or
     * incoming) extracts an argument from, since the reply is seen by both sides of the chat.
     */
    private static boolean command(String text, List<PluginChatRoutes.Rule> rules) {
        return PluginCommandRoute.explicit(text.strip()) || PluginChatRoutes.startsWithSemicolon(text)
                || rules.stream().anyMatch(rule -> rule.argument(text) != null);
    }

    private PluginReplyText() {
    }
}
