/*
 * Builds the chat-bubble section of a settings screen. create hands a column to
 * ChatSettingsPage.observe, and each time that callback yields a preferences handle, render
 * rebuilds the whole section from ChatBubbleStyle.read. The section holds a two-bubble preview,
 * mode buttons and color rows. Mode clicks, preset picks and color dialogs all write through save,
 * which commits and then re-renders, so the preview always matches what is stored. The prefs field
 * is the shared state: it is null until a handle is obtained or after a failure, and every writer
 * checks it before editing.
 */
package io.github.rallavan.xhsmodule;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Settings section for chat bubble styling. */
final class ChatBubbleSettings {
    private final RedCatSettings activity;
    private final LinearLayout body;
    private final TextView status;
    /**
     * Handle for "chat_options"; while it is null, every click handler below does nothing.
     */
    private SharedPreferences prefs;

    static LinearLayout create(RedCatSettings activity) {
        var settings = new ChatBubbleSettings(activity);
        // A null source and a thrown RuntimeException both fall through to the fixed message
        // below, which replaces whatever was rendered before.
        ChatSettingsPage.observe(settings.body, live -> {
            try {
                settings.prefs = live == null
                    ? null
                    : live.getRemotePreferences("chat_options");
                if (settings.prefs != null) {
                    settings.render();
                    return;
                }
            } catch (RuntimeException error) {
                settings.prefs = null;
            }
            settings.body.removeAllViews();
            settings.body.addView(SettingsUi.text(
                    activity,
                    "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u6c14\u6ce1\u8bbe\u7f6e\uff0c\u8bf7\u68c0\u67e5 LSPosed \u8fde\u63a5\u3002",
                    14,
                    SettingsUi.MUTED,
                    false));
        });
        // The body is returned right away and filled later by the callback, so the caller may
        // briefly hold an empty column.
        return settings.body;
    }

    /**
     * The status label starts hidden and is the one view kept across renders; render re-appends it
     * so save can show a failure message at the bottom.
     */
    private ChatBubbleSettings(RedCatSettings activity) {
        this.activity = activity;
        body = SettingsUi.column(activity);
        status = SettingsUi.text(activity, "", 12, SettingsUi.MUTED, false);
        status.setVisibility(View.GONE);
    }

