/*
 * Xposed entry point that starts host compatibility hooks only in the host's main process.
 * onModuleLoaded records whether this process is the main one. onPackageReady then creates and
 * starts HostCompatibility on the host package's first load.
 */
package io.github.rallavan.xhsmodule;

import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class XhsModule extends XposedModule {
    static final String HOST_PACKAGE = "com.xingin.xhs";
    private static final String TAG = "XhsModule";
    private HostCompatibility compatibility;
    private boolean mainProcess;

    /**
     * Null until onPackageReady has run for the host; still returns the instance if start failed.
     */
    HostCompatibility compat() {
        return compatibility;
    }

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam p) {
        // Only a process named exactly as the host package counts as main.
        mainProcess = HOST_PACKAGE.equals(p.getProcessName());
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam p) {
        if (!mainProcess || !p.isFirstPackage() || !HOST_PACKAGE.equals(p.getPackageName())) {
            return;
        }
        log(Log.INFO, TAG, "小红书主进程已加载模块");
        RedCatToast.setModuleInfo(getModuleApplicationInfo());
        // Assigned before start so compat() sees the instance even when start throws below.
        compatibility = new HostCompatibility(this, p.getClassLoader(), p.getApplicationInfo());
        try {
            compatibility.start();
        } catch (NoSuchMethodException | RuntimeException | LinkageError e) {
            // 挂载失败只记录日志，不中断宿主进程。
            log(Log.WARN, TAG, "兼容性入口未挂载", e);
        }
    }
}
