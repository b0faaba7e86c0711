/*
 * The start example: plays the host's part and the framework's, and no more. It reads the
 * module's META-INF/xposed/java_init.list, creates the entry class named there, calls
 * onModuleLoaded and onPackageReady for the host's main process, calls the host's app start
 * through the stand-in framework so that hooks on it run, and then opens the module app's
 * launcher screen, printing what each step shows. The stand-in host is no known build, so the
 * module scans its APK (standInApk: two dex files built here) and shows the scan dialog over the
 * host's screen; its restart button goes through HostRestartActivity. Run: mvn -q test -Dtest=StartExample
 */
package io.github.rallavan.xhsmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.github.libxposed.api.StandInFramework;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.writer.pool.DexPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealResultReceiver.class)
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
        host.sourceDir = standInApk(app.getDir("host-apk", 0)).getPath();
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            public String getPackageName() { return host.packageName; }
            public ClassLoader getClassLoader() { return loader; }
            public ApplicationInfo getApplicationInfo() { return host; }
            public boolean isFirstPackage() { return true; }
        });
        System.out.println("host: onPackageReady done, starting the host application");
        StandInFramework.call(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class),
                new Instrumentation(), app);

        System.out.println("host: opening its first screen while the module scans");
        // Resumed without the controller's final idle, so the dialog's steps below show one by one.
        var hostScreen = Robolectric.buildActivity(Activity.class).create().start().resume().get();
        var looper = shadowOf(Looper.getMainLooper());
        String shown = "";
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            String now = dialog == null ? "" : String.join(" | ", texts(dialog.getWindow().getDecorView()));
            if (!now.equals(shown)) System.out.println("  [dialog] " + (shown = now));
            if (shown.contains("重启")) break;
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
        }

        System.out.println("host: the dialog's restart button");
        SetupActivityTest.installHost();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Button) find(dialog.getWindow().getDecorView(), "重启")).performClick();
        var restart = Robolectric.buildActivity(HostRestartActivity.class, shadowOf(hostScreen).getNextStartedActivity()).setup();
        looper.idle();
        System.out.println("  HostRestartActivity answered: host process killed " + ShadowProcess.wasKilled(Process.myPid())
                + ", dialog showing " + dialog.isShowing());
        looper.idleFor(Duration.ofMillis(750));
        System.out.println("  then starts " + shadowOf(restart.get()).getNextStartedActivity().getComponent().getClassName()
                + " in a new task and finishes: " + restart.get().isFinishing());

        System.out.println("host: its sidebar entry opens the settings sheet (RedCatSettings.open), page 私信");
        RedCatSettings.open(hostScreen, ((XhsModule) module).compat());
        var sheet = Robolectric.buildActivity(RedCatSettings.class, shadowOf(hostScreen).getNextStartedActivity()).setup().get();
        for (View row = find(sheet.getWindow().getDecorView(), "私信"); row != null; row = (View) row.getParent()) {
            if (row.isClickable()) {
                row.performClick();
                break;
            }
        }
        looper.idle();
        for (String label : texts(sheet.getWindow().getDecorView())) {
            if (label.endsWith("!")) System.out.println("  [sheet] " + label);
        }

        System.out.println("module app: opening the launcher screen");
        SetupActivityTest.installHost();
        var screen = Robolectric.setupActivity(SetupActivity.class);
        print(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** The stand-in host's APK: two dex files of one empty class each, for the module to scan. */
    static File standInApk(File dir) throws IOException {
        File apk = new File(dir, "base.apk");
        try (var zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : List.of("classes.dex", "classes2.dex")) {
                File dex = new File(dir, name);
                DexPool.writeTo(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(), List.of(new ImmutableClassDef(
                        "Lcom/xingin/xhs/StandIn" + name.length() + ";", AccessFlags.PUBLIC.getValue(),
                        "Ljava/lang/Object;", null, null, null, null, null))));
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(dex.toPath()));
            }
        }
        return apk;
    }

    private static List<String> texts(View view) {
        return RedCatSettingsTest.all(view, TextView.class).stream().filter(text -> text.isShown() && text.length() > 0)
                .map(text -> text.getText().toString()).toList();
    }

    private static View find(View view, String label) {
        return RedCatSettingsTest.all(view, TextView.class).stream().filter(text -> label.contentEquals(text.getText()))
                .findFirst().orElse(null);
    }

    private static void print(View view) {
        for (TextView text : RedCatSettingsTest.all(view, TextView.class)) {
            System.out.println("  [" + text.getClass().getSimpleName() + "] " + text.getText());
        }
    }
}
