/*
 * Runs XhsModule against a made-up host ApplicationInfo whose dataDir holds the scan cache,
 * redcat_host_scan.json. start plays the framework's part (module loaded, package ready) and the
 * host's part (callApplicationOnCreate). It then joins the RedCatHostScan thread and idles the
 * main looper, so each test inspects the module after the scan has finished. The tests cover which
 * features are reported missing, how settings keys follow their features, a hand-built dex for
 * build 9572902, and when the cache is kept, rewritten or deleted.
 */
package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import io.github.libxposed.api.StandInFramework;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21c;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.writer.pool.DexPool;

@RunWith(RobolectricTestRunner.class)
public class HostCompatibilityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ApplicationInfo host(File apk) {
        var host = new ApplicationInfo();
        host.packageName = SetupActivityTest.HOST;
        // The scan cache file is read from and checked in this directory.
        host.dataDir = app.getDir("host-data", 0).getPath();
        host.sourceDir = apk.getPath();
        return host;
    }

    /** The framework's and the host's part, as in StartExample, then waits for the scan to finish. */
    private XhsModule start(ApplicationInfo host) throws Throwable {
        var module = new XhsModule();
        module.onModuleLoaded(() -> SetupActivityTest.HOST);
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            public String getPackageName() { return host.packageName; }
            // The anonymous class's loader is the test's loader, so classes are resolved from the
            // test classpath.
            public ClassLoader getClassLoader() { return getClass().getClassLoader(); }
            public ApplicationInfo getApplicationInfo() { return host; }
            public boolean isFirstPackage() { return true; }
        });
        // Invokes callApplicationOnCreate on the test application through StandInFramework.call,
        // the host's part of startup.
        StandInFramework.call(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class),
                new Instrumentation(), app);
        // Joins every live thread named RedCatHostScan; if there is none, nothing waits.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("RedCatHostScan")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return module;
    }

    @Test
    public void unresolvedFeaturesAreReportedMissing() throws Throwable {
        var compat = start(host(StartExample.standInApk(app.getDir("apk", 0)))).compat();
        assertFalse(compat.allows("show_user_id"));
        assertTrue(compat.snapshot().getStringArrayList("redcat_compat_missing").contains("show_user_id"));
    }

    @Test
    public void settingsKeysFollowTheFeatureThatStandsForThem() {
        // HostCompatibility is built without a module and with an empty ApplicationInfo, and only
        // mark is called on it.
        var compat = new HostCompatibility(null, getClass().getClassLoader(), new ApplicationInfo());
        // Marks three features and expects each settings key they stand for to leave the missing
        // list: timestamps covers timestamps and relative_time, note_counts covers the three
        // note_exact keys, and repeat_media covers message_repeat.
        compat.mark("timestamps");
        compat.mark("note_counts");
        compat.mark("repeat_media");
        var missing = compat.snapshot().getStringArrayList("redcat_compat_missing");
        for (String key : List.of("timestamps", "relative_time", "note_exact_likes", "note_exact_saves",
                "note_exact_comments", "message_repeat")) {
            assertFalse(key, missing.contains(key));
        }
        // These two keys belong to none of the marked features, so they stay missing.
        assertTrue(missing.contains("note_absolute_time"));
        assertTrue(missing.contains("note_media_download"));
    }

    /** 9572902 has fixed names for most roles; its scan finds the upload callback by its strings. */
    @Test
    public void build9572902ScansForTheRolesItHasNoNamesFor() throws Throwable {
        File dir = app.getDir("apk9572902", 0);
        // Puts the three strings into the method body as const-string instructions followed by
        // return-void, with 6 registers.
        var strings = Stream.of("IMImageMsgSender.onImageUploadSucceed", "image_normal", "begin send message")
                .map(text -> new ImmutableInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(text)));
        // Builds c(String, String, jz4.v6, String) returning void on ea8.g$d, the same class and
        // descriptor as PluginPeerImage.UPLOADED; an empty entry in the list stands for the jz4.v6
        // parameter.
        var uploaded = new ImmutableMethod("Lea8/g$d;", "c", Stream.of("String", "String", "", "String")
                .map(type -> new ImmutableMethodParameter(type.isEmpty() ? "Ljz4/v6;" : "Ljava/lang/" + type + ";", null, null))
                .toList(), "V", AccessFlags.PUBLIC.getValue(), null, null, new ImmutableMethodImplementation(6,
                Stream.concat(strings, Stream.of(new ImmutableInstruction10x(Opcode.RETURN_VOID))).toList(), null, null));
        DexPool.writeTo(new File(dir, "classes.dex").getPath(), new ImmutableDexFile(Opcodes.getDefault(), List.of(
                new ImmutableClassDef("Lea8/g$d;", AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;", null, null, null,
                        null, List.of(uploaded)))));
        // Packs the written classes.dex into base.apk, which becomes the host's sourceDir.
        File apk = new File(dir, "base.apk");
        try (var zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(Files.readAllBytes(new File(dir, "classes.dex").toPath()));
        }
        var host = host(apk);
        // Sets the build number the test is about, so the scan for that build runs against this
        // apk.
        host.longVersionCode = 9572902;
        start(host);
        String cache = Files.readString(new File(host.dataDir, "redcat_host_scan.json").toPath());
        // The cache records the class the scan found, ea8.g$d.
        assertTrue(cache, cache.contains("ea8.g$d"));
    }

    @Test
    public void scanIsKeptForTheSameHostApkAndModuleOnly() throws Throwable {
        File apk = StartExample.standInApk(app.getDir("apk", 0));
        var host = host(apk);
        File cache = new File(host.dataDir, "redcat_host_scan.json");
        start(host);
        // Setting the cache's modification time to 0 shows whether a later start rewrites the
        // cache.
        assertTrue(cache.setLastModified(0));
        // Same apk and same module, so the cache is kept and its time stays 0.
        start(host);
        assertEquals(0, cache.lastModified());

        // Moving the apk's modification time back 60 s makes the scan run again and rewrite the
        // cache.
        assertTrue(apk.setLastModified(apk.lastModified() - 60_000));
        start(host);
        assertNotEquals(0, cache.lastModified());

        // A failed scan keeps nothing.
        host.sourceDir = new File(apk.getParent(), "missing.apk").getPath();
        start(host);
        assertFalse(cache.exists());
    }
}
