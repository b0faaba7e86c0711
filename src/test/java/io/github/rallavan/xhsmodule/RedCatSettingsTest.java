/*
 * The settings sheet as a user meets it: RedCatSettings and its pages built by the activity, with
 * the stand-in framework's XposedService bound, each control's write read back as the host side
 * reads it (XposedModule.getRemotePreferences), the rules that refuse bad input, the unbound state
 * and the compatibility labels fed by HostCompatibility's status.
 */
package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import io.github.libxposed.api.StandInFramework;
import io.github.libxposed.service.XposedServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RedCatSettingsTest {
    /**
     * Set by open, and read afterwards for back presses, started intents and the window.
     */
    private RedCatSettings activity;

    @Before
    public void bound() {
        XposedServiceHelper.bind();
        // The three remote groups the pages write are cleared, so a value read back was written by
        // this test.
        for (String group : new String[]{"chat_options", "feed_settings", "profile"})
            StandInFramework.preferences(group).edit().clear().commit();
    }

    /** What the host side reads for a group: XposedModule.getRemotePreferences. */
    private static SharedPreferences host(String group) {
        // A new module instance per read sees the remote preferences as the host side would.
        return new XhsModule().getRemotePreferences(group);
    }

    private View open(Class<? extends RedCatSettings> type, Intent intent) {
        // setup takes the activity through create, start and resume, and idle then runs work it
        // posted to the main looper.
        activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity.findViewById(android.R.id.content);
    }

    private View open() {
        return open(RedCatSettings.class, new Intent());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view of the type in the tree under root, in depth-first order; the tests share it. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included when it matches, ahead of its descendants.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        return found;
    }

    private static <T extends TextView> T find(View root, Class<T> type, String text) {
        // Matching uses startsWith so labels with an appended compatibility mark such as "  !"
        // still match. The error names the missing text.
        return all(root, type).stream().filter(view -> view.getText().toString().startsWith(text))
                .findFirst().orElseThrow(() -> new AssertionError("no " + text));
    }

    /** Taps a text the way a finger would: on the nearest view that takes clicks. */
    private static void tap(View root, String text) {
        View view = find(root, TextView.class, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The intent the host's sidebar entry starts: RedCatSettings.open with the host's status and channel. */
    private static Intent fromHost(HostCompatibility host) {
        Activity screen = Robolectric.setupActivity(Activity.class);
        // open must report that it started the settings screen, and the intent it sent is taken
        // for the test to launch.
        assertTrue(RedCatSettings.open(screen, host));
        return shadowOf(screen).getNextStartedActivity();
    }

    private static HostCompatibility hostWith(String... ready) {
        // A fresh status over an empty ApplicationInfo: only the features passed in are marked
        // ready.
        var host = new HostCompatibility(new XhsModule(), RedCatSettingsTest.class.getClassLoader(), new ApplicationInfo());
        for (String feature : ready) host.mark(feature);
        return host;
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void homeSearchesAndNavigates() {
        View root = open();
        // The first EditText on the home page is the search box.
        EditText search = all(root, EditText.class).get(0);
        search.setText("ai");
        // Filtering for "ai" must keep the AI settings row and the feed page row and drop the chat
        // page.
        List<String> rows = all(root, TextView.class).stream().map(view -> view.getText().toString()).toList();
        assertTrue(rows.contains("AI 设置") && rows.contains("首页与笔记"));
        assertFalse(rows.contains("私信"));
        tap(root, "首页与笔记");
        // Opening a page replaces the content, so the search box is no longer in the tree.
        assertTrue(all(root, EditText.class).stream().noneMatch(field -> field == search));
        activity.onBackPressed();
        assertTrue(search.isShown());
        search.setText("无此项");
        find(root, TextView.class, "没有匹配的设置");
        // The channel entry starts an intent whose data uses the tg scheme.
        tap(root, "Telegram 频道");
        assertEquals("tg", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        activity.onBackPressed();
        // Back on the home page finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatPageWritesWhatHostReads() {
        View root = open();
        tap(root, "私信");
        Switch timestamps = find(root, Switch.class, "消息详细时间");
        assertTrue(timestamps.isEnabled());
        timestamps.performClick();
        assertTrue(host("chat_options").getBoolean("timestamps", false));
        Spinner repeat = all(root, Spinner.class).get(0);
        // Spinner position 1 is stored as "menu"; the test reads with "off" as the default.
        repeat.setSelection(1);
        idle();
        assertEquals("menu", host("chat_options").getString("message_repeat", "off"));
    }

    @Test
    public void invalidTimeFormatIsRefused() {
        View root = open();
        tap(root, "私信");
        EditText format = all(root, EditText.class).get(0);
        // Each refused pattern leaves an error on the field and stores nothing.
        for (String pattern : new String[]{"yyyy-MM-dd'", "pyyyy"}) {
            format.setText(pattern);
            tap(root, "保存格式");
            assertNotNull(format.getError());
            assertNull(host("chat_options").getString("time_format", null));
        }
        // Surrounding spaces are trimmed before the format is stored.
        format.setText(" HH:mm ");
        tap(root, "保存格式");
        assertEquals("HH:mm", host("chat_options").getString("time_format", null));
    }

    /** The bubble section's own card of mode buttons, found from one of its buttons. */
    private static ViewGroup modeCard(View root) {
        // The mode buttons share a row, and the card holding that row is two levels up.
        return (ViewGroup) find(root, Button.class, ChatBubbleStyle.Mode.NATIVE.label).getParent().getParent();
    }

    @Test
    public void bubblePresetsComeFromTheModuleNinePatches() {
        View root = open();
        tap(root, "私信");
        tap(root, ChatBubbleStyle.Mode.PRESET.label);
        // The card's third child opens the dialog listing the presets.
        modeCard(root).getChildAt(2).performClick();
        // The scroll view's single child holds one entry per preset.
        ViewGroup presets = (ViewGroup) all(dialog(), android.widget.ScrollView.class).get(0).getChildAt(0);
        assertEquals(ChatBubbleStyle.COUNT, presets.getChildCount());
        // The first TextView is skipped, and the next two samples must use the module's nine-patch
        // backgrounds.
        assertTrue(all(presets, TextView.class).stream().skip(1).limit(2)
                .allMatch(sample -> sample.getBackground() instanceof NinePatchDrawable));
        presets.getChildAt(6).performClick();
        idle();
        ChatBubbleStyle.Options read = ChatBubbleStyle.read(host("chat_options"));
        assertEquals(ChatBubbleStyle.Mode.PRESET, read.mode());
        // Stored presets are 1-based: the entry at child index 6 is read back as preset 7.
        assertEquals(7, read.preset());
    }

    @Test
    public void bubbleColourOutsideTheFormIsRefused() {
        View root = open();
        tap(root, "私信");
        tap(root, ChatBubbleStyle.Mode.CUSTOM.label);
        // The first clickable row in the card opens the colour dialog for the left bubble fill.
        all(modeCard(root), LinearLayout.class).stream().filter(View::isClickable).findFirst().orElseThrow()
                .performClick();
        EditText hex = all(dialog(), EditText.class).get(0);
        List<Button> buttons = all(dialog(), Button.class);
        // G is not a hex digit, so the value is refused and no fill is stored.
        hex.setText("#12345G");
        // The third button confirms the entered colour.
        buttons.get(2).performClick();
        assertNotNull(hex.getError());
        assertNull(ChatBubbleStyle.read(host("chat_options")).leftFill());
        hex.setText("e44258");
        buttons.get(2).performClick();
        // The leading # is optional and the value is stored as an opaque ARGB int: e44258 becomes
        // 0xFFE44258.
        assertEquals(Integer.valueOf(0xFFE44258), ChatBubbleStyle.read(host("chat_options")).leftFill());
        all(modeCard(root), LinearLayout.class).stream().filter(View::isClickable).findFirst().orElseThrow()
                .performClick();
        // The second button clears the fill, which removes the key rather than storing a value.
        all(dialog(), Button.class).get(1).performClick();
        assertFalse(host("chat_options").contains(ChatBubbleStyle.LEFT_FILL));
    }

    @Test
    public void feedPageWritesWhatHostReads() {
        // Opened through the host's sidebar intent with StartupPage's feature marked ready, so its
        // choice is enabled.
        View root = open(RedCatSettings.class, fromHost(hostWith(StartupPage.KEY)));
        tap(root, "首页与笔记");
        find(root, Switch.class, "去广告").performClick();
        assertTrue(host("feed_settings").getBoolean("home_filter_ads", false));
        find(root, RadioButton.class, "消息").performClick();
        // The 消息 option is stored as 2 under StartupPage.KEY.
        assertEquals(2, host("feed_settings").getInt(StartupPage.KEY, 0));
    }

    @Test
    public void profilePageWritesWhatHostReads() {
        View root = open();
        tap(root, "个人主页");
        find(root, Switch.class, "主页显示用户 ID").performClick();
        assertTrue(host("profile").getBoolean("show_user_id", false));
    }

    @Test
    public void aiPageSavesThePersonaSecurely() {
        View root = open(AiSettingsActivity.class, new Intent());
        // The AI page sets FLAG_SECURE on its window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        EditText persona = all(root, EditText.class).stream()
                .filter(field -> "通用人设".contentEquals(field.getContentDescription())).findFirst().orElseThrow();
        persona.setText("简短回答");
        tap(root, "保存人设");
        // The persona is stored in the app's own AiSettingsPage.PREFS, not in a remote group.
        assertEquals("简短回答", activity.getSharedPreferences(AiSettingsPage.PREFS, 0)
                .getString(AiSettingsPage.PERSONA, null));
    }

    @Test
    public void unboundControlsAreDisabledAndSayWhy() {
        // Unbinding first makes every page open in the unbound state.
        XposedServiceHelper.die();
        View root = open();
        for (String page : new String[]{"私信", "首页与笔记", "个人主页"}) {
            tap(root, page);
            View body = activity.findViewById(android.R.id.content);
            // Every Button, EditText and Spinner on the page must be disabled.
            assertTrue(page, all(body, View.class).stream()
                    .filter(view -> view instanceof Button || view instanceof EditText || view instanceof Spinner)
                    .noneMatch(View::isEnabled));
            assertTrue(find(body, TextView.class, "等待 LSPosed 连接").isShown());
            if (page.equals("私信")) {
                // Rebinding while the page is open enables its controls in place, without
                // reopening.
                XposedServiceHelper.bind();
                idle();
                assertTrue(all(body, Spinner.class).get(0).isEnabled());
                assertTrue(find(body, Switch.class, "消息详细时间").isEnabled());
                XposedServiceHelper.die();
                idle();
            }
            // Back returns to the home page so the next page can be tapped.
            activity.onBackPressed();
        }
    }

    @Test
    @Config(shadows = RealResultReceiver.class)
    public void compatibilityLabelsFollowTheStatus() {
        View root = open();
        tap(root, "私信");
        assertEquals("私信", find(root, TextView.class, "私信").getText().toString());
        // With no host status the switch carries the "  !" mark, while the section heading stays
        // plain.
        assertEquals("消息详细时间  !", find(root, Switch.class, "消息详细时间").getText().toString());
        activity.finish();

        // Only swipe_quote is marked ready, so that switch is unmarked while the timestamps switch
        // keeps its mark.
        HostCompatibility host = hostWith("swipe_quote");
        root = open(RedCatSettings.class, fromHost(host));
        tap(root, "私信");
        assertEquals("左滑引用", find(root, Switch.class, "左滑引用").getText().toString());
        Switch timestamps = find(root, Switch.class, "消息详细时间");
        Spanned marked = (Spanned) timestamps.getText();
        assertEquals("消息详细时间  !", marked.toString());
        // The mark on the last character is coloured 0xFFAD7200.
        assertEquals(0xFFAD7200, marked.getSpans(marked.length() - 1, marked.length(),
                ForegroundColorSpan.class)[0].getForegroundColor());
        // Marking timestamps after the page is open removes the mark live.
        host.mark("timestamps");
        idle();
        assertEquals("消息详细时间", timestamps.getText().toString());
        activity.onBackPressed();
        tap(root, "首页与笔记");
        // nativeTimeSp is set only around the mark, so the hint picks up 13.5, and it is reset to
        // 0 so later code sees its initial value.
        NoteDetailInfo.nativeTimeSp = 13.5f;
        host.mark("note_time");
        idle();
        NoteDetailInfo.nativeTimeSp = 0;
        assertTrue(all(root, EditText.class).stream().anyMatch(field -> "字号（默认 13.5 sp）".contentEquals(field.getHint())));
    }
}