    private void render() {
        var options = ChatBubbleStyle.read(prefs);
        // Each render clears the body and rebuilds every view from the current stored options.
        body.removeAllViews();

        var preview = SettingsUi.card(activity, 0xFFFFFFFF);
        var chatBackground = SettingsUi.card(activity, 0xFFF7F7F7);
        // The false pass adds the other side's sample at START, then the true pass adds the own
        // sample at END with an 8dp gap above it.
        for (var right : new boolean[]{false, true}) {
            var bubble = styledSample(options, right);
            var params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = right
                    ? android.view.Gravity.END
                    : android.view.Gravity.START;
            if (right) {
                params.topMargin = SettingsUi.dp(activity, 8);
            }
            chatBackground.addView(bubble, params);
        }
        preview.addView(chatBackground);
        SettingsUi.addGroup(body, "\u6c14\u6ce1\u7f8e\u5316", preview);
        // The body was just cleared, so child 0 is whatever addGroup put first for the preview
        // group; it is marked only if it is a TextView.
        var previewTitle = body.getChildAt(0);
        if (previewTitle instanceof TextView title) {
            CompatibilityLabel.mark(title, "chat_bubbles");
        }

        var mode = SettingsUi.card(activity, 0xFFFFFFFF);
        // The four modes are laid out as two rows of two buttons.
        addModeRow(mode, options.mode(), ChatBubbleStyle.Mode.NATIVE, ChatBubbleStyle.Mode.PRESET);
        addModeRow(mode, options.mode(), ChatBubbleStyle.Mode.CUSTOM, ChatBubbleStyle.Mode.CLEAR);
        // Only the selected mode adds extra controls: a preset picker for PRESET and two fill rows
        // for CUSTOM, while NATIVE and CLEAR add nothing.
        if (options.mode() == ChatBubbleStyle.Mode.PRESET) {
            // The preset number is zero-padded to two digits, so 7 shows as 07.
            var preset = SettingsUi.button(activity, String.format(
                    Locale.ROOT, "\u6837\u5f0f %02d \u00b7 \u67e5\u770b\u5168\u90e8  \u203a", options.preset()), false);
            preset.setOnClickListener(view -> choosePreset(options.preset()));
            SettingsUi.append(mode, preset, 10);
        } else if (options.mode() == ChatBubbleStyle.Mode.CUSTOM) {
            addColor(mode, "\u5bf9\u65b9\u6c14\u6ce1", ChatBubbleStyle.LEFT_FILL,
                    options.leftFill(), defaultFill(false));
            addColor(mode, "\u6211\u7684\u6c14\u6ce1", ChatBubbleStyle.RIGHT_FILL,
                    options.rightFill(), defaultFill(true));
        }
        SettingsUi.addGroup(body, "\u6c14\u6ce1\u80cc\u666f", mode);

        // Text color rows always appear, and their fallback follows the mode, so an unset row
        // shows the color the preview actually uses.
        var text = SettingsUi.card(activity, 0xFFFFFFFF);
        addColor(text, "\u5bf9\u65b9\u6587\u5b57", ChatBubbleStyle.LEFT_TEXT,
                options.leftText(), defaultText(options, false));
        addColor(text, "\u6211\u7684\u6587\u5b57", ChatBubbleStyle.RIGHT_TEXT,
                options.rightText(), defaultText(options, true));
        SettingsUi.addGroup(body, "\u6d88\u606f\u6587\u5b57\u989c\u8272", text);
        SettingsUi.append(body, status, 10);
    }

    /**
     * Zero width with weight 1 splits the row evenly between the two buttons. The selected button
     * is highlighted and ignores clicks; the other stores its enum name, which read turns back
     * into a Mode with valueOf.
     */
    private void addModeRow(
            LinearLayout card, ChatBubbleStyle.Mode selected, ChatBubbleStyle.Mode first,
            ChatBubbleStyle.Mode second) {
        var row = new LinearLayout(activity);
        for (var mode : new ChatBubbleStyle.Mode[]{first, second}) {
            var current = selected == mode;
            var button = SettingsUi.button(activity, mode.label, false);
            button.setTextSize(13);
            button.setSelected(current);
            button.setTextColor(current ? SettingsUi.ACCENT : SettingsUi.INK);
            button.setBackground(SettingsUi.ripple(activity,
                    current ? 0xFFFFEFF1 : 0xFFF7F7F7,
                    12,
                    current ? SettingsUi.ACCENT : 0));
            button.setOnClickListener(view -> {
                if (!current && prefs != null) {
                    save(prefs.edit()
                            .putString(ChatBubbleStyle.MODE, mode.name()));
                }
            });
            var params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (mode == second) {
                params.setMarginStart(SettingsUi.dp(activity, 8));
            }
            row.addView(button, params);
        }
        SettingsUi.append(card, row, 8);
    }

    /**
     * The text color is the stored value, or the mode's default when unset. PRESET uses the
     * bundled nine-patch, and a null result leaves the sample with no background set here. CUSTOM
     * uses the stored fill or defaultFill, NATIVE always uses defaultFill, and CLEAR sets no
     * background.
     */
    private TextView styledSample(ChatBubbleStyle.Options options, boolean right) {
        var color = options.text(right);
        var bubble = SettingsUi.text(
                activity,
                right ? "\u8fd9\u662f\u6211\u7684\u6d88\u606f" : "\u8fd9\u662f\u5bf9\u65b9\u7684\u6d88\u606f",
                14,
                color == null ? defaultText(options, right) : color,
                false);
        switch (options.mode()) {
            case PRESET -> bubble.setBackground(ChatBubbleStyle.drawable(
                    activity.getResources(), activity.getPackageName(),
                    options.preset(), right));
            case CUSTOM, NATIVE -> {
                var fill = options.mode() == ChatBubbleStyle.Mode.CUSTOM ? options.fill(right) : null;
                bubble.setBackground(SettingsUi.shape(
                        activity,
                        fill == null ? defaultFill(right) : fill,
                        12,
                        0));
            }
            case CLEAR -> {
            }
        }
        var horizontal = SettingsUi.dp(activity, 12);
        var vertical = SettingsUi.dp(activity, 8);
        bubble.setPadding(horizontal, vertical, horizontal, vertical);
        return bubble;
    }

