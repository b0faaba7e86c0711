/*
 * Shows a compatibility warning inside settings labels. It unwraps the context to find the
 * RedCatSettings screen, then either marks the label or hands binding to that screen; outside the
 * screen the label is used as is.
 */
package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/** 将兼容性状态作为设置文本内的标记展示，而不是另起一行。 */
final class CompatibilityLabel {
    static CharSequence text(Context context, CharSequence label, String key) {
        // Unwraps the ContextWrapper chain and stops at a non-wrapper or a wrapper whose base is
        // itself, which would otherwise loop forever.
        for (; context instanceof ContextWrapper wrapper; context = wrapper.getBaseContext()) {
            if (context instanceof RedCatSettings settings) {
                if (!settings.incompatible(key)) return label;
                // Appends two spaces and "!", and colors only the final "!".
                SpannableString marked = new SpannableString(label + "  !");
                marked.setSpan(new ForegroundColorSpan(0xFFAD7200), marked.length() - 1,
                        marked.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                return marked;
            }
            if (wrapper.getBaseContext() == context) break;
        }
        return label;
    }

    static void mark(TextView view, String key) {
        bind(view, view.getText(), key);
    }

    /**
     * Lets the settings screen set the label for this key; with no such screen it sets the plain
     * label.
     */
    static void bind(TextView view, CharSequence label, String key) {
        for (Context context = view.getContext(); context instanceof ContextWrapper wrapper;
                context = wrapper.getBaseContext()) {
            if (context instanceof RedCatSettings settings) {
                settings.bindCompatibilityLabel(view, label, key);
                return;
            }
            if (wrapper.getBaseContext() == context) break;
        }
        view.setText(label);
    }

    private CompatibilityLabel() {}
}
