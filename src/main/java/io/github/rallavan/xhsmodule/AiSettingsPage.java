/*
 * Builds the AI settings view: a card for choosing, editing and testing model profiles held by
 * AiModels, and a card for a persona text saved under PERSONA. Profiles and persona share the one
 * "redcat_ai" preference file. createView must run before chooseModel or refresh, because refresh
 * writes into the button it creates. Connectivity tests run one at a time on a background executor
 * and post their result back to the UI thread. That result is shown only while the host has marked
 * the page visible through setVisible, and close stops the executor.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;

/** AI 设置页：模型配置与通用人设。 */
final class AiSettingsPage {
  /**
   * Preference file shared with AiModels, which is built from the same SharedPreferences instance.
   */
  static final String PREFS = "redcat_ai";
  static final String PERSONA = "persona";
  /**
   * Used only when no persona has been saved yet, as the initial text of the persona field.
   */
  static final String DEFAULT_PERSONA = "使用自然、简洁的中文，直接回答问题，不编造事实。";

  private final Activity activity;
  private final SharedPreferences prefs;
  private final AiModels models;
  /**
   * A single worker thread, so test requests run strictly one after another in submission order.
   */
  private final ExecutorService requests = Executors.newSingleThreadExecutor();
  /**
   * Assigned in createView; refresh relabels it with the active profile's name.
   */
  private Button selected;
  /**
   * Read on the UI thread when a test finishes, to decide whether its result is still worth
   * showing.
   */
  private boolean visible;

  AiSettingsPage(Activity activity) {
    this.activity = activity;
    prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    models = new AiModels(prefs);
  }

  LinearLayout createView() {
    var content = SettingsUi.column(activity);

    var modelCard = SettingsUi.card(activity, Color.WHITE);
    SettingsUi.addGroup(content, "模型配置", modelCard);
    // Assigned before the refresh call below, which needs it to set the label.
    selected = button(modelCard, "切换模型", false, AiSettingsPage.this::chooseModel);
    refresh();

    var actions = new LinearLayout(activity);
    SettingsUi.append(modelCard, actions, 8);
    // A new profile gets a random UUID id and blank fields; it is stored only if the edit dialog
    // saves it.
    action(actions, "新增模型", () -> editModel(new AiModels.Profile(UUID.randomUUID().toString(), "", "", "", "")));
    action(actions, "编辑模型", () -> withModel(AiSettingsPage.this::editModel));
    var status = status(modelCard);
    var test = SettingsUi.button(activity, "测试连通性", true);
    SettingsUi.append(modelCard, test, 8);
    // This test uses the active profile as stored, not any unsaved text from an edit dialog.
    test.setOnClickListener(v -> withModel(profile -> test(profile, test, status)));

    var personaCard = SettingsUi.card(activity, Color.WHITE);
    SettingsUi.addGroup(content, "通用人设", personaCard);
    var persona =
        field(personaCard, "通用人设", prefs.getString(PERSONA, DEFAULT_PERSONA), false);
    persona.setMinLines(2);
    button(
        personaCard,
        "保存人设",
        false,
        () -> {
          // The trimmed text is stored as is, so a blank field saves an empty persona rather than
          // the default.
          prefs.edit().putString(PERSONA, value(persona)).apply();
          toast("已保存人设");
        });

    return content;
  }

  private void chooseModel() {
    try {
      var all = models.profiles();
      var activeId = models.active().id();
      var body = SettingsUi.column(activity);
      var dialog = SettingsPanel.show(activity, "切换模型", body, null, true);
      // Buttons are added after the dialog is shown, and each click lambda captures that dialog so
      // it can dismiss it after selecting.
      for (var model : all) {
        button(
            body,
            model.name() + (model.id().equals(activeId) ? "  ·  当前" : ""),
            false,
            () -> {
              models.select(model);
              refresh();
              dialog.dismiss();
            });
      }
    } catch (JSONException e) {
      toast("无法读取模型配置");
    }
  }

