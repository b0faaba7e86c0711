/*
 * Stand-in for the LSPosed framework, not the framework itself. It keeps what the framework keeps
 * for a loaded module: its hooks, its ApplicationInfo and the remote preferences that the module
 * app writes through XposedService and the host side reads through XposedModule. The host's side
 * calls a hooked member through call(), which runs the hookers in order and then the original.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInFramework {
    private static final Map<Executable, List<XposedInterface.Hooker>> HOOKS = new ConcurrentHashMap<>();
    private static final Map<String, StandInPreferences> PREFERENCES = new ConcurrentHashMap<>();
    /** The module's own ApplicationInfo, as the framework hands it to the module. */
    public static volatile ApplicationInfo moduleInfo;

    private StandInFramework() {
    }

    static XposedInterface.HookHandle hook(Executable origin, XposedInterface.Hooker hooker) {
        List<XposedInterface.Hooker> list = HOOKS.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>());
        list.add(hooker);
        return () -> list.remove(hooker);
    }

    /** Calls a member the way the host would once it is hooked: hookers first, then the original. */
    public static Object call(Executable member, Object thisObject, Object... args) throws Throwable {
        List<XposedInterface.Hooker> list = HOOKS.getOrDefault(member, List.of());
        return new StandInChain(member, thisObject, list.toArray(new XposedInterface.Hooker[0]), 0, args)
                .proceed();
    }

    public static StandInPreferences preferences(String group) {
        return PREFERENCES.computeIfAbsent(group, key -> new StandInPreferences());
    }

    private record StandInChain(Executable member, Object thisObject, XposedInterface.Hooker[] hookers,
                                int index, Object[] args) implements XposedInterface.Chain {
        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        @Override
        public List<Object> getArgs() {
            return Arrays.asList(args.clone());
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] next) throws Throwable {
            if (index < hookers.length) {
                return hookers[index].intercept(new StandInChain(member, thisObject, hookers, index + 1, next));
            }
            member.setAccessible(true);
            try {
                return member instanceof Method method ? method.invoke(thisObject, next)
                        : ((Constructor<?>) member).newInstance(next);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
