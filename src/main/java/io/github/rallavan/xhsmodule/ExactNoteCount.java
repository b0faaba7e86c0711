/*
 * Swaps an abbreviated count in a TextView, such as one ending in a unit suffix, for the exact
 * value read from source. It keeps the host text so close can restore it. When the host changes
 * the text, a recheck is posted; its own writes are ignored through the writing flag.
 */
package io.github.rallavan.xhsmodule;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** 用精确计数替换标签中的缩写计数。 */
final class ExactNoteCount implements TextWatcher {
    /**
     * Digits, an optional decimal part with "." or ",", optional spaces, one unit suffix and an
     * optional "+". "3.5k+" matches; a plain "350" does not, so exact counts are left alone.
     */
    private static final Pattern ABBREVIATED = Pattern.compile("[0-9]+(?:[.,][0-9]+)?\\s*([万萬亿億kKwWmM])\\+?");
    private final TextView label;
    private final Count source;
    private final BooleanSupplier enabled;
    private final Runnable refresh = this::update;
    private CharSequence nativeText;
    private String exact;
    private boolean writing;
    private boolean closed;

    private ExactNoteCount(TextView label, Count source, BooleanSupplier enabled) {
        this.label = label;
        this.source = source;
        this.enabled = enabled;
        label.addTextChangedListener(this);
    }

    static ExactNoteCount attach(TextView label, Count source, BooleanSupplier enabled) {
        ExactNoteCount count = new ExactNoteCount(label, source, enabled);
        count.update();
        return count;
    }

    void update() {
        if (closed || !enabled.getAsBoolean()) return;
        // If the label still shows the exact value written here, the saved host text is tested
        // instead, so a repeated update keeps working.
        CharSequence current = exact != null && exact.contentEquals(label.getText())
                ? nativeText : label.getText();
        if (!ABBREVIATED.matcher(current.toString().strip()).matches()) return;
        try {
            long value = source.read();
            // A zero or negative read is treated as unknown and keeps the abbreviation.
            if (value <= 0) return;
            String text = Long.toString(value);
            if (text.contentEquals(label.getText())) return;
            nativeText = current;
            exact = text;
            // Makes afterTextChanged ignore this setText; finally clears the flag even if setText
            // throws.
            writing = true;
            label.setText(text);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        } finally {
            writing = false;
        }
    }

    /**
     * Restores the host text only if the label still shows the value written here.
     */
    void close() {
        closed = true;
        label.removeTextChangedListener(this);
        label.removeCallbacks(refresh);
        if (exact != null && exact.contentEquals(label.getText())) label.setText(nativeText);
    }

    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // Own writes and closed instances are ignored.
        if (writing || closed) return;
        // 原生改写了文本，稍后重新检查是否需要替换。
        exact = null;
        // Clears any pending recheck so only one stays queued, and runs it after the host finishes
        // its change.
        label.removeCallbacks(refresh);
        label.post(refresh);
    }

    interface Count {
        long read() throws ReflectiveOperationException;
    }
}
