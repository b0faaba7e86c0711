/*
 * Drives the plugin library screen through its buttons and dialogs and waits for results that
 * arrive from PluginRuntime's script worker, its network pool and the main looper. Each test sets
 * up preferences or stored scripts, enables a plugin, runs a command and reads the reply or toast
 * off the screen. The await helper is the only way results are awaited: it steps the worker and
 * looper and retries a check until it yields a value. PluginRuntime is torn down after each test,
 * and mid-test where a stored script must be reloaded.
 */
package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.rallavan.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The plugin library as a user drives it: PluginRuntime, the built-ins and the stand-in servers.
 * Conscrypt stays out: as the first security provider it breaks the JDK's TLS setup that the
 * stand-in server runs on.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PluginLibraryTest {
    /**
     * Rebuilt before each test and again in tests that reset the runtime, so it always belongs to
     * the current runtime.
     */
    private Activity activity;

    @BeforeClass
    public static void standIn() throws Exception {
        StandInServer.start();
    }

    @Before
    public void open() {
        activity = Robolectric.setupActivity(PluginLibraryActivity.class);
    }

    /** PluginRuntime is a process singleton; each test starts with a fresh one. */
    @After
    public void reset() throws Exception {
        // The singleton is reached by reflection through its private static field named instance.
        var field = PluginRuntime.class.getDeclaredField("instance");
        field.setAccessible(true);
        var runtime = field.get(null);
        // A test that never touched the runtime leaves the field null, and nothing needs stopping.
        if (runtime == null) return;
        // Both executors are stopped so their threads do not carry work into the next test.
        for (String name : new String[] {"scriptWorker", "network"}) {
            ((ExecutorService) reflect(runtime, name)).shutdownNow();
        }
        // Clearing the field makes the next PluginRuntime.get build a fresh runtime that rereads
        // stored plugins.
        field.set(null, null);
    }

    private static Object reflect(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the named field must be
        // declared there and not inherited.
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the script worker, the network pool and the main looper run until check holds. */
    private <T> T await(Supplier<T> check) throws Exception {
        var worker = (ExecutorService) reflect(PluginRuntime.get(app()), "scriptWorker");
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            // Submitting an empty task and waiting on it gives the worker a turn to run what was
            // queued before it.
            worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            // null and Boolean.FALSE both mean not yet, so a check can return either an object or
            // a boolean.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        // After 20 seconds the failure lists every text on screen, so a timeout shows what the
        // user would have seen.
        fail("timed out; on screen: " + views().stream().filter(TextView.class::isInstance)
                .map(view -> ((TextView) view).getText()).toList());
        // Never reached, since fail throws; it only satisfies the return type.
        return null;
    }

    private List<View> views() {
        var roots = new ArrayList<View>();
        // The activity's window is searched first, then each dialog still showing.
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return tree(roots);
    }

    private static List<View> tree(List<View> roots) {
        // Reuses the depth-first walk from RedCatSettingsTest.
        return roots.stream().flatMap(root -> RedCatSettingsTest.all(root, View.class).stream()).toList();
    }

    private <V extends View> V find(Class<V> type, Predicate<String> text) {
        for (View view : views()) {
            if (type.isInstance(view) && view.isShown()
                    && (!(view instanceof TextView label) || text.test(label.getText().toString()))) {
                return type.cast(view);
            }
        }
        return null;
    }

    private void click(String text) throws Exception {
        // The button may appear only after background work, so it is awaited rather than looked up
        // once.
        await(() -> find(Button.class, text::equals)).performClick();
    }

    /** Opens the plugin's actions from the library page and runs one command from them. */
    private void run(String plugin, String command) throws Exception {
        // The library lists each plugin as its name, two spaces, a middle dot, two spaces and its
        // state.
        click(plugin + "  ·  已启用");
        click("运行命令");
        // The only field shown in the command dialog takes the command text.
        await(() -> find(EditText.class, any -> true)).setText(command);
        click("运行");
    }

    private String result(String text) throws Exception {
        return await(() -> find(TextView.class, value -> value.contains(text))).getText().toString();
    }

    private void enable(String plugin) throws Exception {
        click(plugin + "  ·  已停用");
        click("启用插件");
        // Waits for the row to relabel as enabled, so run can find it afterwards.
        await(() -> find(Button.class, (plugin + "  ·  已启用")::equals));
    }

    private static void config(String plugin, String... pairs) {
        // Each plugin's settings live in a preferences file named redcat_plugin_ plus its id.
        // commit writes synchronously, so the values are in place before the plugin reads them.
        var editor = app().getSharedPreferences("redcat_plugin_" + plugin, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < pairs.length; i += 2) editor.putString(pairs[i], pairs[i + 1]);
        editor.commit();
    }

    @Test
    public void aiAnswersThroughTheActiveModel() throws Exception {
        // The AI key lives in its own redcat_ai preferences, not in the plugin's file.
        app().getSharedPreferences("redcat_ai", Context.MODE_PRIVATE).edit()
                .putString("deepseek_key", "k").commit();
        enable("AI 助手");
        run("AI 助手", ";你好");
        assertTrue(result("收到：").endsWith("收到：你好"));
    }

    @Test
    public void aiSearchesTheWeb() throws Exception {
        config("builtin-ai", "searchKey", "k");
        enable("AI 助手");
        run("AI 助手", ";搜索 天气预报");
        assertTrue(result("1. ").startsWith("1. 怎样读懂天气预报\nhttps://docs.example/weather/"));
    }

    @Test
    public void aiDrawsAnImageAndSavesIt() throws Exception {
        config("builtin-ai", "imageEndpoint", "https://localhost/v1", "imageModel", "m",
                "imageKey", "k");
        enable("AI 助手");
        run("AI 助手", ";生图 小猫");
        var image = await(() -> {
            ImageView view = find(ImageView.class, any -> true);
            // A BitmapDrawable appears only once the generated image has been fetched and decoded,
            // so the check waits for that.
            return view != null && view.getDrawable() instanceof BitmapDrawable ? view : null;
        });
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
        click("保存到相册");
        var insert = await(() -> shadowOf(app().getContentResolver()).getInsertStatements()
                .stream().findFirst().orElse(null));
        // The saved image goes into the module's album folder as PNG.
        assertEquals("Pictures/小红猫", insert.getContentValues().getAsString("relative_path"));
        assertEquals("image/png", insert.getContentValues().getAsString("mime_type"));
    }

    @Test
    public void weatherKeepsItsSettingsAndAnswers() throws Exception {
        enable("天气助手");
        click("天气助手  ·  已启用");
        click("设置");
        // The settings dialog must show exactly two fields: the first for the host, the second for
        // the key.
        var fields = await(() -> views().stream().filter(EditText.class::isInstance).count() == 2
                ? views().stream().filter(EditText.class::isInstance).toList() : null);
        ((EditText) fields.get(0)).setText("localhost");
        ((EditText) fields.get(1)).setText("k");
        click("保存");
        // Waits until the key is stored in the weather plugin's preferences before running the
        // command.
        await(() -> "k".equals(app().getSharedPreferences("redcat_plugin_builtin-weather",
                Context.MODE_PRIVATE).getString("key", null)));
        run("天气助手", "北京天气");
        assertTrue(result("°C").startsWith("北京："));
    }

    /** A bad input's message and a failing server's description reach the user word for word. */
    @Test
    public void failuresReachThePlugin() throws Exception {
        enable("AI 助手");
        run("AI 助手", ";搜索 weather");
        // No searchKey is configured in this test, so the search refuses with its own message.
        result("请先填写搜索 API Key");
        // Port 1 on localhost is used so the connection fails and the network error's description
        // is what surfaces.
        config("builtin-weather", "host", "localhost:1", "key", "k");
        enable("天气助手");
        run("天气助手", "北京天气");
        result("无法连接天气服务或请求超时");
    }

    /** An image that can't be read or decoded is refused with a notice, never lost unseen. */
    @Test
    public void unreadableImagesAreRefused() throws Exception {
        // The runtime is dropped first so that it reloads with the script stored below.
        reset();
        // A stored plugin is the script under "<id>/main.java" plus an "<id>/enabled" flag. This
        // one passes its argument straight to showImageResult as the image source.
        app().getSharedPreferences(PluginRuntime.PREFS, Context.MODE_PRIVATE).edit()
                .putString("img/main.java", "void onLoad(){ redcat.registerPrefixCommand(\"/img\",\"onImg\"); }\n"
                        + "void onImg(org.json.JSONObject e){ redcat.showImageResult(\"x\",e.getString(\"argument\")); }")
                .putBoolean("img/enabled", true).commit();
        // A fresh activity binds to the rebuilt runtime.
        activity = Robolectric.setupActivity(PluginLibraryActivity.class);
        // A file the server never had, a data URI with invalid base64, and a relative path.
        for (String value : new String[] {"https://localhost/files/none.png", "data:image/png;base64,%%",
                "relative.png"}) {
            // Clearing the toast keeps the previous value's notice from satisfying this round's
            // wait.
            ShadowToast.reset();
            run("img", "/img " + value);
            await(() -> ShadowToast.getLatestToast() != null
                    && tree(List.of(ShadowToast.getLatestToast().getView())).stream()
                    .anyMatch(view -> view instanceof TextView text
                            && text.getText().toString().equals("生图结果无效，无法预览")));
        }
    }

    @Test
    public void importedZipRunsItsCommand() throws Exception {
        // The archive holds a folder named demo with the script and a readme, and the folder name
        // becomes the plugin id.
        var zip = new ByteArrayOutputStream();
        try (var out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("demo/main.java"));
            out.write(("void onLoad(){ redcat.registerPrefixCommand(\"/say\",\"onSay\"); }\n"
                    + "void onSay(org.json.JSONObject e){ redcat.showResult(\"say\",\"arg=\"+e.getString(\"argument\")); }")
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("demo/readme.md"));
            out.write("# demo".getBytes(StandardCharsets.UTF_8));
        }
        var uri = Uri.parse("content://files/demo.zip");
        // The resolver hands the zip bytes to whoever opens this content URI.
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(zip.toByteArray()));
        click("导入插件 ZIP");
        // The file picker is not shown; its intent is captured and answered with the zip's URI as
        // if the user had picked it.
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        click("导入");
        click("demo  ·  已停用");
        click("启用插件");
        // The imported plugin asks for an extra trust confirmation that the built-ins above did
        // not need.
        click("信任并启用");
        run("demo", "/say hi");
        assertEquals("arg=hi", result("arg="));
    }

    @Test
    public void guideSaves() throws Exception {
        var uri = Uri.parse("content://files/guide.md");
        var saved = new ByteArrayOutputStream();
        shadowOf(app().getContentResolver()).registerOutputStream(uri, saved);
        click("下载插件开发文档");
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        // Saving the guide must go through a create-document picker.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        byte[] guide;
        try (var in = app().getAssets().open("plugins/开发文档.md")) {
            guide = in.readAllBytes();
        }
        // The guide is written in the background, so the test waits until the full asset length
        // has arrived.
        await(() -> saved.size() == guide.length);
        assertTrue(saved.toString(StandardCharsets.UTF_8).contains("registerChatCommand"));
    }

    /** A local chat rule whose plugin has no openSettings closes the command screen. */
    @Test
    public void localSettingsWithoutOpenSettingsFinish() throws Exception {
        reset();
        app().getSharedPreferences(PluginRuntime.PREFS, Context.MODE_PRIVATE).edit()
                .putString("demo/main.java", "void onLoad(){ redcat.registerChatCommand(\";\",\"x\","
                        + "new org.json.JSONObject().put(\"mode\",\"prefix\").put(\"verb\",\"设置\")"
                        + ".put(\"localSettings\",true)); }")
                .putBoolean("demo/enabled", true).commit();
        // The command screen is opened directly, as a chat rule would open it, with the plugin id
        // and slot 0.
        var intent = new Intent(app(), PluginCommandActivity.class)
                .putExtra("redcat_plugin_command", ";设置")
                .putExtra("redcat_plugin_settings_id", "demo")
                .putExtra("redcat_plugin_settings_slot", 0);
        var controller = Robolectric.buildActivity(PluginCommandActivity.class, intent);
        // Sets the package the activity sees as its caller to the host app's package.
        shadowOf(controller.get()).setCallingPackage("com.xingin.xhs");
        var command = controller.setup().get();
        // Success here is the screen finishing, since the plugin has no openSettings to show.
        assertNotNull(await(() -> command.isFinishing() ? command : null));
    }
}
