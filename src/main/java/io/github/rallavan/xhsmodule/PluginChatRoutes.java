/*
 * Decides which plugin rule, if any, should handle a chat message, and stores the rule list as
 * compact JSON. Registration.resolve builds a Rule, letting runtime config override the pattern
 * and the incoming flag. encode and decode store the list under PREF. match tries every
 * Rule.argument on one message and picks one winner by priority. The message is trimmed with
 * stripBoundary first.
 */
package io.github.rallavan.xhsmodule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PluginChatRoutes {
    static final String PREF = "script_chat_routes_v1";
    static final int MAX_ROUTES = 128;
    /**
     * Argument allowed for wordsOnly rules: 1 to 40 letters, marks, digits, spaces, dots, middle
     * dots, apostrophes or hyphens, so an empty argument fails.
     */
    private static final Pattern WORDS =
            Pattern.compile("[\\p{L}\\p{M}\\p{N} .·’'-]{1,40}");

    enum Mode { EXACT, PREFIX, SUFFIX }

    record Rule(String plugin, int slot, Mode mode, String pattern, String verb,
                boolean incoming, boolean local, boolean wordsOnly) {
        /**
         * Mode sets the band (exact 300, prefix 200, suffix 100), and a longer pattern plus verb
         * ranks higher inside it; decode caps these at 64 and 24, so a suffix never outranks a
         * prefix. Example: prefix ";" with verb "tr" scores 200 + 1 + 2 = 203.
         */
        int priority() {
            return (mode == Mode.EXACT ? 300 : mode == Mode.PREFIX ? 200 : 100)
                    + pattern.length() + verb.length();
        }

        String argument(String message) {
            String text = stripBoundary(message);
            String rest;
            // Exact mode ignores the verb and always gives an empty argument.
            if (mode == Mode.EXACT) {
                if (!pattern.equals(text)) return null;
                return "";
            } else if (mode == Mode.SUFFIX && !text.endsWith(pattern)) {
                return null;
            } else if (mode == Mode.PREFIX && !text.startsWith(pattern)
                    && !(semicolon(pattern) && isSemicolon(text))) {
                // A lone-semicolon pattern also accepts the fullwidth and small semicolons; each
                // is one char, so cutting pattern.length() still removes just the trigger.
                return null;
            } else rest = stripBoundary(mode == Mode.PREFIX
                    ? text.substring(pattern.length())
                    : text.substring(0, text.length() - pattern.length()));
            // With a verb, the rest must be the verb alone or, unless local, the verb plus
            // whitespace, so local rules always give "". Example: ";tr hello" with pattern ";" and
            // verb "tr" gives "hello". Without a verb, a bare trigger is no match.
            if (!verb.isEmpty()) {
                if (!rest.equals(verb) && (local || !rest.startsWith(verb)
                        || !Character.isWhitespace(rest.charAt(verb.length())))) return null;
                rest = rest.substring(verb.length()).strip();
            } else if (rest.isEmpty()) return null;
            return !wordsOnly || WORDS.matcher(rest).matches() ? rest : null;
        }
    }

    record Registration(Mode mode, String pattern, String callback, String configKey,
                        String verb, boolean incoming, String incomingKey, boolean local,
                        boolean wordsOnly) {
        /**
         * A runtime String under configKey replaces the declared pattern only if validTrigger
         * accepts it; local rules are never incoming, otherwise a runtime Boolean under
         * incomingKey wins.
         */
        Rule resolve(String plugin, int slot, Map<String, ?> config) {
            Object value = config.get(configKey);
            Object incomingValue = config.get(incomingKey);
            return new Rule(plugin, slot, mode,
                    value instanceof String text && PluginCommandRoute.validTrigger(text) ? text : pattern,
                    verb, !local && (incomingValue instanceof Boolean flag ? flag : incoming), local, wordsOnly);
        }
    }

    record Match(Rule rule, String argument) {}

    static Match match(List<Rule> routes, String message, boolean outgoing) {
        // Messages carrying the explicit command marker never route here.
        if (message == null || stripBoundary(message).isEmpty()
                || PluginCommandRoute.explicit(stripBoundary(message))) return null;
        Match best = null;
        boolean ambiguous = false;
        for (Rule route : routes) {
            if (!outgoing && !route.incoming()) continue;
            String argument = route.argument(message);
            if (argument == null) continue;
            // A higher priority replaces the best and clears any tie. An equal score from another
            // plugin makes the result ambiguous, and a tie between plugins returns null. An equal
            // score from the same plugin keeps the earlier rule.
            if (best == null || route.priority() > best.rule().priority()) {
                best = new Match(route, argument);
                ambiguous = false;
            } else if (route.priority() == best.rule().priority()
                    && !route.plugin().equals(best.rule().plugin())) ambiguous = true;
        }
        return ambiguous ? null : best;
    }

    static String encode(List<Rule> routes) {
        JSONArray array = new JSONArray();
        try {
            for (Rule route : routes)
                array.put(new JSONObject()
                        .put("id", route.plugin())
                        .put("n", route.slot())
                        .put("m", route.mode().name())
                        .put("p", route.pattern())
                        .put("v", route.verb())
                        .put("i", route.incoming())
                        .put("l", route.local())
                        .put("w", route.wordsOnly()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    static List<Rule> decode(String encoded) {
        // Oversized text or more than MAX_ROUTES entries gives an empty list, never a partial one.
        if (encoded == null || encoded.length() > 65536) return List.of();
        try {
            JSONArray array = new JSONArray(encoded);
            if (array.length() > MAX_ROUTES) return List.of();
            List<Rule> result = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                String plugin = item.getString("id");
                int slot = item.getInt("n");
                Mode mode = Mode.valueOf(item.getString("m"));
                String pattern = item.getString("p");
                // Missing v becomes an empty verb, and missing i, l or w become false; id, n, m
                // and p are required.
                String verb = item.optString("v");
                // One bad entry, or an unknown mode name caught below, discards the whole list.
                if (plugin.isBlank() || plugin.length() > 64 || slot < 0 || slot >= 32
                        || !valid(pattern) || verb.length() > 24)
                    return List.of();
                result.add(new Rule(plugin, slot, mode, pattern, verb,
                        item.optBoolean("i"), item.optBoolean("l"), item.optBoolean("w")));
            }
            return List.copyOf(result);
        } catch (JSONException | IllegalArgumentException e) {
            return List.of();
        }
    }

    static boolean valid(String pattern) {
        return pattern != null && !pattern.isBlank() && pattern.length() <= 64
                && pattern.chars().noneMatch(Character::isISOControl);
    }

    private static boolean semicolon(String pattern) {
        return pattern.length() == 1 && isSemicolon(pattern);
    }

    /**
     * Checks only the first char against the ASCII, fullwidth and small-form semicolons; an empty
     * string gives false.
     */
    static boolean isSemicolon(String message) {
        return !message.isEmpty() && switch (message.charAt(0)) {
            case ';', '；', '﹔' -> true;
            default -> false;
        };
    }

    static boolean startsWithSemicolon(String message) {
        return message != null && isSemicolon(stripBoundary(message));
    }

    /**
     * Trims whitespace, Unicode space separators such as no-break space, zero-width space and byte
     * order marks from both ends.
     */
    private static String stripBoundary(String message) {
        int start = 0;
        int end = message.length();
        while (start < end && boundary(message.charAt(start))) start++;
        while (end > start && boundary(message.charAt(end - 1))) end--;
        return message.substring(start, end);
    }

    private static boolean boundary(char character) {
        return Character.isWhitespace(character) || Character.isSpaceChar(character)
                || character == '\u200B' || character == '\uFEFF';
    }

    private PluginChatRoutes() {
    }
}
