/*
 * Shapes chat history items into the JSON handed to plugins, clamping page sizes and mapping
 * numeric message kinds to names.
 */
package io.github.rallavan.xhsmodule;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PluginHistory {
    static final int DEFAULT_LIMIT = 20;
    static final int MAX_LIMIT = 48;
    static final int MAX_PAGES = 8;
    static final long TIMEOUT_MS = 2_000L;
    static final int MAX_PAYLOAD = 200_000;
    private static final int MAX_TEXT = 600;

    /**
     * json cuts text to MAX_TEXT chars and adds textTruncated when cut; other types get no text
     * key.
     */
    record Item(int order, String id, long time, String type, String text, boolean mine) {
        JSONObject json(String account, String room) throws JSONException {
            JSONObject out = new JSONObject().put("id", id).put("time", time)
                    .put("type", type).put("isMine", mine)
                    .put("accountId", account).put("conversationId", room);
            if ("text".equals(type)) {
                int count = Math.min(MAX_TEXT, text.length());
                // The cut backs off one char rather than end on a high surrogate. Example: a
                // 601-char text whose char 599 is a high surrogate keeps 599 chars.
                if (count > 0 && count < text.length()
                        && Character.isHighSurrogate(text.charAt(count - 1))) count--;
                out.put("text", text.substring(0, count));
                if (count < text.length()) out.put("textTruncated", true);
            }
            return out;
        }
    }

    /**
     * Clamps to 1..MAX_LIMIT: 0 gives 1, 100 gives 48.
     */
    static int limit(int requested) {
        return Math.max(1, Math.min(MAX_LIMIT, requested));
    }

    /**
     * Codes not listed give null.
     */
    static String type(int value) {
        return switch (value) {
            case 1 -> "text";
            case 2, 7 -> "image";
            case 3 -> "mixed";
            case 9, 27 -> "voice";
            case 11 -> "video";
            case 13, 16 -> "sticker";
            case 20 -> "file";
            default -> null;
        };
    }

    static JSONObject json(List<Item> items, int next, String account, String room)
            throws JSONException {
        JSONArray messages = new JSONArray();
        // Items are written in reverse of list order.
        for (int index = items.size() - 1; index >= 0; index--) {
            messages.put(items.get(index).json(account, room));
        }
        // A next of zero or less gives a null cursor, meaning no earlier page; otherwise the
        // cursor is {"before": next}.
        return new JSONObject().put("messages", messages)
                .put("cursor", next <= 0 ? JSONObject.NULL
                        : new JSONObject().put("before", next));
    }

    private PluginHistory() {
    }
}
