/*
 * Shows a short custom toast with this module's logo beside a message, callable from any thread.
 * show drops a null context or a null or blank message, then runs display on the main looper,
 * directly if already there or else by posting. display loads the logo once and caches its
 * ConstantState for later toasts. It builds the rounded row, cancels the toast it showed last so
 * only one is on screen, and silently skips the toast if any step throws.
 */
package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class RedCatToast {
    /**
     * Bound to the main looper, so every view and toast is built and shown only on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Volatile because setModuleInfo may run on any thread while display reads it on the main
     * thread.
     */
    private static volatile ApplicationInfo moduleInfo;
    /**
     * Read and written only inside display, which always runs on the main thread.
     */
    private static Drawable.ConstantState logo;
    /**
     * Last toast shown; cancelled when the next one is shown.
     */
    private static Toast visible;

    private RedCatToast() {}

    static void setModuleInfo(ApplicationInfo info) {
        moduleInfo = info;
    }

    static void show(Context context, String message) {
        if (context == null || message == null || message.isBlank()) return;
        // The application context is used when there is one; otherwise the given context is kept
        // as is.
        Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == MAIN.getLooper()) {
            display(appContext != null ? appContext : context, message);
        } else {
            MAIN.post(() -> display(appContext != null ? appContext : context, message));
        }
    }

    private static void display(Context context, String message) {
        // A missing module package, runtime errors and linkage errors are all caught below, so a
        // failed toast never disturbs the caller.
        try {
            if (logo == null) {
                ApplicationInfo info = moduleInfo;
                // The logo id belongs to this module, so once module info is set the resources
                // come from the module's package rather than from the context's own.
                Resources resources = info != null
                        ? context.getPackageManager().getResourcesForApplication(info)
                        : context.getResources();
                Drawable drawable = resources.getDrawable(R.drawable.redcat_logo, null);
                logo = drawable.getConstantState();
                // Without a constant state nothing is shown and logo stays null, so the load is
                // tried again on the next call.
                if (logo == null) return;
            }

            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(dp(context, 12), dp(context, 8), dp(context, 16), dp(context, 8));
            GradientDrawable surface = new GradientDrawable();
            surface.setColor(0xf2313134);
            surface.setCornerRadius(dp(context, 22));
            row.setBackground(surface);

            ImageView icon = new ImageView(context);
            // newDrawable gives each toast its own drawable built from the shared cached state.
            icon.setImageDrawable(logo.newDrawable());
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    dp(context, 24), dp(context, 24));
            imageParams.setMarginEnd(dp(context, 8));
            row.addView(icon, imageParams);

            TextView text = new TextView(context);
            text.setTextColor(0xffffffff);
            text.setTextSize(14);
            // Text width is the smaller of 280dp and two thirds of the screen. On a 1080px-wide
            // screen at density 3, 280dp is 840px and two thirds is 720px, so 720px is used.
            text.setMaxWidth(Math.min(dp(context, 280),
                    context.getResources().getDisplayMetrics().widthPixels * 2 / 3));
            text.setText(message);
            row.addView(text,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            Toast previous = visible;
            if (previous != null) previous.cancel();
            Toast toast = new Toast(context);
            toast.setView(row);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
            visible = toast;
        } catch (PackageManager.NameNotFoundException | RuntimeException | LinkageError ignored) {
        }
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel; 12dp at density 2.75 is 33px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
