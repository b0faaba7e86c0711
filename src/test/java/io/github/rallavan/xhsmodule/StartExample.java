/*
 * The start example: plays the host's part and the framework's, and no more. It reads the
 * module's META-INF/xposed/java_init.list, creates the entry class named there, calls
 * onModuleLoaded and onPackageReady for the host's main process, calls the host's app start
 * through the stand-in framework so that hooks on it run, and then opens the module app's
 * launcher screen, printing what each step shows. Run: mvn -q test -Dtest=StartExample
 */
package io.github.rallavan.xhsmodule;

import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.libxposed.api.StandInFramework;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Throwable {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ClassLoader loader = getClass().getClassLoader();
        String entry;
        try (var list = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            entry = list.readLine().strip();
        }
        System.out.println("framework: java_init.list names " + entry);
        StandInFramework.moduleInfo = app.getApplicationInfo();
        var module = (XposedModule) loader.loadClass(entry).getDeclaredConstructor().newInstance();
        module.onModuleLoaded(() -> SetupActivityTest.HOST);

        ApplicationInfo host = new ApplicationInfo();
        host.packageName = SetupActivityTest.HOST;
        host.dataDir = app.getDir("host-data", 0).getPath();
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            public String getPackageName() { return host.packageName; }
            public ClassLoader getClassLoader() { return loader; }
            public ApplicationInfo getApplicationInfo() { return host; }
            public boolean isFirstPackage() { return true; }
        });
        System.out.println("host: onPackageReady done, starting the host application");
        StandInFramework.call(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class),
                new Instrumentation(), app);

        System.out.println("module app: opening the launcher screen");
        SetupActivityTest.installHost();
        var screen = Robolectric.setupActivity(SetupActivity.class);
        print(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static void print(View view) {
        if (view instanceof TextView text) System.out.println("  [" + text.getClass().getSimpleName() + "] " + text.getText());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
