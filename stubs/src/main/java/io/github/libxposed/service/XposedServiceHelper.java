/*
 * Stand-in for the LSPosed framework's libxposed service helper, not the framework itself. The
 * framework binds its service once the module app runs with the module enabled; here bind() does
 * that and tells every listener, and a listener registered later is told at once. die() is the
 * framework's process going away.
 */
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    private static final List<OnServiceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static XposedService service;

    private XposedServiceHelper() {
    }

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    public static synchronized void registerListener(OnServiceListener listener) {
        LISTENERS.add(listener);
        if (service != null) listener.onServiceBind(service);
    }

    public static synchronized XposedService bind() {
        if (service == null) {
            service = new XposedService();
            LISTENERS.forEach(listener -> listener.onServiceBind(service));
        }
        return service;
    }

    public static synchronized void die() {
        XposedService dead = service;
        service = null;
        if (dead != null) LISTENERS.forEach(listener -> listener.onServiceDied(dead));
    }
}
