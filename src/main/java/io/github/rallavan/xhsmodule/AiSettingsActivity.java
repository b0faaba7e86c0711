/*
 * Settings screen entry that starts the shared settings UI on its AI page.
 */
package io.github.rallavan.xhsmodule;

public final class AiSettingsActivity extends RedCatSettings {
    @Override
    protected Page initialPage() {
        return Page.AI;
    }
}
