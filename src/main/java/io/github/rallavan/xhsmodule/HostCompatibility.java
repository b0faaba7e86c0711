/*
 * SKELETON (lead): member signatures only, so that the callers compile while the real class is
 * written on branch issue-3. Every body here is to be replaced.
 */
package io.github.rallavan.xhsmodule;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.lang.reflect.Method;
import java.util.List;

final class HostCompatibility {
    static final HostDexScanner.MethodId SIDEBAR_UPDATE = new HostDexScanner.MethodId(
            "com.xingin.xhs.homepage.sidebar.HomeNavigationView", "?", "(Ljava/lang/String;Ljava/util/ArrayList;)V");

    HostCompatibility(XhsModule module, ClassLoader hostLoader, ApplicationInfo hostInfo) {
    }

    void start() throws NoSuchMethodException {
    }

    boolean host9572902() { return false; }

    boolean host95809Layout() { return false; }

    boolean baselineHost() { return false; }

    boolean baselineResources() { return false; }

    boolean allows(String feature) { return false; }

    void mark(String feature) { }

    void markUnavailable(String feature) { }

    boolean ready(String feature) { return false; }

    Method method(HostDexScanner.MethodId id) throws NoSuchMethodException { throw new NoSuchMethodException(); }

    Method method(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException { throw new NoSuchMethodException(); }

    Method method(String owner, String name, Class<?>... params) throws NoSuchMethodException { throw new NoSuchMethodException(); }

    Method chatTextBind() { return null; }

    Method chatSender() { return null; }

    String chatAssemblyNext() { return null; }

    List<String> detailButtons() { return List.of(); }

    HostDexScanner.Sidebar sidebar() { return null; }

    Class<?> shareDispatcher() { return null; }

    Bundle snapshot() { return new Bundle(); }

    ResultReceiver settingsChannel() { return null; }

    static ResultReceiver remoteReceiver(ResultReceiver receiver) { return receiver; }

    static boolean tracks(String key) { return false; }
}