    /**
     * In CUSTOM mode a stored fill gets a contrasting text color: a right fill of 0xFFFFFFFF
     * yields black text via foreground. With no stored fill, CUSTOM falls back to the same pair as
     * NATIVE.
     */
    private static int defaultText(ChatBubbleStyle.Options options, boolean right) {
        return switch (options.mode()) {
            case PRESET -> ChatBubbleStyle.presetText(options.preset());
            case CUSTOM -> options.fill(right) == null
                    ? (right ? 0xFFFFFFFF : 0xFF333333)
                    : ChatBubbleStyle.foreground(options.fill(right));
            case CLEAR -> 0xFF202124;
            case NATIVE -> right ? 0xFFFFFFFF : 0xFF333333;
        };
    }

    /**
     * Lists presets 1 to COUNT and outlines the current one. A click stores the number and closes
     * the dialog only when the commit succeeds; save then rebuilds the body behind the dialog.
     */
    private void choosePreset(int selected) {
        var content = SettingsUi.column(activity);
        var dialog = SettingsPanel.show(
                activity, "\u5185\u7f6e\u6c14\u6ce1\u6837\u5f0f", content, null, false);
        for (int i = 1; i <= ChatBubbleStyle.COUNT; i++) {
            var item = SettingsUi.card(activity, 0xFFFFFFFF);
            item.setBackground(SettingsUi.ripple(activity, 0xFFFFFFFF,
                    12, selected == i ? SettingsUi.ACCENT : SettingsUi.LINE));
            item.addView(SettingsUi.text(
                    activity, String.format(Locale.ROOT, "\u6837\u5f0f %02d", i),
                    12, SettingsUi.MUTED, true));
            item.addView(preview(i));
            item.setFocusable(true);
            // The lambda needs an effectively final copy of the loop index.
            var preset = i;
            item.setOnClickListener(view -> {
                if (prefs != null && save(prefs.edit()
                        .putInt(ChatBubbleStyle.PRESET, preset))) {
                    dialog.dismiss();
                }
            });
            var params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = SettingsUi.dp(activity, 8);
            content.addView(item, params);
        }
    }

