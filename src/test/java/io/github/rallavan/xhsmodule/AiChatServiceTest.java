/*
 * Drives AiChatService through its Messenger the way the host would. bindAsHost gives the built-in
 * DeepSeek profile a key, installs a package named com.xingin.xhs under HOST_UID, makes that uid
 * the binder caller, and binds the service. send posts one request and pumps the main looper until
 * the first reply arrives. ask enables the built-in AI plugin, waits for the module to publish its
 * chat routes, matches the command against them, and sends the resulting REQUEST. reset clears the
 * PluginRuntime singleton after each test, and ask also calls it before building a new runtime.
 */
package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SharedMemory;

import io.github.rallavan.standin.StandInServer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The host's requests to AiChatService are answered by the model on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AiChatServiceTest {
    /**
     * The same uid is installed as the host package's uid and set as the calling uid, so the
     * caller's uid resolves to that package.
     */
    private static final int HOST_UID = 10_234;
    /**
     * Holds copies of the replies, because the looper recycles a Message once it has been handled;
     * only the first reply is checked.
     */
    private final List<Message> replies = new ArrayList<>();
    private Messenger service;
    private String base;

    @Before
    public void bindAsHost() throws Exception {
        // The returned base URL is used below both as the image endpoint and in the URL of the
        // note image.
        base = StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // The built-in DeepSeek profile with a key: its fixed host reaches the stand-in.
        app.getSharedPreferences("redcat_ai", Context.MODE_PRIVATE).edit()
            .putString("deepseek_key", "key").commit();
        PackageInfo host = new PackageInfo();
        host.packageName = "com.xingin.xhs";
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = host.packageName;
        host.applicationInfo.uid = HOST_UID;
        shadowOf(app.getPackageManager()).installPackage(host);
        ShadowBinder.setCallingUid(HOST_UID);
        service = new Messenger(Robolectric.setupService(AiChatService.class).onBind(new Intent()));
    }

    private Bundle send(int what, Bundle data) throws Exception {
        Message message = Message.obtain(null, what);
        message.setData(data);
        // The reply handler runs on the main looper, so replies only come in while the loop below
        // idles that looper.
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> replies.add(Message.obtain(reply))));
        service.send(message);
        // Allows at most 400 rounds with a 50 ms sleep each, about 20 s. Each round first runs
        // pending main-looper work and sleeps only if there is still no reply.
        for (int i = 0; i < 400 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (replies.isEmpty()) Thread.sleep(50);
        }
        assertFalse("no reply from the service", replies.isEmpty());
        // A reply's what is always the request's what plus one, so the test also checks that the
        // reply matches its kind of request.
        assertEquals(what + 1, replies.get(0).what);
        return replies.get(0).getData();
    }

    /** PluginRuntime is a process singleton; the chat test starts and leaves it unmade. */
    @After
    public void reset() throws Exception {
        // Clears the private static field by reflection, so the next PluginRuntime.get builds a
        // new runtime.
        var field = PluginRuntime.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A chat command the host routes to the built-in AI plugin, as sent from the user's own chat. */
    private Bundle ask(String command) throws Exception {
        // Runs first, so the runtime made in the loop below is created after the plugin has been
        // enabled.
        reset();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("redcat_plugins", Context.MODE_PRIVATE).edit()
            .putBoolean("builtin-ai/enabled", true).commit();
        // The host matches the text against the routes the module publishes.
        SharedPreferences published = app.getSharedPreferences("plugin_chat", Context.MODE_PRIVATE);
        // Calls syncChatRoutes again on each pass until script_chat_routes_v1 appears, for at most
        // 400 passes of 50 ms.
        for (int i = 0; i < 400 && !published.contains("script_chat_routes_v1"); i++) {
            PluginRuntime.get(app).syncChatRoutes(published);
            Thread.sleep(50);
        }
        // The matched rule's plugin and slot, together with the extracted argument, are copied
        // into the request fields the host would send.
        PluginChatRoutes.Match route = PluginChatRoutes.match(
            PluginChatRoutes.decode(published.getString("script_chat_routes_v1", "[]")), command, true);
        Bundle request = new Bundle();
        request.putString(AiChatService.COMMAND, command);
        request.putString(AiChatService.ACCOUNT, "me");
        request.putString(AiChatService.ROOM, "friend");
        request.putString(AiChatService.ID, "m1");
        request.putBoolean(AiChatService.MINE, true);
        request.putString(AiChatService.PLUGIN, route.rule().plugin());
        request.putInt(AiChatService.SLOT, route.rule().slot());
        request.putString(AiChatService.ARGUMENT, route.argument());
        return send(AiChatService.REQUEST, request);
    }

    @Test
    public void chatRequestIsAnsweredByTheBuiltInAiPlugin() throws Exception {
        // With ";你好" the route's argument is 你好, and the expected text below contains only that
        // argument.
        Bundle reply = ask(";你好");
        assertEquals(null, reply.getString(AiChatService.ERROR));
        assertEquals("【替身模型 deepseek-flash】收到：你好", reply.getString(AiChatService.TEXT));
    }

    @Test
    public void imageAnswerReachesTheHostAsAPicture() throws Exception {
        // Saves the endpoint as base + "/v1"; PluginImages.generate then appends
        // /images/generations, so the request goes to base + "/v1/images/generations".
        RuntimeEnvironment.getApplication().getSharedPreferences("redcat_plugin_builtin-ai", Context.MODE_PRIVATE)
            .edit().putString("imageEndpoint", base + "/v1").putString("imageModel", "m").putString("imageKey", "k").commit();
        Bundle reply = ask(";生图 小猫");
        assertEquals(null, reply.getString(AiChatService.ERROR));
        assertTrue(reply.getParcelable(AiChatService.IMAGE) instanceof SharedMemory);
        assertEquals(".png", reply.getString(AiChatService.SUFFIX));
    }

    @Test
    public void noteCommentComesFromTheModel() throws Exception {
        // Writes a 40×30 PNG into StandInServer's file directory, where it is served as base +
        // "/files/note.png", the URL passed below.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png",
            StandInServer.files().resolve("note.png").toFile());
        Bundle note = new Bundle();
        note.putString(AiChatService.NOTE_TITLE, "周末去爬山");
        note.putString(AiChatService.NOTE_BODY, "山顶的风很大");
        note.putStringArrayList(AiChatService.NOTE_IMAGES, new ArrayList<>(List.of(base + "/files/note.png")));
        Bundle result = send(AiChatService.NOTE_COMMENT, note);
        assertEquals(null, result.getString(AiChatService.ERROR));
        // "1 张图" counts the single URL in NOTE_IMAGES, and the title and body reach the model as
        // two labelled lines.
        assertEquals("【替身模型 deepseek-flash】看了 1 张图，收到：笔记标题：周末去爬山\n笔记正文：山顶的风很大",
            result.getString(AiChatService.TEXT));
    }
}
