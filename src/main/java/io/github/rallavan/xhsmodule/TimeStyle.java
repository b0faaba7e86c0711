/*
 * Stores and edits a per-prefix time text style: a font size in sp and an optional RGB color, kept
 * in SharedPreferences under prefix + "_size" and prefix + "_color". read turns the stored values
 * into a TimeStyle, using 0 and null to mean the default. Fields builds the size box, save button
 * and color row once and starts them disabled. bind later attaches them to a preferences object
 * and prefix. The color row opens a dialog whose hex box, palette and preview stay in step until
 * the user applies or resets.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

record TimeStyle(int size, Integer color) {

    static TimeStyle read(SharedPreferences prefs, String prefix) {
        int size = prefs.getInt(prefix + "_size", 0);
        // Any value outside 8–32, including a missing key, falls back to 0, so a stored 40 reads
        // the same as never set.
        if (size < 8 || size > 32) {
            size = 0;
        }
        String rawColor = prefs.getString(prefix + "_color", "");
        // Only the exact #RRGGBB form is accepted, so "#33AAFF" yields an opaque color while an
        // eight-digit or malformed value yields null.
        Integer color = rawColor.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(rawColor) : null;
        return new TimeStyle(size, color);
    }

    /**
     * Holds the settings views for one time style; they are built once and repointed through bind,
     * so another preference prefix needs no rebuild.
     */
    static final class Fields {
        private final Activity activity;
        private final EditText size;
        private final LinearLayout colorRow;
        private final View swatch;
        private final TextView colorValue;
        private final Button save;

        Fields(Activity activity, LinearLayout content) {
            this.activity = activity;
            size = SettingsUi.field(activity);
            size.setSingleLine(true);
            size.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Shows the follow-native hint until a caller supplies a measured default through
            // showDefaultSize.
            showDefaultSize(0);

            colorRow = new LinearLayout(activity);
            colorRow.setGravity(Gravity.CENTER_VERTICAL);
            colorRow.setMinimumHeight(SettingsUi.dp(activity, 48));
            colorRow.setBackground(SettingsUi.ripple(activity, Color.WHITE, 8, 0));
            colorRow.setFocusable(true);
            TextView title = SettingsUi.text(activity, "时间文字颜色", 15, SettingsUi.INK, false);
            colorRow.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            swatch = new View(activity);
            int swatchSize = SettingsUi.dp(activity, 18);
            colorRow.addView(swatch, new LinearLayout.LayoutParams(swatchSize, swatchSize));
            colorValue = SettingsUi.text(activity, "", 13, SettingsUi.MUTED, false);
            colorRow.addView(colorValue);
            renderColor(null);

            save = SettingsUi.button(activity, "保存字号", false);
            SettingsUi.append(content, size, 8);
            SettingsUi.append(content, save, 8);
            SettingsUi.append(content, colorRow, 6);
            // Binding to null leaves every control disabled and without listeners; status is never
            // touched on this path, so null is allowed here.
            bind(null, "", null);
        }

        /**
         * A positive size is shown with at most one decimal, so 14.0 becomes 14 and 13.5 stays
         * 13.5; zero or negative shows the native-default hint.
         */
        void showDefaultSize(float sp) {
            size.setHint(sp > 0
                    ? "字号（默认 " + new DecimalFormat("0.#").format(sp) + " sp）"
                    : "字号（默认跟随原生）");
        }

        /**
         * A null color draws the grey swatch with the default label; otherwise the swatch and text
         * show the given color.
         */
        private void renderColor(Integer color) {
            swatch.setBackground(SettingsUi.shape(activity, color == null ? 0xFF737373 : color,
                    9, SettingsUi.LINE));
            colorValue.setText("  " + (color == null ? "默认" : ChatBubbleStyle.hex(color)) + "  ›");
        }

        /**
         * status must be non-null whenever prefs is, because the save and color actions write their
         * result into it.
         */
        void bind(SharedPreferences prefs, String prefix, TextView status) {
            boolean enabled = prefs != null;
            size.setEnabled(enabled);
            // Old listeners are cleared first so a previously bound prefix can no longer be
            // written after rebinding or disabling.
            colorRow.setOnClickListener(null);
            colorRow.setEnabled(enabled);
            save.setEnabled(enabled);
            save.setOnClickListener(null);
            if (prefs == null) {
                return;
            }
            TimeStyle style = TimeStyle.read(prefs, prefix);
            // A stored 0 shows as an empty box, matching the save rule that an empty box stores 0.
            size.setText(style.size == 0 ? "" : Integer.toString(style.size));
            renderColor(style.color);
            colorRow.setOnClickListener(v -> chooseColor(prefs, prefix, status));
            save.setOnClickListener(v -> {
                String raw = size.getText().toString().trim();
                // Empty input keeps 0, which read treats as default; unparsable text becomes -1 so
                // it fails the range check like 40 does, leaving the stored size unchanged.
                int value = 0;
                if (!raw.isEmpty()) {
                    try {
                        value = Integer.parseInt(raw);
                    } catch (NumberFormatException ignored) {
                        value = -1;
                    }
                    if (value < 8 || value > 32) {
                        size.setError("请输入 8–32，或留空使用默认字号");
                        return;
                    }
                }
                commit(prefs.edit().putInt(prefix + "_size", value), status, "字号已保存");
            });
        }

        /**
         * Seeds the dialog from the saved color, or grey when none is saved, and writes prefs only
         * on reset or apply.
         */
        private void chooseColor(SharedPreferences prefs, String prefix, TextView status) {
            LinearLayout body = SettingsUi.column(activity);
            Integer savedColor = TimeStyle.read(prefs, prefix).color;
            int previewInitial = savedColor == null ? 0xFF737373 : savedColor;
            TextView preview = SettingsUi.text(activity, "2026-12-11 13:45:00", 18,
                    previewInitial, false);
            preview.setGravity(Gravity.CENTER);
            preview.setMinHeight(SettingsUi.dp(activity, 44));
            body.addView(preview);

            EditText hex = SettingsUi.field(activity);
            hex.setSingleLine(true);
            hex.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            hex.setHint("RGB 色值，例如 #33AAFF");
            hex.setContentDescription("十六进制 RGB 色值");
            hex.setText(ChatBubbleStyle.hex(previewInitial));
            SettingsUi.append(body, hex, 6);

            // syncing marks text set by the palette callback, so onTextChanged skips pushing that
            // same color back into the palette.
            boolean[] syncing = {false};
            BubblePalette palette = new BubblePalette(activity, previewInitial, color -> {
                syncing[0] = true;
                hex.setText(ChatBubbleStyle.hex(color));
                hex.setSelection(hex.length());
                syncing[0] = false;
                preview.setTextColor(color);
            });
            hex.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count,
                        int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before,
                        int count) {
                    // Every edit clears an earlier apply error, including edits made by the
                    // palette callback.
                    hex.setError(null);
                    if (syncing[0]) {
                        return;
                    }
                    // Partial input such as "#33A" parses to null and is ignored, so the palette
                    // and preview keep the last valid color while typing.
                    Integer color = ChatBubbleStyle.parse(text.toString());
                    if (color != null) {
                        palette.setColor(color);
                        preview.setTextColor(color);
                    }
                }
                @Override public void afterTextChanged(Editable text) {}
            });
            body.addView(palette, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, SettingsUi.dp(activity, 174)));

            LinearLayout actions = new LinearLayout(activity);
            Button reset = SettingsUi.button(activity, "恢复默认", false);
            Button cancel = SettingsUi.button(activity, "取消", false);
            Button apply = SettingsUi.button(activity, "应用", true);
            actions.addView(reset, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f));
            actions.addView(cancel, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            actions.addView(apply, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Dialog dialog = SettingsPanel.show(activity, "时间文字颜色", body, actions, false);
            cancel.setOnClickListener(v -> dialog.dismiss());
            reset.setOnClickListener(v -> {
                // The row updates and the dialog closes only if the removal commits; on failure
                // the dialog stays open and status shows the error.
                if (commit(prefs.edit().remove(prefix + "_color"), status, "已恢复默认颜色")) {
                    renderColor(null);
                    dialog.dismiss();
                }
            });
            apply.setOnClickListener(v -> {
                // Stores ChatBubbleStyle.hex of the parsed value rather than the typed text;
                // invalid text keeps the dialog open with an error.
                Integer color = ChatBubbleStyle.parse(hex.getText().toString());
                if (color == null) {
                    hex.setError("请输入六位 RGB 色值，例如 #33AAFF");
                    return;
                }
                if (commit(prefs.edit().putString(prefix + "_color", ChatBubbleStyle.hex(color)),
                        status, "颜色已保存")) {
                    renderColor(color);
                    dialog.dismiss();
                }
            });
        }

        /**
         * Writes synchronously so the returned flag can drive the status text; a thrown runtime
         * failure is reported like a false result, and the status line is shown either way.
         */
        private boolean commit(SharedPreferences.Editor editor, TextView status, String success) {
            boolean ok;
            try {
                ok = editor.commit();
            } catch (RuntimeException ignored) {
                ok = false;
            }
            status.setText(ok ? success : "时间样式保存失败");
            status.setVisibility(View.VISIBLE);
            return ok;
        }
    }
}
