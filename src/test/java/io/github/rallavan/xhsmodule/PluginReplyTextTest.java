/*
 * Tests PluginReplyText: protect rewrites a reply so that it would not trigger any registered chat
 * rule, and plainAnswer turns HTML line breaks into newlines. Rules are built the way plugins
 * register them and sent through encode and decode, as the host reads them back.
 */
package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PluginReplyTextTest {
    private static PluginChatRoutes.Rule rule(PluginChatRoutes.Mode mode, String pattern, String plugin,
            Map<String, ?> runtime) {
        // Only SUFFIX rules get true in the last argument. The runtime map supplies the value
        // behind the registration's "trigger" key.
        return new PluginChatRoutes.Registration(mode, pattern, "on", "trigger", "", true,
                "respondToOthers", false, mode == PluginChatRoutes.Mode.SUFFIX).resolve(plugin, 0, runtime);
    }

    /** Rules as plugins register them and the host reads them back from the stored encoding. */
    private static List<PluginChatRoutes.Rule> routes(PluginChatRoutes.Rule... rules) {
        return PluginChatRoutes.decode(PluginChatRoutes.encode(List.of(rules)));
    }

    @Test
    public void protectNeutralisesRepliesThatWouldTriggerACommand() {
        List<PluginChatRoutes.Rule> rules = routes(
                rule(PluginChatRoutes.Mode.PREFIX, ";", "ai", Map.of("trigger", "/ai")),
                rule(PluginChatRoutes.Mode.SUFFIX, "天气", "weather", Map.of()),
                rule(PluginChatRoutes.Mode.EXACT, "签到", "checkin", Map.of()));
        // Surrounding spaces are trimmed, and a reply that matches no rule is otherwise unchanged.
        assertEquals("你好", PluginReplyText.protect(" 你好 ", rules));
        // The prefix rule matches through its runtime trigger /ai, so the reply is prefixed with
        // AI：. The expected text also ends in 。.
        assertEquals("AI：/ai 你好。", PluginReplyText.protect("/ai 你好", rules));
        // An added 。 breaks both the suffix match on 天气 and the exact match on 签到.
        assertEquals("北京天气。", PluginReplyText.protect("北京天气", rules));
        assertEquals("签到。", PluginReplyText.protect("签到", rules));
        // A full-width semicolon gets only the AI： prefix, while the small form ﹔ also gets the
        // closing 。.
        assertEquals("AI：；问", PluginReplyText.protect("；问", rules));
        assertEquals("AI：﹔问。", PluginReplyText.protect("﹔问", rules));
        assertEquals("AI：/小红猫 run", PluginReplyText.protect("/小红猫 run", rules));
        // A rule taking every reply ending in 。 leaves no safe form for a prefixed command.
        List<PluginChatRoutes.Rule> strict = routes(rules.get(0),
                new PluginChatRoutes.Rule("end", 0, PluginChatRoutes.Mode.SUFFIX, "。", "", true, false, false));
        // An empty string means no form of the reply avoids every rule.
        assertEquals("", PluginReplyText.protect("/ai 你好", strict));
    }

    @Test
    public void plainAnswerTurnsBreaksIntoNewlines() {
        // The line breaks <br/>, <BR > and "/> each become a newline, and the outer whitespace and
        // the trailing newline are trimmed.
        assertEquals("一\n二\n三\n四", PluginReplyText.plainAnswer(" 一<br/>二<BR >三\"/>四\n"));
    }
}
