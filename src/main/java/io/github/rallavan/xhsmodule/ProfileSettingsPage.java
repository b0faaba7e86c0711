/*
 * Builds the profile settings page with three toggles and a status line, then binds them to remote
 * preferences whenever a service is available. Each time the observer fires, the toggles are
 * detached and disabled and the status line is shown. A missing or failing service therefore
 * leaves them inert with a message, and only a successful bind hides the status. The background
 * toggle uses ProfileBackgroundMenu's group and key, so it gates both request capture and the
 * download.
 */
package io.github.rallavan.xhsmodule;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class ProfileSettingsPage {
    static LinearLayout create(RedCatSettings page) {
        LinearLayout root = SettingsUi.column(page);

        LinearLayout mediaGroup = SettingsUi.card(page, 0xffffffff);
        // Only the background toggle's key comes from ProfileBackgroundMenu; the two ID toggles
        // use literal keys stored in the same group.
        Switch background = ChatSettingsPage.toggle(page, "下载背景图", ProfileBackgroundMenu.ENABLED);
        Switch displayUserId = ChatSettingsPage.toggle(page, "主页显示用户 ID", "show_user_id");
        Switch openById = ChatSettingsPage.toggle(page, "消息页按 ID 打开主页", "open_profile_by_id");
        TextView status = SettingsUi.text(page, "", 12, SettingsUi.MUTED, false);
        mediaGroup.addView(background);
        mediaGroup.addView(SettingsUi.text(page,
            "在主页右上角的菜单中下载，图片保存到相册「小红猫」。",
            12, SettingsUi.MUTED, false));
        SettingsUi.addGroup(root, "主页图片", mediaGroup);

        LinearLayout userIdGroup = SettingsUi.card(page, 0xffffffff);
        userIdGroup.addView(displayUserId);
        SettingsUi.divider(userIdGroup);
        userIdGroup.addView(openById);
        SettingsUi.addGroup(root, "用户 ID", userIdGroup);
        SettingsUi.append(root, status, 10);

        ChatSettingsPage.observe(root, service -> {
            // Listeners are cleared and toggles disabled first, so a previous binding does not
            // stay active when the service changes or disappears.
            background.setOnCheckedChangeListener(null);
            displayUserId.setOnCheckedChangeListener(null);
            openById.setOnCheckedChangeListener(null);
            background.setEnabled(false);
            displayUserId.setEnabled(false);
            openById.setEnabled(false);
            status.setVisibility(View.VISIBLE);
            try {
                if (service == null) {
                    status.setText("等待 LSPosed 连接，连接后可修改开关。");
                    return;
                }
                // All three toggles read and write the profile group.
                SharedPreferences prefs = service.getRemotePreferences(ProfileBackgroundMenu.GROUP);
                ChatSettingsPage.bind(prefs, background, ProfileBackgroundMenu.ENABLED, status);
                ChatSettingsPage.bind(prefs, displayUserId, "show_user_id", status);
                ChatSettingsPage.bind(prefs, openById, "open_profile_by_id", status);
                status.setVisibility(View.GONE);
            } catch (RuntimeException exception) {
                // A runtime failure while opening or binding leaves the status line visible with
                // this message.
                status.setText("当前 LSPosed 服务无法访问主页设置。");
            }
        });
        return root;
    }

    private ProfileSettingsPage() {}
}
