/*
 * Serves as the module's own screen. It shows its name and checks whether the package named in the
 * code has a launch intent for the current user. The status text depends on that lookup, and a
 * button that starts the package is added only when an intent was found.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SetupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        // On API 30 and later, the system-bar and cutout insets are added to the fixed 24dp
        // padding; earlier versions keep only the 24dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                var safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left + padding, safe.top + padding,
                        safe.right + padding, padding + safe.bottom);
                return insets;
            });
        }

        TextView status = new TextView(this);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(24);
        root.addView(title);

        // Null when the package is not installed for this user or has no launcher entry.
        Intent launch = getPackageManager().getLaunchIntentForPackage("com.xingin.xhs");
        status.setText(launch == null
                ? "当前用户下找不到可启动的小红书。"
                : "已找到小红书。请在 LSPosed 中启用模块并勾选小红书，重启小红书后查看 XhsModule 日志。");
        root.addView(status);

        if (launch != null) {
            Button open = new Button(this);
            open.setText("打开小红书");
            open.setOnClickListener(view -> {
                try {
                    startActivity(launch);
                } catch (ActivityNotFoundException ignored) {
                    status.setText("小红书启动入口已不可用。");
                    view.setEnabled(false);
                }
            });
            root.addView(open);
        }
        setContentView(root);
    }
}