    /**
     * Two equal-weight halves each center one sample, drawn with that preset's own text color and
     * nine-patch.
     */
    private LinearLayout preview(int number) {
        var row = new LinearLayout(activity);
        for (var right : new boolean[]{false, true}) {
            var half = new LinearLayout(activity);
            half.setGravity(android.view.Gravity.CENTER);
            var sample = SettingsUi.text(
                    activity, right ? "\u6211\u7684\u6d88\u606f" : "\u5bf9\u65b9\u6d88\u606f",
                    13, ChatBubbleStyle.presetText(number), false);
            sample.setGravity(android.view.Gravity.CENTER);
            sample.setBackground(ChatBubbleStyle.drawable(
                    activity.getResources(), activity.getPackageName(), number, right));
            var horizontal = SettingsUi.dp(activity, 12);
            var vertical = SettingsUi.dp(activity, 6);
            sample.setPadding(horizontal, vertical, horizontal, vertical);
            half.addView(sample, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(half, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    private void addColor(
            LinearLayout card, String label, String key, Integer value, int fallback) {
        // A divider goes only between rows, never before the first.
        if (card.getChildCount() > 0) {
            SettingsUi.divider(card);
        }
        var row = new LinearLayout(activity);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(SettingsUi.dp(activity, 48));
        row.setBackground(SettingsUi.ripple(activity, 0xFFFFFFFF, 8, 0));
        row.addView(SettingsUi.text(activity, label, 15, SettingsUi.INK, false),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // When nothing is stored, the swatch shows the fallback and the label shows a fixed
        // default marker instead of a hex value.
        var current = value == null ? fallback : value;
        var swatch = new View(activity);
        swatch.setBackground(SettingsUi.shape(
                activity, current, 10, SettingsUi.LINE));
        var swatchSize = SettingsUi.dp(activity, 16);
        row.addView(swatch, new LinearLayout.LayoutParams(swatchSize, swatchSize));
        row.addView(SettingsUi.text(
                activity,
                (value == null
                        ? "  \u9ed8\u8ba4"
                        : "  " + ChatBubbleStyle.hex(value)) + "  \u203a",
                13,
                SettingsUi.MUTED,
                false));
        // The dialog opens on the color being displayed, so an unset row starts from its fallback.
        row.setOnClickListener(view -> chooseColor(label, key, current));
        row.setFocusable(true);
        card.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A palette pick only rewrites the text field, and saving reads that field, so typed and
     * picked colors go through one parse path. Reset removes the key, which makes read return null
     * and brings the fallback back. Save stores the value normalized to "#RRGGBB".
     */
    private void chooseColor(String title, String key, int initial) {
        var content = SettingsUi.column(activity);
        var hex = SettingsUi.field(activity);
        hex.setSingleLine(true);
        hex.setContentDescription("\u989c\u8272\u503c");
        hex.setText(ChatBubbleStyle.hex(initial));
        var palette = new BubblePalette(
                activity, initial, value -> hex.setText(ChatBubbleStyle.hex(value)));
        content.addView(palette, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                SettingsUi.dp(activity, 155)));
        content.addView(hex, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        var buttons = new LinearLayout(activity);
        var reset = SettingsUi.button(activity, "\u6062\u590d\u9ed8\u8ba4", false);
        var save = SettingsUi.button(activity, "\u4fdd\u5b58\u989c\u8272", true);
        buttons.addView(reset, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        var saveParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        saveParams.setMarginStart(SettingsUi.dp(activity, 8));
        buttons.addView(save, saveParams);
        var dialog = SettingsPanel.show(activity, title, content, buttons, false);
        reset.setOnClickListener(view -> {
            if (prefs != null && save(prefs.edit().remove(key))) {
                dialog.dismiss();
            }
        });
        save.setOnClickListener(view -> {
            var value = ChatBubbleStyle.parse(hex.getText().toString());
            // Input other than six hex digits with an optional '#' keeps the dialog open and shows
            // an error on the field.
            if (value == null) {
                hex.setError("\u8bf7\u8f93\u5165\u516d\u4f4d RGB \u989c\u8272\u503c\uff0c\u4f8b\u5982 #E44258");
                return;
            }
            if (prefs != null && save(prefs.edit()
                    .putString(key, ChatBubbleStyle.hex(value)))) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The result of commit decides the path. On success the status is hidden and the body
     * re-rendered, so new values show at once. A false return or a RuntimeException shows the
     * status message and returns false, so callers keep their dialog open.
     */
    private boolean save(SharedPreferences.Editor editor) {
        try {
            if (editor.commit()) {
                status.setVisibility(View.GONE);
                render();
                return true;
            }
        } catch (RuntimeException ignored) {
        }
        status.setVisibility(View.VISIBLE);
        status.setText("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u79c1\u4fe1\u8bbe\u7f6e\u540e\u91cd\u8bd5\u3002");
        return false;
    }

    /**
     * This fill is used when CUSTOM has no stored value and always in the NATIVE preview.
     */
    private static int defaultFill(boolean right) {
        return right ? 0xFFFF2442 : 0xFFFFFFFF;
    }
}