  private void editModel(AiModels.Profile original) {
    // For the built-in profile, only the API key field stays editable.
    var official = original.id().equals(AiModels.DEEPSEEK.id());
    var body = SettingsUi.column(activity);
    var name = field(body, "配置名称", original.name(), true);
    var endpoint = field(body, "OpenAI 兼容地址（HTTPS）", original.endpoint(), true);
    endpoint.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    var modelId = field(body, "模型 ID", original.model(), true);
    var key = field(body, "API Key", original.key(), true);
    key.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    name.setEnabled(!official);
    endpoint.setEnabled(!official);
    modelId.setEnabled(!official);

    var status = status(body);
    var actions = SettingsUi.column(activity);
    var test = SettingsUi.button(activity, "测试连通性", false);
    var save = SettingsUi.button(activity, "保存并使用", true);
    actions.addView(test);
    actions.addView(save);
    var dialog =
        SettingsPanel.show(
            activity, official ? "DeepSeek 配置" : "模型配置", body, actions, true);
    // Each call builds a fresh Profile from the trimmed field values, keeping the original id, so
    // test and save see the current edits.
    Supplier<AiModels.Profile> snapshot =
        () ->
            new AiModels.Profile(
                original.id(), value(name), value(endpoint), value(modelId), value(key));
    test.setOnClickListener(v -> test(snapshot.get(), test, status));
    save.setOnClickListener(
        v -> {
          try {
            // On success the main card is relabelled and the dialog closes; a validation failure
            // instead shows its message in the dialog's status line.
            models.save(snapshot.get());
            refresh();
            dialog.dismiss();
          } catch (IllegalArgumentException e) {
            // 校验失败时展示具体原因。
            showStatus(status, e.getMessage(), false);
          } catch (JSONException e) {
            showStatus(status, "无法保存模型配置", false);
          }
        });
  }

  private void test(AiModels.Profile draft, Button test, TextView status) {
    // With an empty model ID or key, no request is made; the status explains what is missing.
    if (draft.model().isEmpty() || draft.key().isEmpty()) {
      showStatus(status, "请先填写模型 ID 和 API Key", false);
      return;
    }
    // Disabled until the background result arrives, so repeated taps cannot queue duplicate tests.
    test.setEnabled(false);
    showStatus(status, "正在测试「" + draft.name() + "」…", true);
    requests.execute(
        () -> {
          long started = SystemClock.elapsedRealtime();
          String result;
          boolean ok;
          try {
            AiModels.test(draft);
            // Elapsed time comes from the monotonic clock, e.g. started at 1000 and finished at
            // 1250 gives "250 ms".
            result = "连接成功 · " + (SystemClock.elapsedRealtime() - started) + " ms";
            ok = true;
          } catch (IOException | JSONException | IllegalArgumentException e) {
            result = AiModels.describeFailure(e);
            ok = false;
          }
          // Copied into effectively final locals so the UI-thread lambda can capture them.
          var message = result;
          var finalOk = ok;
          activity.runOnUiThread(
              () -> {
                // 关闭或切换页面后不再更新旧请求的 UI。
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Re-enabled even when hidden, so the button works again when the page returns;
                // only the status update is gated.
                test.setEnabled(true);
                if (visible && status.isAttachedToWindow()) {
                  showStatus(status, message, finalOk);
                }
              });
        });
  }

  /**
   * Adds a hidden status line that showStatus later reveals; the polite live region lets screen
   * readers announce each update.
   */
  private TextView status(LinearLayout parent) {
    var status = SettingsUi.text(activity, "", 13, SettingsUi.MUTED, false);
    status.setVisibility(View.GONE);
    status.setPadding(0, SettingsUi.dp(activity, 6), 0, SettingsUi.dp(activity, 6));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    parent.addView(status);
    return status;
  }

  private static void showStatus(TextView status, String message, boolean ok) {
    status.setVisibility(View.VISIBLE);
    // Dark grey for progress or success, red for failure.
    status.setTextColor(ok ? SettingsUi.INK : SettingsUi.ACCENT);
    status.setText(message);
  }

  /**
   * Runs next with the active profile; if reading it fails, a toast is shown and next is not
   * called.
   */
  private void withModel(Consumer<AiModels.Profile> next) {
    try {
      next.accept(models.active());
    } catch (JSONException e) {
      toast("无法读取模型配置");
    }
  }

  private void refresh() {
    withModel(active -> selected.setText("当前模型 · " + active.name()));
  }

  private EditText field(LinearLayout parent, String title, String value, boolean singleLine) {
    parent.addView(SettingsUi.section(activity, title));
    var field = SettingsUi.field(activity);
    field.setContentDescription(title);
    field.setSingleLine(singleLine);
    field.setText(value);
    parent.addView(field);
    return field;
  }

  private Button button(LinearLayout parent, String text, boolean primary, Runnable action) {
    var button = SettingsUi.button(activity, text, primary);
    button.setOnClickListener(v -> action.run());
    parent.addView(button);
    return button;
  }

  private void action(LinearLayout parent, String text, Runnable click) {
    var button = SettingsUi.button(activity, text, false);
    button.setOnClickListener(v -> click.run());
    // Zero width with weight 1 gives every action button an equal share of the row.
    parent.addView(
        button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }

  private static String value(EditText field) {
    return field.getText().toString().trim();
  }

  private void toast(String message) {
    RedCatToast.show(activity, message);
  }

  void setVisible(boolean visible) {
    this.visible = visible;
  }

  void close() {
    // Interrupts a running test and drops queued ones.
    requests.shutdownNow();
  }
}
