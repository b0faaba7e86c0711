/*
 * Builds the plugin library screen: built-in plugins, buttons to import a ZIP or export the
 * bundled guide, and imported plugins, each opening an action dialog. render rebuilds the whole
 * page after every enable toggle or import, reading state from PluginRuntime each time. The
 * hosting activity must forward results to onActivityResult, which reads the picked ZIP or writes
 * the guide on a background thread, then returns to the UI thread to confirm the import. Imported
 * plugins are saved as main.java and readme.md strings in the redcat_plugins shared preferences.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

final class PluginLibraryPage {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; MAX_BYTES
     * bounds the total decompressed ZIP bytes.
     */
    static final int PICK_ZIP = 1;
    private static final int SAVE_GUIDE = 2;
    private static final int MAX_BYTES = 256 * 1024;

    private final Activity activity;
    private final PluginRuntime runtime;
    /**
     * Null until createView runs, and render does nothing before then.
     */
    private LinearLayout list;

    PluginLibraryPage(Activity activity) {
        this.activity = activity;
        this.runtime = PluginRuntime.get(activity);
    }

    LinearLayout createView() {
        list = SettingsUi.column(activity);
        render();
        return list;
    }

    /**
     * Clears and rebuilds every group, so it is called again after any change to plugin state or
     * to the imported set.
     */
    private void render() {
        if (list == null) return;
        list.removeAllViews();
        var builtIn = SettingsUi.card(activity, Color.WHITE);
        SettingsUi.addGroup(list, "内置插件", builtIn);
        runtime.ids().stream().filter(PluginRuntime::isBuiltin).forEach(id -> addPlugin(builtIn, id));

        var custom = SettingsUi.card(activity, Color.WHITE);
        SettingsUi.addGroup(list, "自定义插件", custom);
        addButton(custom, "导入插件 ZIP", true, () -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), PICK_ZIP));
        addButton(custom, "下载插件开发文档", false, () -> activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/markdown")
                .putExtra(Intent.EXTRA_TITLE, "小红猫插件开发文档.md"), SAVE_GUIDE));
        SettingsUi.append(custom, SettingsUi.text(activity, "仅启用信任的脚本。导入后默认停用。", 13, SettingsUi.MUTED, false), 10);
        // The callback may receive null; otherwise chat routes are resynced from the plugin_chat
        // remote preferences, and a runtime failure is only logged so the page still renders.
        ChatSettingsPage.observe(custom, service -> {
            if (service == null) return;
            try {
                runtime.syncChatRoutes(service.getRemotePreferences("plugin_chat"));
            } catch (RuntimeException ignored) {
                Log.w("RedCatPlugins", "插件库无法同步私信路由");
            }
        });

        var imported = SettingsUi.card(activity, Color.WHITE);
        SettingsUi.addGroup(list, "已导入", imported);
        // Imported plugins are every runtime id that is not built in.
        var ids = runtime.ids().stream().filter(id -> !PluginRuntime.isBuiltin(id)).toList();
        if (ids.isEmpty()) {
            var empty = SettingsUi.text(activity, "尚未导入插件", 14, SettingsUi.MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setMinHeight(SettingsUi.dp(activity, 54));
            imported.addView(empty);
            // The early return skips only the per-plugin loop, since this is the last group built.
            return;
        }
        ids.forEach(id -> addPlugin(imported, id));
    }

    private void addPlugin(LinearLayout group, String id) {
        addButton(group, PluginRuntime.title(id) + (runtime.enabled(id) ? "  ·  已启用" : "  ·  已停用"), false,
                () -> actions(id));
    }

    /**
     * Settings and command actions appear only for enabled plugins; the toggle button captures the
     * state read when the dialog was built.
     */
    private void actions(String id) {
        var column = SettingsUi.column(activity);
        var dialog = SettingsPanel.show(activity, PluginRuntime.title(id), column, null, false);
        boolean enabled = runtime.enabled(id);
        addButton(column, enabled ? "停用插件" : "启用插件", true, () -> {
            dialog.dismiss();
            // Disabling, and any built-in plugin, toggles at once; enabling an imported plugin
            // first needs a second trust confirmation dialog.
            if (enabled || PluginRuntime.isBuiltin(id)) {
                setEnabled(id, !enabled);
                return;
            }
            var warning = SettingsUi.text(activity,
                    "Java 脚本拥有小红猫进程的权限，也可注册匹配指令、处理发送前文字或自动回复当前单聊。仅在信任源码时启用。",
                    15, SettingsUi.INK, false);
            Button confirm = SettingsUi.button(activity, "信任并启用", true);
            Dialog confirmDialog = SettingsPanel.show(activity, "启用第三方插件", warning, confirm, false);
            confirm.setOnClickListener(v -> {
                confirmDialog.dismiss();
                setEnabled(id, true);
            });
        });
        if (enabled) {
            addButton(column, "设置", false, () -> {
                dialog.dismiss();
                runtime.settings(activity, id);
            });
            addButton(column, "运行命令", false, () -> {
                dialog.dismiss();
                command(id);
            });
        }
        addButton(column, "使用说明", false, () -> {
            dialog.dismiss();
            PluginMarkdown.show(activity, runtime.readme(id));
        });
    }

    private void setEnabled(String id, boolean enabled) {
        // Rerenders whether or not the switch failed, so the label shows the runtime's current
        // state; a non-null error is also shown.
        runtime.setEnabled(activity, id, enabled, error -> {
            if (error != null) notice("插件未切换", error);
            render();
        });
    }

    private void command(String id) {
        var input = SettingsUi.field(activity);
        // The built-in AI and weather plugins get example commands as hints.
        input.setHint(id.equals("builtin-ai") ? ";你好" : id.equals("builtin-weather") ? "北京天气" : "输入插件命令");
        Button run = SettingsUi.button(activity, "运行", true);
        var dialog = SettingsPanel.show(activity, "运行命令", input, run, false);
        run.setOnClickListener(v -> {
            String text = input.getText().toString().strip();
            // Input is stripped first, so whitespace-only text counts as empty; the accepted
            // length is 1 to 12000 characters.
            if (text.isEmpty() || text.length() > 12_000) {
                input.setError("请输入 1 到 12000 字");
                return;
            }
            dialog.dismiss();
            runtime.run(activity, id, text);
        });
    }

    private void addButton(LinearLayout parent, String text, boolean primary, Runnable action) {
        Button button = SettingsUi.button(activity, text, primary);
        button.setOnClickListener(v -> action.run());
        SettingsUi.append(parent, button, 8);
    }

    void onActivityResult(int request, int result, Intent data) {
        // Ignores other request codes, cancelled pickers and results without a uri.
        if ((request != PICK_ZIP && request != SAVE_GUIDE)
                || result != Activity.RESULT_OK
                || data == null
                || data.getData() == null) return;
        var uri = data.getData();
        // File I/O runs off the UI thread; the import branch posts its dialogs back with
        // runOnUiThread.
        new Thread(() -> {
            if (request == SAVE_GUIDE) {
                // Mode "wt" truncates an existing document, so a shorter guide leaves no stale
                // bytes behind.
                try (var input = activity.getAssets().open("plugins/开发文档.md");
                     var output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException("无法打开保存位置");
                    input.transferTo(output);
                } catch (IOException | RuntimeException error) {
                    RedCatToast.show(activity, "保存失败，请选择可写入的位置");
                    return;
                }
                RedCatToast.show(activity, "插件开发文档已保存");
                return;
            }
            try (var stream = activity.getContentResolver().openInputStream(uri)) {
                if (stream == null) throw new IOException("无法打开文件");
                var zip = readZip(stream);
                // Takes the first main.java in archive order, at the root or inside one folder,
                // since readZip keeps only such names.
                var main = zip.entrySet().stream()
                        .filter(entry -> entry.getKey().endsWith("/main.java")
                                || entry.getKey().equals("main.java"))
                        .findFirst()
                        .orElseThrow(() -> new IOException("缺少 main.java"));
                // The prefix is the folder part of the main.java path: "demo/main.java" gives
                // "demo/", so the readme must be "demo/readme.md" and the slug becomes "demo"; a
                // root main.java gives an empty prefix and empty slug.
                String prefix = main.getKey().substring(0, main.getKey().length() - "main.java".length());
                String docs = zip.get(prefix + "readme.md");
                // Exactly two kept entries are allowed, so a second plugin folder, a readme in
                // another folder or a blank main.java rejects the archive.
                if (zip.size() != 2 || docs == null || main.getValue().trim().isEmpty()) {
                    throw new IOException("ZIP 需在同一层包含 main.java 和 readme.md");
                }
                String slug = prefix.isEmpty() ? "" : prefix.substring(0, prefix.length() - 1);
                activity.runOnUiThread(() -> confirmImport(slug, main.getValue(), docs));
            } catch (IOException | RuntimeException error) {
                // Only IOException messages are shown; other runtime failures get a generic text.
                activity.runOnUiThread(() -> notice("导入失败",
                        error instanceof IOException ? error.getMessage() : "无法读取 ZIP"));
            }
        }, "redcat-plugin-file").start();
    }

    /**
     * Returns kept entry names mapped to their text, in archive order. At most 48 entries and 256
     * KB decompressed in total are allowed, counting every entry, even skipped ones.
     */
    private static Map<String, String> readZip(InputStream input) throws IOException {
        var values = new LinkedHashMap<String, String>();
        try (var zip = new ZipInputStream(input, StandardCharsets.UTF_8)) {
            var buffer = new byte[8192];
            int total = 0;
            int entries = 0;
            for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (++entries > 48) throw new IOException("ZIP 条目过多");
                var name = entry.getName();
                // Keeps only main.java or readme.md at the root or under one folder of 1 to 64
                // letters, digits, underscores, dots or hyphens; other entries are still read
                // through so their bytes count toward the limit.
                boolean plugin = name.matches("(?:[\\p{L}\\p{N}_.-]{1,64}/)?(?:main\\.java|readme\\.md)");
                var raw = new java.io.ByteArrayOutputStream();
                for (int count; (count = zip.read(buffer)) != -1; ) {
                    total += count;
                    if (total > MAX_BYTES) throw new IOException("ZIP 解压内容超过 256 KB");
                    if (plugin && !entry.isDirectory()) raw.write(buffer, 0, count);
                }
                if (plugin && !entry.isDirectory()) {
                    // A fresh decoder reports malformed UTF-8 as CharacterCodingException, an
                    // IOException, so bad text rejects the import instead of becoming replacement
                    // characters.
                    var text = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(raw.toByteArray()));
                    // A non-null result from putIfAbsent means the same name appeared twice.
                    if (values.putIfAbsent(name, text.toString()) != null) throw new IOException("ZIP 内有重复文件");
                }
            }
        }
        return values;
    }

    private void confirmImport(String slug, String source, String docs) {
        // This runs after a background read, so the activity may have closed in the meantime.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        var input = SettingsUi.field(activity);
        input.setHint("插件名称");
        input.setText(slug);
        input.setSingleLine(true);
        Button importButton = SettingsUi.button(activity, "导入", true);
        var dialog = SettingsPanel.show(activity, "导入插件", input, importButton, false);
        importButton.setOnClickListener(v -> {
            String id = input.getText().toString().trim();
            // Names must start with a letter or digit and be 1 to 64 characters long.
            if (!id.matches("[\\p{L}\\p{N}][\\p{L}\\p{N}_.-]{0,63}")) {
                input.setError("请输入有效的插件名称");
                return;
            }
            var preferences = activity.getSharedPreferences("redcat_plugins", Activity.MODE_PRIVATE);
            // Duplicates are checked against built-in ids and the stored main.java key for this
            // name.
            if (PluginRuntime.isBuiltin(id) || preferences.contains(id + "/main.java")) {
                input.setError("已有同名插件");
                return;
            }
            // At most 20 imported plugins are allowed, checked before anything is written.
            long imported = runtime.ids().stream().filter(plugin -> !PluginRuntime.isBuiltin(plugin)).count();
            if (imported >= 20) {
                input.setError("插件库已达到 20 个插件的上限");
                return;
            }
            // Stored as two keys prefixed by the plugin name; apply writes asynchronously before
            // render rebuilds the page.
            preferences.edit().putString(id + "/main.java", source).putString(id + "/readme.md", docs).apply();
            dialog.dismiss();
            render();
        });
    }

    private void notice(String title, String text) {
        // Shows nothing when PluginRuntime.usable rejects the activity.
        if (!PluginRuntime.usable(activity)) return;
        var message = SettingsUi.text(activity, text, 15, SettingsUi.INK, false);
        message.setTextIsSelectable(true);
        SettingsPanel.show(activity, title, message, null, false);
    }
}
