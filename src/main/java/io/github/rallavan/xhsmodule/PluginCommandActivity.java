/*
 * Activity that runs a plugin command passed in its intent, either straight into chat settings or
 * after showing an editable confirmation panel. The command and quote extras are length-checked
 * before use. Closing the panel finishes the activity.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class PluginCommandActivity extends Activity {
    private boolean localChatSettings;

    boolean isLocalChatSettings() {
        return localChatSettings;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // getCallingPackage is set only for launches that ask for a result, so any other launch,
        // or one from another package, finishes at once.
        if (!"com.xingin.xhs".equals(getCallingPackage())) {
            finish(); return;
        }
        String command = getIntent().getStringExtra("redcat_plugin_command");
        if (command == null || command.isBlank()
                || command.length() > PluginChatEntry.MAX_TEXT_LENGTH) {
            finish(); return;
        }
        String quote = getIntent().getStringExtra("redcat_plugin_quote_text");
        if (quote != null
                && (quote.isBlank() || quote.length() > PluginChatEntry.MAX_TEXT_LENGTH)) {
            finish(); return;
        }
        String settingsId = getIntent().getStringExtra("redcat_plugin_settings_id");
        // The settings path takes no quote. The flag is set before the runtime call so
        // isLocalChatSettings already reads true during it. The slot defaults to -1 when absent,
        // and no panel is built.
        if (settingsId != null) {
            if (quote != null) { finish(); return; }
            localChatSettings = true;
            PluginRuntime.get(this).runChatSettings(this, command, settingsId,
                    getIntent().getIntExtra("redcat_plugin_settings_slot", -1));
            return;
        }
        LinearLayout body = SettingsUi.column(this);
        body.addView(SettingsUi.text(this,
                "只运行插件，不会发给聊天对象。若插件请求外部服务，命令内容可能会提交给该服务。",
                14, SettingsUi.MUTED, false));
        EditText commandBox = SettingsUi.field(this);
        commandBox.setText(command);
        commandBox.setContentDescription("插件命令");
        body.addView(commandBox);
        if (quote != null) {
            body.addView(SettingsUi.section(this, "将与命令一起交给插件的引用文字"));
            LinearLayout selected = SettingsUi.card(this, 0xFFFFFFFF);
            selected.addView(SettingsUi.text(this, quote, 14, SettingsUi.INK, false));
            body.addView(selected);
            body.addView(SettingsUi.text(this, "插件调用外部服务时，引用文字也可能提交给该服务。", 13, SettingsUi.MUTED, false));
        }
        Button run = SettingsUi.button(this, quote == null ? "运行命令" : "带引用运行", true);
        // Dismissing the panel finishes the activity.
        SettingsPanel.show(this, "私信插件命令", body, run, true)
                .setOnDismissListener(dialog -> finish());
        run.setOnClickListener(view -> {
            // The edited text is checked again after strip, since the user can clear or lengthen
            // it; the quote is passed on unchanged.
            String value = commandBox.getText().toString().strip();
            if (value.isEmpty() || value.length() > PluginChatEntry.MAX_TEXT_LENGTH) {
                commandBox.setError("请输入 1 到 12000 字"); return;
            }
            PluginRuntime.get(this).run(this, null, value, quote);
        });
    }
}
