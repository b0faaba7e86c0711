/*
 * Both parts share KEY in the "feed_settings" remote preferences. install runs inside the hooked
 * app and wraps its index activity's onCreate, adding the saved tab to the intent before the
 * original onCreate runs. It acts only on the first onCreate and only for a plain launcher cold
 * start. addSettings builds the radio choice that writes the same key, enabled only once the
 * preference service is there and the feature is not marked incompatible.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Lets the user pick the bottom tab shown on a cold start from the launcher icon, by setting the
 * app's own tab extra before IndexActivityV2.onCreate runs.
 */
final class StartupPage {
    /**
     * Used both as the preference key and as the id passed to compat().mark,
     * CompatibilityLabel.mark and incompatible.
     */
    static final String KEY = "startup_page";
    private static final String INDEX = "com.xingin.xhs.index.v2.IndexActivityV2";
    private static final String NATIVE_TAB = "bottom_tab_index";
    /**
     * A label's position is the tab index saved in preferences and written to the extra. Index 0
     * is the default and never touches the intent.
     */
    private static final List<String> PAGES = List.of("首页", "市集", "消息", "我");

    private StartupPage() {}

    static void install(XhsModule module, ClassLoader loader) {
        try {
            // Passing false for initialize loads the class without running its static
            // initialisers.
            Method onCreate = Class.forName(INDEX, false, loader)
                    .getDeclaredMethod("onCreate", Bundle.class);
            SharedPreferences prefs = module.getRemotePreferences("feed_settings");
            // A one-element array lets the lambda change the flag. Only the first onCreate after
            // hooking is examined; later ones keep the app's own tab.
            boolean[] first = {true};
            module.hook(onCreate).intercept(chain -> {
                if (first[0]) {
                    first[0] = false;
                    // Reading the preference may throw; the normal startup must still go on.
                    try {
                        Activity activity = (Activity) chain.getThisObject();
                        Intent intent = activity.getIntent();
                        // A null saved state means a fresh creation rather than a restore, and
                        // isTaskRoot skips instances opened on top of another activity.
                        if (chain.getArg(0) == null && activity.isTaskRoot()
                                && isDesktopLaunch(intent)) {
                            int selection = prefs.getInt(KEY, 0);
                            // 0 and out-of-range values leave the intent untouched; a stored 5 or
                            // -1 changes nothing.
                            if (selection > 0 && selection < PAGES.size()) {
                                intent.putExtra(NATIVE_TAB, selection);
                                module.log(Log.INFO, "RedCatStartup",
                                        "应用桌面冷启动页：" + PAGES.get(selection));
                            }
                        }
                    } catch (RuntimeException error) {
                        module.log(Log.WARN, "RedCatStartup", "读取启动页失败，沿用原生启动", error);
                    }
                }
                // proceed always runs, even when reading the preference failed.
                return chain.proceed();
            });
            // Reached only when looking up the method and installing the hook did not throw.
            module.compat().mark(KEY);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            module.log(Log.WARN, "RedCatStartup", "启动页入口未挂载", error);
        }
    }

    // Only a plain launcher start without a tab, deep-link or hot-launch marker is overridden.
    private static boolean isDesktopLaunch(Intent intent) {
        // An intent that already carries a tab, data or one of these markers keeps its own
        // behaviour.
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.getData() == null && !intent.hasExtra(NATIVE_TAB)
                && !intent.hasExtra("navi_note_dp")
                && !intent.hasExtra("extra_after_home_deeplink")
                && !intent.getBooleanExtra("is_hot_launch", false);
    }

    static void addSettings(RedCatSettings page, LinearLayout groups) {
        LinearLayout group = SettingsUi.card(page, SettingsUi.CARD);
        TextView title = SettingsUi.text(page, "启动页面", 15, SettingsUi.INK, false);
        CompatibilityLabel.mark(title, KEY);
        group.addView(title);

        RadioGroup choices = new RadioGroup(page);
        choices.setOrientation(RadioGroup.VERTICAL);
        // The first matching state wins, so a disabled button is drawn in LINE even when checked,
        // an enabled checked one in ACCENT, and all others in MUTED.
        ColorStateList tint = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[0],
        }, new int[]{SettingsUi.LINE, SettingsUi.ACCENT, SettingsUi.MUTED});
        List<RadioButton> buttons = PAGES.stream().map(name -> {
            RadioButton button = new RadioButton(page);
            button.setId(View.generateViewId());
            button.setText(name);
            button.setTextColor(SettingsUi.INK);
            button.setTextSize(15);
            button.setButtonTintList(tint);
            button.setMinHeight(SettingsUi.dp(page, 48));
            // Every choice starts disabled until the observer gets a service.
            button.setEnabled(false);
            choices.addView(button, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return button;
        }).toList();
        group.addView(choices);
        SettingsUi.append(group, SettingsUi.text(page, "下次从桌面冷启动时生效", 12,
                SettingsUi.MUTED, false), 4);
        SettingsUi.addGroup(groups, "启动", group);

        // Each callback disables all buttons first, so a null service leaves the choice read-only.
        ChatSettingsPage.observe(group, service -> {
            buttons.forEach(button -> button.setEnabled(false));
            if (service == null) {
                return;
            }
            // Show the saved value before the buttons get their click listeners.
            try {
                SharedPreferences prefs = service.getRemotePreferences("feed_settings");
                int saved = prefs.getInt(KEY, 0);
                // A stored value outside the list shows the first entry; a stored 7 is displayed
                // as index 0.
                if (saved < 0 || saved >= buttons.size()) {
                    saved = 0;
                }
                // Holds the last saved index so the click listeners can update it and roll back to
                // it.
                int[] selected = {saved};
                choices.check(buttons.get(saved).getId());
                // When incompatible, the saved page is still shown but the buttons stay disabled.
                if (page.incompatible(KEY)) {
                    return;
                }
                buttons.forEach(button -> button.setEnabled(true));
                for (int i = 0; i < buttons.size(); i++) {
                    int index = i;
                    buttons.get(i).setOnClickListener(view -> {
                        // Tapping the page that is already saved writes nothing.
                        if (index != selected[0]) {
                            boolean committed = false;
                            try {
                                // Compatibility is checked again at tap time. commit writes
                                // synchronously and reports success, so the selection is kept only
                                // after a confirmed write.
                                committed = !page.incompatible(KEY)
                                        && prefs.edit().putInt(KEY, index).commit();
                            } catch (RuntimeException ignored) {
                                // A failed write leaves the saved value unchanged.
                            }
                            if (committed) {
                                selected[0] = index;
                            } else {
                                // Put the radio selection back to the saved page.
                                choices.check(buttons.get(selected[0]).getId());
                                Toast.makeText(page, "启动页面保存失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } catch (RuntimeException ignored) {
                // Preferences unavailable; the page is left as it is.
            }
        });
    }
}
