/*
 * Shows a scan-progress dialog over whichever activity of the app is currently resumed, and
 * follows the lifecycle callbacks so the window moves with the foreground screen. Callers drive it
 * through begin, progress and complete. Each of these stores state in fields and calls render,
 * which only touches views while a window exists. show builds the views and closeWindow drops
 * them, so the state outlives activity switches and the window is rebuilt from it each time.
 * dismiss ends everything, including the lifecycle registration.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

final class HostScanDialog implements Application.ActivityLifecycleCallbacks {
    private final Application app;
    private Activity activity;
    private Dialog dialog;
    private ProgressBar bar;
    private TextView summary;
    private TextView unavailable;
    private LinearLayout actions;
    private boolean active;
    private boolean complete;
    private boolean failed;
    private int done;
    private int total;
    /**
     * Holds an immutable copy of the unsupported entries and starts empty, so render never reads
     * null.
     */
    private List<String> missing = List.of();

    /**
     * Registers at once, so the first activity resumed after construction becomes the window's
     * host.
     */
    HostScanDialog(Application app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    Activity currentActivity() {
        return activity;
    }

    /**
     * The window appears now if a usable activity is resumed, otherwise on the next
     * onActivityResumed.
     */
    void begin() {
        active = true;
        show();
    }

    /**
     * Only updates the counters while no window is open; show calls render later, so the last
     * values still appear.
     */
    void progress(int current, int targetCount) {
        done = current;
        total = targetCount;
        render();
    }

    /**
     * begin sets active again even after dismiss. The explicit render covers a window that already
     * existed, because show returns early when dialog is non-null.
     */
    void complete(boolean error, List<String> unsupported) {
        failed = error;
        missing = List.copyOf(unsupported);
        complete = true;
        begin();
        render();
    }

    /**
     * Dropped before complete has run or after dismiss, so only a finished, still-wanted dialog
     * shows the new list.
     */
    void updateStatus(List<String> unsupported) {
        if (active && complete) {
            missing = List.copyOf(unsupported);
            render();
        }
    }

    private void show() {
        // A finishing or destroyed activity cannot host a window, and a non-null dialog means one
        // is already shown.
        if (!active || dialog != null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        var content = SettingsUi.card(activity, Color.WHITE);
        summary = SettingsUi.text(activity, "", 16, SettingsUi.INK, false);
        content.addView(summary);

        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        var highlight = ColorStateList.valueOf(SettingsUi.ACCENT);
        bar.setProgressTintList(highlight);
        bar.setIndeterminateTintList(highlight);
        SettingsUi.append(content, bar, 12);
        unavailable = SettingsUi.text(activity, "", 14, SettingsUi.MUTED, false);
        SettingsUi.append(content, unavailable, 12);

        actions = new LinearLayout(activity);
        var close = SettingsUi.button(activity, "关闭", false);
        var restart = SettingsUi.button(activity, "重启", true);
        actions.addView(close, actionParams(close, 0));
        actions.addView(restart, actionParams(restart, 8));
        close.setOnClickListener(view -> dismiss());
        restart.setOnClickListener(view -> restart());
        // summary is already set here, so render fills the texts and visibility before the panel
        // is shown.
        render();

        dialog = SettingsPanel.show(activity, "小红猫兼容性扫描", content, actions, false, false);
    }

    /**
     * Zero width with weight 1 makes the two buttons split the row evenly, and startDp 8 spaces the
     * second from the first.
     */
    private static LinearLayout.LayoutParams actionParams(Button button, int startDp) {
        var params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.topMargin = SettingsUi.dp(button.getContext(), 12);
        params.setMarginStart(SettingsUi.dp(button.getContext(), startDp));
        return params;
    }

    private void render() {
        // summary marks whether views exist, because closeWindow clears all of them together.
        if (summary == null) {
            return;
        }
        bar.setVisibility(complete ? View.GONE : View.VISIBLE);
        actions.setVisibility(complete ? View.VISIBLE : View.GONE);
        unavailable.setVisibility(complete ? View.VISIBLE : View.GONE);
        if (complete) {
            summary.setText(failed ? "扫描失败，重启小红书可重试" : "兼容性检查完成");
            unavailable.setText(missing.isEmpty()
                    ? "所有功能入口已挂载"
                    : "当前不可用（" + missing.size() + " 项）\n\n" + String.join("、", missing));
            return;
        }
        // total 0 means the DEX count is not known yet, so the bar spins indeterminately. For
        // example, progress(3, 10) shows "DEX 3/10" with the bar at 3 of max 10.
        summary.setText(total > 0
                ? "正在扫描 · DEX " + done + "/" + total
                : "正在扫描 · 正在定位侧栏和检查签名规则");
        bar.setIndeterminate(total == 0);
        if (total > 0) {
            bar.setMax(total);
            bar.setProgress(done);
        }
    }

    private void restart() {
        if (activity == null) {
            return;
        }
        // Kills this process once the restart activity reports back.
        var receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                dismiss();
                Process.killProcess(Process.myPid());
            }
        };
        // A RuntimeException from building or starting the intent, such as
        // ActivityNotFoundException, only shows the toast and leaves the dialog open.
        try {
            var restart = new Intent()
                    .setClassName(HostScanDialog.class.getPackageName(), HostRestartActivity.class.getName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("redcat_restart_host", HostCompatibility.remoteReceiver(receiver));
            activity.startActivity(restart);
        } catch (RuntimeException ignored) {
            RedCatToast.show(app, "无法自动重启，请重新打开小红书");
        }
    }

    /**
     * Clearing active first stops any later show from rebuilding the window. Unregistering stops
     * lifecycle callbacks from assigning a new activity.
     */
    void dismiss() {
        active = false;
        closeWindow();
        activity = null;
        app.unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Leaves active, complete and the counters untouched, so a later show rebuilds the same state.
     */
    private void closeWindow() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        bar = null;
        summary = null;
        unavailable = null;
        actions = null;
    }

    @Override
    public void onActivityCreated(Activity value, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity value) {
    }

    @Override
    public void onActivityResumed(Activity value) {
        // The same activity resuming keeps its window. A different one takes over after the old
        // window is closed, so only one dialog exists.
        if (activity == value) {
            return;
        }
        closeWindow();
        activity = value;
        show();
    }

    @Override
    public void onActivityPaused(Activity value) {
        // Pauses of other activities are ignored. Losing the current one leaves no host until the
        // next resume.
        if (activity != value) {
            return;
        }
        closeWindow();
        activity = null;
    }

    @Override
    public void onActivityStopped(Activity value) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity value, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity value) {
    }
}
