/*
 * Holds the preference keys and value conversions for bubble styling. read turns stored strings
 * and ints into an Options record and tolerates unknown modes, out-of-range presets and malformed
 * colors. parse and hex convert between "#RRGGBB" text and ARGB ints. drawable finds bundled
 * nine-patch backgrounds by a naming pattern.
 */
package io.github.rallavan.xhsmodule;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.util.Locale;
import java.util.regex.Pattern;

final class ChatBubbleStyle {
    static final int COUNT = 24;
    static final String MODE = "bubble_mode";
    static final String PRESET = "bubble_preset";
    static final String LEFT_FILL = "bubble_left_fill";
    static final String RIGHT_FILL = "bubble_right_fill";
    static final String LEFT_TEXT = "bubble_left_text";
    static final String RIGHT_TEXT = "bubble_right_text";

    /**
     * The pattern allows exactly six hex digits with no alpha, so parsed colors are always fully
     * opaque.
     */
    private static final Pattern HEX = Pattern.compile("#?[0-9a-fA-F]{6}");

    private ChatBubbleStyle() {
    }

    static Options read(SharedPreferences prefs) {
        Mode mode;
        try {
            // An unrecognized stored name falls back to NATIVE.
            mode = Mode.valueOf(prefs.getString(MODE, Mode.NATIVE.name()));
        } catch (IllegalArgumentException ignored) {
            mode = Mode.NATIVE;
        }
        // The preset is clamped into 1 to COUNT, so 0 reads as 1 and 30 reads as 24.
        var preset = Math.max(1, Math.min(COUNT, prefs.getInt(PRESET, 1)));
        return new Options(mode, preset,
                color(prefs, LEFT_FILL), color(prefs, RIGHT_FILL),
                color(prefs, LEFT_TEXT), color(prefs, RIGHT_TEXT));
    }

    private static Integer color(SharedPreferences prefs, String key) {
        // A missing key yields a default that cannot match the pattern, so unset colors come back
        // as null.
        return parse(prefs.getString(key, ""));
    }

    static Integer parse(String value) {
        var text = value.strip();
        if (!HEX.matcher(text).matches()) {
            return null;
        }
        return Color.parseColor(text.startsWith("#") ? text : "#" + text);
    }

    static String hex(int color) {
        // The alpha byte is dropped, so 0xFF123456 becomes "#123456", a form parse accepts again.
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    static int foreground(int fill) {
        // A fixed relative-luminance threshold chooses black text on light fills and white text on
        // dark ones.
        return Color.luminance(fill) > 0.179f ? 0xFF000000 : 0xFFFFFFFF;
    }

    static int presetText(int preset) {
        return preset == 5 ? 0xFFFFFFFF : 0xFF202124;
    }

    /**
     * The resource name is built from the two-digit preset and the side, so preset 3 on the right
     * looks up vs_bubble_03_right. The result is null when that drawable is missing or is not a
     * nine-patch. mutate gives each caller its own state instead of a shared one.
     */
    static Drawable drawable(Resources resources, String packageName, int preset, boolean right) {
        var side = right ? "right" : "left";
        var id = resources.getIdentifier(
                String.format(Locale.ROOT, "vs_bubble_%02d_%s", preset, side),
                "drawable", packageName);
        if (id == 0) {
            return null;
        }
        var drawable = resources.getDrawable(id, null);
        return drawable instanceof NinePatchDrawable patch ? patch.mutate() : null;
    }

    enum Mode {
        NATIVE("小红书默认"),
        PRESET("内置气泡"),
        CUSTOM("自定义气泡颜色"),
        CLEAR("无气泡背景");

        final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    record Options(
            Mode mode, int preset, Integer leftFill, Integer rightFill,
            Integer leftText, Integer rightText) {
        /**
         * Returns true when the mode is not NATIVE or either text color is stored; stored fills
         * alone do not count.
         */
        boolean active() {
            return mode != Mode.NATIVE || leftText != null || rightText != null;
        }

        Integer fill(boolean right) {
            return right ? rightFill : leftFill;
        }

        Integer text(boolean right) {
            return right ? rightText : leftText;
        }
    }
}
