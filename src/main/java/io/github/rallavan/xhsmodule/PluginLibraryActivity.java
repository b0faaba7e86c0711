/*
 * Opens the shared settings navigation container directly on the plugin library page.
 */
package io.github.rallavan.xhsmodule;

/** Plugin management uses the same navigation container as the app settings. */
public final class PluginLibraryActivity extends RedCatSettings {
    @Override
    protected Page initialPage() {
        return Page.PLUGINS;
    }
}
