/*
 * Holds colour constants and factory methods that build the settings screens in code, with
 * lengths given in dp and converted by dp (text sizes are in sp). shape is the base background;
 * ripple wraps it for touch feedback, and button, card and field are built on those. column,
 * section, append, addGroup and divider stack these views into pages.
 */
package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Small view-building helpers shared by the settings panels.
 */
final class SettingsUi {

    /**
     * Colours are ARGB ints with full alpha in the top byte.
     */
    static final int ACCENT = 0xffff2442;
    static final int INK = 0xff333333;
    static final int MUTED = 0xff737373;
    static final int ACTION = 0xffff2442;
    static final int LINE = 0xffededed;
    static final int SURFACE = 0xfff7f7f7;
    static final int CARD = 0xffffffff;

    private SettingsUi() {}

    /**
     * Rounds to the nearest pixel; 16dp at density 2.625 is 42px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is in dp. A strokeColor of 0 means no border, so fully transparent black can
     * never be drawn as a stroke.
     */
    static GradientDrawable shape(Context context, int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        if (strokeColor != 0) {
            drawable.setStroke(dp(context, 1), strokeColor);
        }
        return drawable;
    }

    static RippleDrawable ripple(Context context, int color, int radius, int strokeColor) {
        // With a null mask the ripple is clipped to the rounded shape used as its content.
        return new RippleDrawable(ColorStateList.valueOf(0x14000000),
                shape(context, color, radius, strokeColor), null);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout card(Context context, int background) {
        LinearLayout card = column(context);
        card.setBackground(shape(context, background, 16, 0));
        int padding = dp(context, 12);
        card.setPadding(padding, padding, padding, padding);
        return card;
    }

    static TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    static TextView section(Context context, String value) {
        TextView label = text(context, value, 13, MUTED, true);
        label.setPadding(dp(context, 2), dp(context, 12), 0, dp(context, 6));
        return label;
    }

    /**
     * The top margin is added only when the parent already has children, so the first child sits
     * flush at the top.
     */
    static void append(LinearLayout parent, View child, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (parent.getChildCount() > 0) {
            params.topMargin = dp(parent.getContext(), topMarginDp);
        }
        parent.addView(child, params);
    }

    /** A labelled block inside a page: a section caption above its body. */
    static void addGroup(LinearLayout page, String title, LinearLayout body) {
        Context context = page.getContext();
        TextView caption = text(context, title, 13, MUTED, false);
        int side = dp(context, 16);
        caption.setPadding(side, 0, side, dp(context, 8));
        // append spaces the caption 20dp from the block before it; the body follows directly under
        // the caption with no margin.
        append(page, caption, 20);
        page.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    static void divider(LinearLayout parent) {
        View view = new View(parent.getContext());
        view.setBackgroundColor(LINE);
        // The height is 1 raw pixel, not 1dp, so the line stays a hairline at any density.
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    static Button button(Context context, String value, boolean primary) {
        Button button = new Button(context);
        // Removing the state list animator, elevation and translation keeps the button flat, with
        // no shadow.
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setTranslationZ(0f);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(primary ? Color.WHITE : INK);
        // The tint is cleared so the ripple background shows its own colours unchanged.
        button.setBackgroundTintList(null);
        button.setBackground(ripple(context, primary ? ACTION : SURFACE, 24, 0));
        // TextView and View keep separate minimum sizes, so both are set: 44dp tall and no minimum
        // width, which lets short labels such as the close button stay narrow.
        button.setMinHeight(dp(context, 44));
        button.setMinimumHeight(dp(context, 44));
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        button.setPadding(dp(context, 6), dp(context, 8), dp(context, 6), dp(context, 8));
        button.setGravity(Gravity.CENTER);
        return button;
    }

    static EditText field(Context context) {
        EditText input = new EditText(context);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setBackgroundTintList(null);
        input.setBackground(shape(context, 0xfff5f5f5, 12, 0));
        input.setTextSize(16);
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int padding = dp(context, 10);
        input.setPadding(padding, padding, padding, padding);
        return input;
    }
}
