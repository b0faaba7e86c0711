/*
 * Builds the chat settings page and keeps its controls bound to the LSPosed remote preferences
 * named chat_options. A static listener stores the bound XposedService and notifies observers.
 * Each page registers an observer only while attached, and every notification is posted to the
 * page's thread, where render disables and unhooks all controls, then reloads and rehooks them if
 * preferences are reachable. Switches write with commit and report failure in a status line. The
 * format field is validated by ChatTime.formatter before saving. The repeat spinner maps positions
 * to off, menu and swipe.
 */
package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class ChatSettingsPage {
    /**
     * service and observers are guarded by the ChatSettingsPage class lock, taken by
     * updateService, currentService and the attach listeners.
     */
    private static XposedService service;
    private static final List<Consumer<XposedService>> observers = new ArrayList<>();

    static {
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService bound) {
                updateService(bound, true);
            }

            @Override
            public void onServiceDied(XposedService dead) {
                updateService(dead, false);
            }
        });
    }

    private static synchronized void updateService(
            XposedService value, boolean connected) {
        // A bind always replaces the service. A death notice clears it only if it names the
        // service currently held, so a late death of an old service leaves a newer one in place.
        // Observers run under the lock, but the ones added by observe only post work.
        if (connected || service == value) {
            service = connected ? value : null;
            observers.forEach(observer -> observer.accept(service));
            if (connected) PluginRuntime.syncOnConnect();
        }
    }

    /**
     * Every control starts disabled. The closing observe call renders against the current service,
     * and again on each bind or death, enabling controls only when preferences load.
     */
    static LinearLayout create(RedCatSettings context) {
        LinearLayout page = SettingsUi.column(context);
        LinearLayout timeCard = SettingsUi.card(context,
                Color.WHITE);
        TextView status = SettingsUi.text(context, "",
                12, SettingsUi.MUTED, false);
        Switch timestamps = toggle(context, "消息详细时间", "timestamps");
        Switch relative = toggle(context, "消息相对时间",
                "relative_time");
        EditText format = SettingsUi.field(context);
        format.setSingleLine(true);
        // Caps the typed pattern at the longest one ChatTime accepts.
        format.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(ChatTime.MAX_PATTERN_LENGTH)});
        format.setContentDescription("消息时间格式");
        format.setHint("yyyy-MM-dd HH:mm:ss");
        Button save = SettingsUi.button(context, "保存格式", false);
        Switch swipeQuote = toggle(context, "左滑引用", "swipe_quote");
        Switch enterSend = toggle(context, "回车发送消息",
                "enter_send");
        Spinner repeatMode = new Spinner(context, Spinner.MODE_DROPDOWN);
        repeatMode.setContentDescription("消息复读");
        // List order must match the values list in bindRepeat, so 关闭, 长按 and 右滑 map to off, menu
        // and swipe by position.
        ArrayAdapter<String> repeatAdapter =
                new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item,
                        List.of("关闭", "长按", "右滑"));
        repeatAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        repeatMode.setAdapter(repeatAdapter);
        Switch retainRecalled = toggle(context, "防撤回",
                "retain_recalled");
        timeCard.addView(timestamps);
        SettingsUi.divider(timeCard);
        timeCard.addView(relative);
        SettingsUi.append(timeCard, SettingsUi.text(context,
                "消息时间格式", 13, SettingsUi.MUTED, false), 10);
        SettingsUi.append(timeCard, format, 6);
        SettingsUi.append(timeCard, save, 8);
        TimeStyle.Fields timeStyle = new TimeStyle.Fields(
                context, timeCard);
        timeStyle.showDefaultSize(ChatOptions.DEFAULT_TIME_SP);
        LinearLayout repeatCard = SettingsUi.card(context,
                Color.WHITE);
        repeatCard.addView(swipeQuote);
        SettingsUi.divider(repeatCard);
        repeatCard.addView(retainRecalled);
        SettingsUi.divider(repeatCard);
        repeatCard.addView(enterSend);
        SettingsUi.divider(repeatCard);
        TextView repeatTitle = SettingsUi.text(context,
                "消息复读", 16, SettingsUi.INK, false);
        CompatibilityLabel.mark(repeatTitle, "message_repeat");
        SettingsUi.append(repeatCard, repeatTitle, 10);
        repeatCard.addView(repeatMode,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        SettingsUi.dp(context, 44)));
        SettingsUi.addGroup(page, "聊天操作", repeatCard);
        SettingsUi.append(page,
                ChatBubbleSettings.create(context), 20);
        SettingsUi.addGroup(page, "消息时间", timeCard);
        page.addView(status);
        // status stays hidden unless render or a save reports waiting, success or failure.
        status.setVisibility(View.GONE);
        observe(page, active -> render(active, timestamps, relative,
                format, save, timeStyle, swipeQuote, retainRecalled,
                enterSend, repeatMode, status));
        return page;
    }

    static synchronized XposedService currentService() {
        return service;
    }

    /**
     * The same posted wrapper is added and removed, so removal matches by identity. On attach it
     * is delivered the current service at once, so a page attached after the bind still renders.
     * Re-attaching registers it again.
     */
    static void observe(View parent, Consumer<XposedService> observer) {
        Consumer<XposedService> posted = active ->
                parent.post(() -> observer.accept(active));
        parent.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                        synchronized (ChatSettingsPage.class) {
                            observers.add(posted);
                            posted.accept(service);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        synchronized (ChatSettingsPage.class) {
                            observers.remove(posted);
                        }
                    }
                });
    }

    static Switch toggle(Context context, String text) {
        // A null key is passed straight to CompatibilityLabel.bind.
        return toggle(context, text, null);
    }

    static Switch toggle(
            Context context, String text, String key) {
        Switch control = new Switch(context);
        CompatibilityLabel.bind(control, text, key);
        control.setTextColor(SettingsUi.INK);
        // The thumb is white in both states. The track is red when checked and grey otherwise.
        control.setThumbTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[0]},
                new int[]{Color.WHITE, Color.WHITE}));
        control.setTrackTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[0]},
                new int[]{SettingsUi.ACCENT, 0xFFD3D3D3}));
        control.setTextSize(16);
        control.setMinHeight(SettingsUi.dp(context, 48));
        // Returned disabled; only bind enables a switch.
        control.setEnabled(false);
        return control;
    }

    private static void render(XposedService active,
                               Switch timestamps,
                               Switch relative, EditText format,
                               Button save,
                               TimeStyle.Fields timeStyle,
                               Switch swipeQuote,
                               Switch retainRecalled,
                               Switch enterSend, Spinner repeatMode,
                               TextView status) {
        // Listeners are cleared before rebinding so the setChecked calls in bind do not write
        // back. With no service or no preferences, everything stays disabled behind the waiting
        // message.
        timeStyle.bind(null, "", null);
        format.setEnabled(false);
        save.setEnabled(false);
        save.setOnClickListener(null);
        repeatMode.setOnItemSelectedListener(null);
        repeatMode.setEnabled(false);
        for (Switch control : List.of(timestamps, relative,
                swipeQuote, retainRecalled, enterSend)) {
            control.setOnCheckedChangeListener(null);
            control.setEnabled(false);
        }
        SharedPreferences preferences = null;
        try {
            if (active != null) {
                // A RuntimeException from here or any bind is caught below and shows the access
                // message. Controls bound before the failure stay enabled.
                preferences = active.getRemotePreferences("chat_options");
            }
            if (preferences == null) {
                status.setVisibility(View.VISIBLE);
                status.setText("等待 LSPosed 连接，连接后可修改开关。");
                return;
            }
            bind(preferences, timestamps, "timestamps", status);
            bind(preferences, relative, "relative_time", status);
            bindFormat(preferences, "time_format", format, save, status);
            timeStyle.bind(preferences, "time_format", status);
            bind(preferences, swipeQuote, "swipe_quote", status);
            bind(preferences, retainRecalled, "retain_recalled", status);
            bind(preferences, enterSend, "enter_send", status);
            bindRepeat(preferences, repeatMode);
            status.setVisibility(View.GONE);
        } catch (RuntimeException error) {
            status.setVisibility(View.VISIBLE);
            status.setText("当前 LSPosed 服务无法访问私信设置。");
        }
    }

    private static void bindRepeat(
            SharedPreferences preferences, Spinner mode) {
        List<String> values = List.of("off", "menu", "swipe");
        mode.setOnItemSelectedListener(null);
        // indexOf returns -1 for an unknown stored value, and Math.max turns that into position 0,
        // off. For example, a stored value of other selects 关闭.
        mode.setSelection(Math.max(0, values.indexOf(preferences.getString(
                "message_repeat", "off"))), false);
        mode.setEnabled(true);
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                String previous = preferences.getString(
                        "message_repeat", "off");
                String selected = values.get(position);
                // Spinners can report a selection after layout even when it was set in code, so an
                // unchanged value is not written. This write uses apply, so no failure is
                // reported.
                if (!selected.equals(previous)) {
                    preferences.edit().putString(
                            "message_repeat", selected).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    static void bindFormat(
            SharedPreferences preferences, String key,
            EditText format, Button save, TextView status) {
        format.setText(preferences.getString(key, "yyyy-MM-dd HH:mm:ss"));
        format.setEnabled(true);
        save.setEnabled(true);
        save.setOnClickListener(view -> {
            String pattern = format.getText().toString().trim();
            // Blank input, such as two spaces, trims to empty and is saved as the default pattern.
            // A pattern rejected by ChatTime.formatter is flagged on the field and not saved.
            if (pattern.isEmpty()) pattern = "yyyy-MM-dd HH:mm:ss";
            try {
                ChatTime.formatter(pattern);
            } catch (IllegalArgumentException error) {
                format.setError("格式无效，例如 yyyy-MM-dd HH:mm:ss");
                return;
            }
            boolean saved;
            try {
                // commit returns false if the write fails, and a RuntimeException counts as
                // failure too. Only on success is the field rewritten with the trimmed pattern.
                saved = preferences.edit().putString(key, pattern).commit();
            } catch (RuntimeException error) {
                saved = false;
            }
            if (saved) format.setText(pattern);
            status.setVisibility(View.VISIBLE);
            status.setText(saved ? "时间格式已保存" :
                    "设置保存失败。请重新打开此页后再试。");
        });
    }

    static void bind(
            SharedPreferences preferences, Switch control,
            String key, TextView status) {
        control.setOnCheckedChangeListener(null);
        // A missing key reads as false; the listener was cleared first so loading this value
        // triggers no write.
        control.setChecked(preferences.getBoolean(key, false));
        control.setEnabled(true);
        control.setOnCheckedChangeListener((buttonView, checked) -> {
            boolean saved;
            try {
                saved = preferences.edit()
                        .putBoolean(key, checked).commit();
            } catch (RuntimeException error) {
                saved = false;
            }
            // After a failed write the switch keeps its toggled state and is disabled; a later
            // render reloads it from preferences.
            if (!saved) {
                buttonView.setEnabled(false);
                status.setVisibility(View.VISIBLE);
                status.setText("设置保存失败。请重新打开此页后再试。");
            }
        });
    }

    private ChatSettingsPage() {
    }
}
