/*
 * Opens AiSettingsActivity and taps 新增模型 before each test, keeping the root views of the page and
 * of the dialog that opens. fill sets the dialog's four fields, locating each one by its content
 * description. find looks for a TextView by its exact text and returns null when none matches,
 * which the assertNotNull checks depend on.
 */
package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.github.rallavan.standin.StandInServer;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The AI page adds a model on the stand-in server and tests it; bad fields show their error. */
@RunWith(RobolectricTestRunner.class)
public class AiSettingsPageTest {
    private String endpoint;
    private View page;
    private View dialog;

    @Before
    public void addModel() throws Exception {
        // The /v1 suffix gives the OpenAI-compatible base address that the dialog asks for.
        endpoint = StandInServer.start() + "/v1";
        page = Robolectric.setupActivity(AiSettingsActivity.class).getWindow().getDecorView();
        find(page, "新增模型").performClick();
        // The latest dialog is the one the 新增模型 tap has just opened.
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void savedStandInModelTestsAsConnected() throws Exception {
        fill("替身", endpoint, "stand-model", "key");
        find(dialog, "保存并使用").performClick();
        assertNotNull(find(page, "当前模型 · 替身"));
        find(page, "测试连通性").performClick();
        // The status view is found by its in-progress text, and the same TextView object is then
        // watched while its text changes.
        TextView status = find(page, "正在测试「替身」…");
        // Waits at most 400 rounds of 50 ms while the text still starts with 正在, idling the main
        // looper after each sleep.
        for (int i = 0; i < 400 && status.getText().toString().startsWith("正在"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(status.getText().toString(), status.getText().toString().matches("连接成功 · \\d+ ms"));
    }

    @Test
    public void blankFieldOrPlainHttpShowsTheErrorText() {
        fill("", endpoint, "stand-model", "key");
        find(dialog, "保存并使用").performClick();
        assertNotNull(find(dialog, "请填写名称和模型 ID"));
        // Changes only the scheme of an otherwise valid endpoint, so the HTTPS rule alone produces
        // this error.
        fill("替身", endpoint.replace("https:", "http:"), "stand-model", "key");
        find(dialog, "保存并使用").performClick();
        assertNotNull(find(dialog, "请填写 HTTPS 模型地址，例如 https://example.com/v1"));
        // A blank key is checked by the dialog's own 测试连通性 button, before any request is made.
        fill("替身", endpoint, "stand-model", "");
        find(dialog, "测试连通性").performClick();
        assertNotNull(find(dialog, "请先填写模型 ID 和 API Key"));
    }

    private void fill(String name, String url, String model, String key) {
        // The titles and values are paired by index. Each field is the view whose content
        // description equals its title, and EditText is a TextView, so the cast holds.
        String[] titles = {"配置名称", "OpenAI 兼容地址（HTTPS）", "模型 ID", "API Key"};
        String[] values = {name, url, model, key};
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i];
            ((EditText) find(dialog, view -> title.equals(String.valueOf(view.getContentDescription()))))
                .setText(values[i]);
        }
    }

    private static TextView find(View root, String text) {
        return find(root, view -> text.equals(view.getText().toString()));
    }

    private static TextView find(View root, Predicate<TextView> wanted) {
        // Takes the first match among all TextViews under root, or null if none matches.
        return RedCatSettingsTest.all(root, TextView.class).stream().filter(wanted).findFirst().orElse(null);
    }
}
