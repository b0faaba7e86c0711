/*
 * Matches outgoing text against plugin-registered prefixes and turns a callback's return value
 * into a keep, cancel or replace decision. Rules are encoded to a JSON array and decoded strictly:
 * any invalid entry discards the whole list.
 */
package io.github.rallavan.xhsmodule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin hook for outgoing text: prefix rules registered by plugins and the decisions their
 * callbacks return.
 */
final class PluginBeforeSend {
    /**
     * Upper bound on decoded rules. A larger array is treated as no rules.
     */
    static final int MAX_RULES = 32;
    /**
     * Maximum length of replacement text accepted from a plugin.
     */
    static final int MAX_LENGTH = 12_000;
    static final long TIMEOUT_MS = 120;
    static final String PREF = "before_send_rules_v1";

    record Rule(String plugin, String prefix) { }

    /**
     * Finds the rule with the longest matching prefix. Equally long matches from different plugins
     * yield no rule.
     */
    static Rule match(List<Rule> rules, String text) {
        // Blank text never matches, even when a rule has an empty prefix.
        if (text == null || text.isBlank()) return null;
        Rule best = null;
        boolean ambiguous = false;
        for (Rule rule : rules) {
            if (!text.startsWith(rule.prefix())) continue;
            // With rules A:"/" and B:"/ai", the text "/ai hi" picks B. A longer match resets
            // ambiguity, but an equal-length match from another plugin sets it. The same plugin's
            // duplicate keeps the first rule.
            if (best == null || rule.prefix().length() > best.prefix().length()) {
                best = rule;
                ambiguous = false;
            } else if (rule.prefix().length() == best.prefix().length()
                    && !rule.plugin().equals(best.plugin())) ambiguous = true;
        }
        return ambiguous ? null : best;
    }

    static boolean validPrefix(String value) {
        // An empty prefix is allowed and matches any non-blank text. A whitespace-only prefix is
        // rejected.
        return value != null && value.length() <= 64 && (value.isEmpty() || !value.isBlank())
                && value.chars().noneMatch(Character::isISOControl);
    }

    static String encode(List<Rule> rules) {
        JSONArray out = new JSONArray();
        try {
            for (Rule rule : rules) {
                out.put(new JSONObject().put("id", rule.plugin()).put("prefix", rule.prefix()));
            }
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        return out.toString();
    }

    static List<Rule> decode(String value) {
        // Input over 16,384 characters is rejected before parsing.
        if (value == null || value.length() > 16_384) return List.of();
        try {
            JSONArray array = new JSONArray(value);
            if (array.length() > MAX_RULES) return List.of();
            ArrayList<Rule> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String plugin = item.getString("id");
                String prefix = item.getString("prefix");
                // One bad entry returns an empty list instead of skipping just that entry.
                if (plugin.isBlank() || plugin.length() > 64 || !validPrefix(prefix)) return List.of();
                out.add(new Rule(plugin, prefix));
            }
            // Returns an immutable list, so callers cannot change the decoded rules.
            return List.copyOf(out);
        } catch (JSONException ignored) {
            return List.of();
        }
    }

    private PluginBeforeSend() { }

    /** Result returned by a plugin. Cancellation has priority over replacement text. */
    record Decision(boolean cancel, String text) {
        static final Decision KEEP = new Decision(false, null);

        static Decision from(Object raw) {
            if (!(raw instanceof JSONObject object)) return KEEP;
            // Only a real Boolean true cancels. The string "true" does not.
            if (Boolean.TRUE.equals(object.opt("cancel"))) return new Decision(true, null);
            Object value = object.opt("text");
            // Replacement text must be a non-blank String of at most 12,000 characters. Anything
            // else keeps the original.
            return value instanceof String text && !text.isBlank()
                    && text.length() <= MAX_LENGTH ? new Decision(false, text) : KEEP;
        }
    }
}
