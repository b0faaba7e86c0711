/*
 * Stand-in for the LSPosed framework's libxposed service, not the framework itself: the service the
 * framework binds to the module app. Its remote preferences are writable and are the same store
 * the host side reads (StandInFramework).
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import io.github.libxposed.api.StandInFramework;

public final class XposedService {
    public SharedPreferences getRemotePreferences(String group) {
        return StandInFramework.preferences(group);
    }
}
