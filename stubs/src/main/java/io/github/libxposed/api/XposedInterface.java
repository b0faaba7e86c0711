/*
 * Stand-in for the LSPosed framework's libxposed API, not the framework itself: only the members
 * this module calls. A hook is recorded by StandInFramework; the host's side runs a hooked
 * member through StandInFramework.call, which passes the call through the hookers in order and
 * then the original member by reflection, as the framework would.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable throwable);

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        List<Object> getArgs();

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface HookHandle {
        void unhook();
    }
}
