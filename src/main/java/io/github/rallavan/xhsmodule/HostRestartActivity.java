/*
 * Restarts the host app after notifying a waiting caller. It reads a ResultReceiver from the
 * launch intent and sends it result code 0. After a short delay on the main thread it starts the
 * host's launch intent in a fresh task and then finishes.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * 通知等待方后，延时以新任务重新启动小红书。
 */
public final class HostRestartActivity extends Activity {
    /**
     * Extra key that carries the ResultReceiver to notify.
     */
    static final String RESTART = "redcat_restart_host";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ResultReceiver receiver;
        try {
            // From API 33 the typed getter is used, and older versions use the untyped one.
            receiver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? getIntent()
                    .getParcelableExtra(RESTART, ResultReceiver.class)
                    : getIntent().<ResultReceiver>getParcelableExtra(RESTART);
        } catch (RuntimeException error) {
            // extra 无法读取时直接结束。
            finish();
            return;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.xingin.xhs");
        if (receiver == null || intent == null) {
            finish();
            return;
        }
        // The receiver is told before the delay starts.
        receiver.send(0, null);
        // 稍后在主线程以新任务启动宿主，随后结束自身。
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                // Clearing the task makes the host start from its launcher entry instead of
                // resuming an old task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException error) {
                RedCatToast.show(this, "无法自动重启，请重新打开小红书");
            } finally {
                finish();
            }
        }, 750);
    }
}
