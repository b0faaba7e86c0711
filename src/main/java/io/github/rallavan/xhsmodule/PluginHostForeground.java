/*
 * Follows the host app between foreground and background through the application's activity
 * lifecycle callbacks. While at least one host activity is started there is a Session, a new one
 * for every entry into the foreground; current() is null in the background. Callers compare
 * sessions by identity, so anything tied to one session ends when the app leaves the foreground.
 * confirmed runs once, on the first entry seen; background runs on the main thread each time the
 * last started activity stops.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

final class PluginHostForeground implements Application.ActivityLifecycleCallbacks {
    private final Runnable confirmed;
    private final Runnable background;
    /**
     * Holds only activities started after attach; the stop of one started before is ignored.
     */
    private final Set<Activity> started = new HashSet<>();
    private boolean seen;
    private Application app;
    private volatile Session session;

    PluginHostForeground(Runnable confirmed, Runnable background) {
        this.confirmed = confirmed;
        this.background = background;
    }

    void attach(Application app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    Session current() {
        return session;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A session kept over a configuration change goes on with the recreated activity.
        started.add(activity);
        if (started.size() > 1 || session != null) return;
        session = new Session(System.currentTimeMillis(), app);
        if (!seen) {
            seen = true;
            confirmed.run();
        }
    }

    /**
     * An activity stopped to be recreated for a configuration change does not end the session,
     * since its replacement starts right after.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (!started.remove(activity) || !started.isEmpty() || activity.isChangingConfigurations()) return;
        session = null;
        background.run();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * sinceWall is the wall-clock time the foreground was entered; application is the context
     * peer jobs bind the module's service with.
     */
    record Session(long sinceWall, Application application) {
    }
}
