/* Stand-in for the LSPosed framework's libxposed API (see XposedInterface): the module's base class. */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    @Override
    public final HookBuilder hook(Executable origin) {
        return hooker -> StandInFramework.hook(origin, hooker);
    }

    @Override
    public final void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    @Override
    public final void log(int priority, String tag, String message, Throwable throwable) {
        Log.println(priority, tag, message + '\n' + Log.getStackTraceString(throwable));
    }

    public final ApplicationInfo getModuleApplicationInfo() {
        return StandInFramework.moduleInfo;
    }

    /** Read-only in the real framework's host side; here it is the same store the app writes. */
    public final SharedPreferences getRemotePreferences(String group) {
        return StandInFramework.preferences(group);
    }
}
