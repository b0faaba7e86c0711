/*
 * Builds a bottom-sheet settings dialog. It has a title row with an optional close button, a
 * scrolling body capped in height and an optional row of actions, all pinned to the bottom of a
 * transparent, full-screen, dimmed window. When dismissible, the close button, a tap outside the
 * panel and back all close it; otherwise none of them do. The secure flag adds FLAG_SECURE to the
 * window. On API 30 and later the window draws behind the system bars, and the full-screen anchor
 * pads itself by the bars and the keyboard so the panel stays above both.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class SettingsPanel {
    private SettingsPanel() {}

    /**
     * Same as the full overload with dismissible set to true.
     */
    static Dialog show(Activity activity, String title, View body,
            View actions, boolean secure) {
        return show(activity, title, body, actions, secure, true);
    }

    static Dialog show(Activity activity, String title, View body,
            View actions, boolean secure, boolean dismissible) {
        Dialog dialog = new Dialog(activity);
        dialog.setCancelable(dismissible);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = SettingsUi.column(activity);
        // 16dp on the sides and bottom, half of that (8dp) on top.
        int side = SettingsUi.dp(activity, 16); root.setPadding(side, side / 2, side, side);

        GradientDrawable rounded = SettingsUi.shape(activity, SettingsUi.SURFACE, 24, 0);
        float radius = SettingsUi.dp(activity, 24);
        // The radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded and the bottom edge meets the screen edge.
        rounded.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        root.setBackground(rounded);
        root.setFocusableInTouchMode(true);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(SettingsUi.text(activity, title, 18, SettingsUi.INK, true),
                new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (dismissible) {
            Button close = SettingsUi.button(activity, "×", false);
            close.setTextSize(22);
            close.setContentDescription("关闭弹层");
            close.setBackground(SettingsUi.ripple(activity, Color.WHITE, 24, 0));
            header.addView(close, new LinearLayout.LayoutParams(
                    SettingsUi.dp(activity, 44), SettingsUi.dp(activity, 44)));
            close.setOnClickListener(v -> dialog.dismiss());
        }
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Caps the scrolling body at 55% of the screen height.
        ScrollView scroller = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // On a 2400px-tall screen the cap is 1320px. If the parent offers only 1000px,
                // then 1000px is used. AT_MOST still lets a short body wrap smaller than the cap.
                int limit = (int) (getResources().getDisplayMetrics().heightPixels * 0.55f);
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                    limit = Math.min(limit, MeasureSpec.getSize(heightSpec));
                }
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(limit,
                        MeasureSpec.AT_MOST));
            }
        };
        scroller.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (actions != null) {
            root.addView(actions, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        FrameLayout anchor = new FrameLayout(activity);
        // The anchor fills the window, so a tap on the dimmed area around the panel closes the
        // dialog.
        if (dismissible) anchor.setOnClickListener(v -> dialog.dismiss());
        // A clickable root takes taps inside the panel, so they never reach the anchor's dismiss
        // listener.
        root.setClickable(true);
        anchor.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        dialog.setContentView(anchor);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the dim and the panel visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            if (secure) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            window.setDimAmount(0.3f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
                anchor.setOnApplyWindowInsetsListener((view, insets) -> {
                    var bars = insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    var ime = insets.getInsets(WindowInsets.Type.ime());
                    anchor.setPadding(bars.left, bars.top, bars.right,
                            Math.max(bars.bottom, ime.bottom));
                    return insets;
                });
            }
            // FILL gravity together with the MATCH_PARENT size set after show makes the anchor
            // cover the whole screen.
            window.setGravity(Gravity.FILL);
            // The keyboard starts hidden, and ADJUST_RESIZE lets the window shrink when it opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Asks for a fresh insets pass so the anchor's padding matches the window now that it is
        // shown.
        anchor.requestApplyInsets();
        return dialog;
    }
}
