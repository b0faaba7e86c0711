/*
 * Hosts a bottom-sheet settings screen with a home menu that can be searched and several
 * sub-pages, all swapped into one ScrollView by showPage. onCreate builds the shell, reads
 * compatibility status from the launching intent and restores the saved page and query. When the
 * intent carries a ResultReceiver channel, the screen sends it a reply receiver; later status
 * replies refresh every label registered through bindCompatibilityLabel and the note-time default
 * size. Window insets and the soft keyboard feed resize, which keeps the sheet between the system
 * bars and above the keyboard.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Sub-classes can override initialPage to open straight on a sub-page instead of the home menu.
 */
public class RedCatSettings extends Activity {

    private static final String MODULE = "io.github.rallavan.xhsmodule";
    private static final String PAGE_KEY = "redcat_page";
    private static final String QUERY_KEY = "redcat_query";
    private static final String TELEGRAM_CHANNEL = "examplechannel";
    private static final Uri CHANNEL_APP_LINK = Uri.parse(
            "tg://resolve?domain=" + TELEGRAM_CHANNEL);
    private static final Uri CHANNEL_WEB_LINK = Uri.parse(
            "https://t.me/" + TELEGRAM_CHANNEL);

    /**
     * Static menu model rendered by renderMenu; each entry's caption is searched along with its
     * group and entry titles but never displayed.
     */
    private static final List<Group> GROUPS = List.of(
            new Group("聊天", List.of(
                    new Entry("私信", "消息时间、左滑引用、防撤回、气泡美化、内置气泡、自定义颜色、消息文字",
                            Page.CHAT))),
            new Group("浏览", List.of(
                    new Entry("首页与笔记", "图文笔记 AI 评论、帖子时间、点赞收藏评论数量", Page.FEED),
                    new Entry("个人主页", "用户 ID、按 ID 打开主页、下载背景图", Page.PROFILE))),
            new Group("工具", List.of(
                    new Entry("AI 设置", "模型与连通性", Page.AI),
                    new Entry("插件库", "导入与查看", Page.PLUGINS))));

    /**
     * Each constant's title becomes the header text when that page is shown, and its name() is
     * what gets written to the saved-state bundle.
     */
    protected enum Page {
        HOME("小红猫"),
        CHAT("私信"),
        PROFILE("个人主页"),
        FEED("首页与笔记"),
        AI("AI 设置"),
        PLUGINS("插件库");

        final String title;

        Page(String title) {
            this.title = title;
        }
    }

    /**
     * Weak keys let label views from rebuilt pages be collected without explicit removal, while
     * live views still get refreshed by updateCompatibility.
     */
    private final WeakHashMap<TextView, StatusLabel> statusLabels = new WeakHashMap<>();

    private FrameLayout scrim;
    private LinearLayout sheet;
    private TextView title;
    private TextView back;
    private ScrollView scroll;
    private LinearLayout menu;
    private LinearLayout homeBody;
    private LinearLayout aiBody;
    private LinearLayout pluginBody;
    private TimeStyle.Fields noteTimeStyle;
    /**
     * Null means no status has arrived yet; incompatible then reports every tracked key as
     * missing.
     */
    private Set<String> missing;
    /**
     * Incremented for each readCompatibility call, so a reply receiver can tell whether it still
     * belongs to the latest request.
     */
    private int statusRequest;
    private int insetTop;
    private int insetBottom;
    private int keyboardBottom;
    private float noteTimeDefaultSp;
    /**
     * Scroll offset of the home menu, saved on leaving HOME and restored on return, because the
     * cached home body keeps its views but the ScrollView is refilled.
     */
    private int homeScroll;
    private Page page;
    private String query = "";
    private AiSettingsPage ai;
    private PluginLibraryPage plugins;

    protected Page initialPage() {
        return Page.HOME;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // ALWAYS_HIDDEN keeps the keyboard closed on entry, and ADJUST_RESIZE matters on older
        // platforms, where the inset listener reports no keyboard height.
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        buildShell();
        // Compatibility is read before showPage, so the first header label is built from the
        // launching intent's status.
        readCompatibility(getIntent());
        // On API 33+ back goes through the dispatcher; onBackPressed covers older releases, and
        // both routes reach navigateBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::navigateBack);
        Page initial = initialPage();
        if (saved != null) {
            String stored = saved.getString(PAGE_KEY, initial.name());
            // A stored "BUBBLE" is mapped to CHAT; any other stored name must match a Page
            // constant, or valueOf throws IllegalArgumentException.
            initial = "BUBBLE".equals(stored)
                    ? Page.CHAT : Page.valueOf(stored);
            query = saved.getString(QUERY_KEY, "");
        }
        showPage(initial);
        // Entry animation: the sheet starts 40dp lower and partly transparent, then slides up over
        // 210 ms.
        sheet.setTranslationY(SettingsUi.dp(this, 40));
        sheet.setAlpha(.75f);
        sheet.animate().translationY(0).alpha(1).setDuration(210).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readCompatibility(intent);
    }

    private void buildShell() {
        scrim = new FrameLayout(this);
        scrim.setBackgroundColor(0x40000000);
        scrim.setOnClickListener(view -> finish());

        sheet = SettingsUi.column(this);
        // Consuming clicks on the sheet stops them from reaching the scrim, whose click listener
        // closes the screen.
        sheet.setClickable(true);
        sheet.setFocusableInTouchMode(true);
        GradientDrawable sheetBackground = SettingsUi.shape(this, SettingsUi.SURFACE, 0, 0);
        float radius = SettingsUi.dp(this, 20);
        // Only the two top corners are rounded; the last four radii keep the bottom edge square
        // against the screen bottom.
        sheetBackground.setCornerRadii(new float[]{radius, radius, radius,
                radius, 0, 0, 0, 0});
        sheet.setBackground(sheetBackground);
        scrim.addView(sheet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        // The sheet height depends on the scrim height, so any layout change reruns resize.
        scrim.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> resize());
        scrim.setOnApplyWindowInsetsListener((view, insets) -> {
            // API 30+ reads typed insets, including the keyboard; older releases take the
            // system-window top and stable bottom and report no keyboard height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                insetTop = bars.top;
                insetBottom = bars.bottom;
                keyboardBottom = insets.getInsets(
                        WindowInsets.Type.ime()).bottom;
                // Side insets go on the sheet as padding, while top and bottom are handled through
                // the height and margin in resize.
                sheet.setPadding(bars.left, 0, bars.right, 0);
            } else {
                insetTop = insets.getSystemWindowInsetTop();
                insetBottom = insets.getStableInsetBottom();
                keyboardBottom = 0;
            }
            resize();
            return insets;
        });

        FrameLayout header = new FrameLayout(this);
        back = icon("‹", "返回", this::navigateBack);
        header.addView(back, new FrameLayout.LayoutParams(
                SettingsUi.dp(this, 48), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        title = SettingsUi.text(this, "", 16, SettingsUi.INK, false);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        header.addView(icon("×", "关闭设置", this::finish),
                new FrameLayout.LayoutParams(SettingsUi.dp(this, 48),
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
        sheet.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                SettingsUi.dp(this, 52)));

        scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setPadding(SettingsUi.dp(this, 14), SettingsUi.dp(this, 10),
                SettingsUi.dp(this, 14), SettingsUi.dp(this, 16));
        scroll.setVerticalScrollBarEnabled(false);
        sheet.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        setContentView(scrim);
    }

    /**
     * Fits the sheet between the top inset and whichever is taller, the bottom bar or the
     * keyboard. Example: scrim 2000, top 80, bottom 40, keyboard 0 gives 1880, shrunk to 1730 at
     * 92%; with an 800px keyboard it is 1120 and is not shrunk.
     */
    private void resize() {
        int bottom = Math.max(insetBottom, keyboardBottom);
        int height = scrim.getHeight() - insetTop - bottom;
        // Before the first layout the scrim height is 0, so nothing is changed until a real size
        // exists.
        if (height <= 0)
            return;
        // The 92% shrink leaves a strip of scrim above the sheet; it is skipped while the keyboard
        // is open, so no vertical space is lost.
        if (keyboardBottom <= insetBottom)
            height = Math.round(height * .92f);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) sheet.getLayoutParams();
        // Layout params are set again only on a real change, because setLayoutParams triggers a
        // new layout, and that would fire the layout listener and call resize once more.
        if (params.height != height || params.bottomMargin != bottom) {
            params.height = height;
            params.bottomMargin = bottom;
            sheet.setLayoutParams(params);
        }
    }

    private TextView icon(String text, String description, Runnable action) {
        TextView icon = SettingsUi.text(this, text, 28, SettingsUi.INK, false);
        icon.setGravity(Gravity.CENTER);
        icon.setContentDescription(description);
        icon.setBackground(SettingsUi.ripple(this, 0, 24, 0));
        icon.setOnClickListener(view -> action.run());
        return icon;
    }

    /**
     * Swaps the body in the ScrollView. HOME, AI and PLUGINS bodies are built once and reused;
     * CHAT, PROFILE and FEED are rebuilt on every visit. Showing the current page again does
     * nothing.
     */
    private void showPage(Page destination) {
        Page previous = page;
        if (previous == destination)
            return;
        if (previous == Page.HOME)
            homeScroll = scroll.getScrollY();
        // Leaving any page hides the keyboard, so a field on the old page cannot leave it open
        // over the new one.
        if (previous != null)
            getSystemService(InputMethodManager.class).hideSoftInputFromWindow(
                    sheet.getWindowToken(), 0);
        page = destination;
        // FLAG_SECURE is added before the AI body is built and cleared at the end for every other
        // page, so only the AI page is kept out of screenshots and recents.
        if (page == Page.AI)
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
        back.setVisibility(page == Page.HOME ? View.INVISIBLE : View.VISIBLE);
        bindCompatibilityLabel(title, page.title,
                page == Page.PLUGINS ? "plugin_host" : null);
        scroll.removeAllViews();
        LinearLayout body = switch (page) {
            case HOME -> {
                if (homeBody == null)
                    homeBody = createHome();
                yield homeBody;
            }
            case CHAT -> ChatSettingsPage.create(this);
            case PROFILE -> ProfileSettingsPage.create(this);
            case FEED -> NoteSettings.create(this);
            case AI -> {
                if (ai == null)
                    ai = new AiSettingsPage(this);
                if (aiBody == null)
                    aiBody = ai.createView();
                yield aiBody;
            }
            case PLUGINS -> {
                if (plugins == null)
                    plugins = new PluginLibraryPage(this);
                if (pluginBody == null)
                    pluginBody = plugins.createView();
                yield pluginBody;
            }
        };
        // The AI page is told whether it is on screen even while it stays cached and off screen.
        if (ai != null)
            ai.setVisible(page == Page.AI);
        scroll.addView(body);
        sheet.requestFocus();
        int restore = page == Page.HOME ? homeScroll : 0;
        // Posted so the scroll runs after the new body has been laid out; scrolling right away
        // would be clamped to the still-empty content.
        scroll.post(() -> scroll.scrollTo(0, restore));
        if (previous != null) {
            // Going back to HOME slides in from the left, while moving deeper slides in from the
            // right; the first page shown is not animated.
            body.setTranslationX(SettingsUi.dp(this,
                    page == Page.HOME ? -16 : 16));
            body.setAlpha(.65f);
            body.animate().translationX(0).alpha(1)
                    .setDuration(160).start();
        }
        if (page != Page.AI)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private LinearLayout createHome() {
        LinearLayout home = SettingsUi.column(this);
        LinearLayout channel = menuRow("Telegram 频道", this::openTelegramChannel);
        channel.setBackground(SettingsUi.ripple(this, 0xffffffff, 16, 0));
        home.addView(channel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        EditText search = SettingsUi.field(this);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setBackground(SettingsUi.shape(this, 0xffeeeeee, 24, 0));
        search.setPadding(SettingsUi.dp(this, 16), 0, SettingsUi.dp(this, 16), 0);
        search.setHint("搜索设置");
        // The restored query is set before the watcher is attached, so restoring it does not run
        // renderMenu twice.
        search.setText(query);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                -1, SettingsUi.dp(this, 46));
        searchParams.topMargin = SettingsUi.dp(this, 12);
        home.addView(search, searchParams);

        menu = SettingsUi.column(this);
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuParams.topMargin = SettingsUi.dp(this, 12);
        home.addView(menu, menuParams);
        // renderMenu needs the menu field, which is assigned just above; it must not run before
        // createHome.
        renderMenu();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                query = text.toString();
                renderMenu();
            }

            @Override
            public void afterTextChanged(Editable edited) {
            }
        });
        return home;
    }

    /**
     * Rebuilds the menu from GROUPS for the current query, case-insensitively. Example: "AI"
     * matches the AI settings entry, and also the home and notes entry, whose caption mentions AI
     * comments. A blank query matches every entry.
     */
    private void renderMenu() {
        menu.removeAllViews();
        String filter = query.trim().toLowerCase(Locale.ROOT);
        for (Group group : GROUPS) {
            LinearLayout entries = SettingsUi.column(this);
            entries.setBackground(SettingsUi.shape(this, 0xffffffff, 16, 0));
            entries.setClipToOutline(true);
            for (Entry entry : group.entries()) {
                String searchable = (group.title() + ' ' + entry.title()
                        + ' ' + entry.caption()).toLowerCase(Locale.ROOT);
                if (!searchable.contains(filter))
                    continue;
                // Dividers go only between rows, so a group filtered down to one entry has none.
                if (entries.getChildCount() > 0) {
                    View divider = new View(this);
                    divider.setBackgroundColor(SettingsUi.LINE);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            -1, 1);
                    dividerParams.setMarginStart(SettingsUi.dp(this, 16));
                    entries.addView(divider, dividerParams);
                }
                entries.addView(menuRow(entry.title(), () -> showPage(entry.page())),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // A group whose entries were all filtered out is left out completely, title included.
            if (entries.getChildCount() > 0)
                SettingsUi.addGroup(menu, group.title(), entries);
        }
        // When no group survives the filter, a single hint line takes the place of the menu.
        if (menu.getChildCount() == 0)
            menu.addView(SettingsUi.text(this, "没有匹配的设置", 14, SettingsUi.MUTED, false));
    }

    private LinearLayout menuRow(String text, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(SettingsUi.dp(this, 16), 0, SettingsUi.dp(this, 16), 0);
        row.setMinimumHeight(SettingsUi.dp(this, 54));
        row.setBackground(SettingsUi.ripple(this, 0xffffffff, 0, 0));
        row.setOnClickListener(view -> action.run());
        row.setFocusable(true);
        row.addView(SettingsUi.text(this, text, 16, SettingsUi.INK, false),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(SettingsUi.text(this, "›", 22, 0xffaaaaaa, false));
        return row;
    }

    /**
     * Tries the Telegram app link first and falls back to the web link; a toast appears only if
     * both fail.
     */
    private void openTelegramChannel() {
        if (openChannelLink(CHANNEL_APP_LINK)
                || openChannelLink(CHANNEL_WEB_LINK))
            return;
        RedCatToast.show(this, "无法打开 Telegram 频道");
    }

    private boolean openChannelLink(Uri link) {
        try {
            // BROWSABLE limits the handlers to those that accept links from a browser context; a
            // missing handler or a refused start counts as failure.
            startActivity(new Intent(Intent.ACTION_VIEW, link)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    /**
     * Back moves from any sub-page to HOME and closes the screen only from HOME.
     */
    private void navigateBack() {
        if (page == Page.HOME) {
            finish();
            return;
        }
        showPage(Page.HOME);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The page name is read back by Page.valueOf in onCreate, so renaming a constant breaks
        // restoring older saved states.
        out.putString(PAGE_KEY, page.name());
        out.putString(QUERY_KEY, query);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Results are forwarded only once the plugin page exists, since that page is what starts
        // activities for a result.
        if (plugins != null)
            plugins.onActivityResult(code, result, data);
    }

    @Override
    protected void onDestroy() {
        if (ai != null)
            ai.close();
        super.onDestroy();
    }

    /**
     * One titled section of the home menu; its title is also searched.
     */
    private record Group(String title, List<Entry> entries) {
    }

    private record Entry(String title, String caption, Page page) {
    }

    /**
     * Registers the note-time style fields and gives them the latest default size at once; later
     * status updates push new values through the same field.
     */
    void bindNoteTimeStyle(TimeStyle.Fields style) {
        noteTimeStyle = style;
        style.showDefaultSize(noteTimeDefaultSp);
    }

    /**
     * Launches this screen by explicit class name from another activity, passing the compatibility
     * snapshot as extras plus the channel that readCompatibility uses to ask for fresh status.
     * Returns false instead of throwing when the start is not possible.
     */
    static boolean open(Activity source, HostCompatibility compatibility) {
        try {
            source.startActivity(new Intent()
                    .setClassName(MODULE,
                            "io.github.rallavan.xhsmodule.RedCatSettings")
                    .putExtras(compatibility.snapshot())
                    .putExtra("redcat_compat_channel",
                            compatibility.settingsChannel()));
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Untracked keys are never incompatible; tracked keys count as incompatible while no status is
     * known or when they appear in the missing set.
     */
    boolean incompatible(String key) {
        return HostCompatibility.tracks(key) && (missing == null
                || missing.contains(key));
    }

    /**
     * Tracked keys are remembered per view so updateCompatibility can redraw the label; passing an
     * untracked key unregisters the view.
     */
    void bindCompatibilityLabel(TextView view, CharSequence title,
            String key) {
        if (HostCompatibility.tracks(key))
            statusLabels.put(view, new StatusLabel(title, key));
        else
            statusLabels.remove(view);
        view.setText(CompatibilityLabel.text(this, title, key));
    }

    /**
     * Without a channel the status is reset to null; with one, the intent extras serve as the
     * first status and a fresh reply receiver is sent back through the channel.
     */
    private void readCompatibility(Intent intent) {
        int request = ++statusRequest;
        Parcelable channel = intent.getParcelableExtra(
                "redcat_compat_channel");
        boolean hasChannel = channel instanceof ResultReceiver;
        updateCompatibility(hasChannel ? intent.getExtras() : null);
        if (!hasChannel)
            return;
        // Replies run on the main looper, so updateCompatibility always touches views on the UI
        // thread.
        ResultReceiver receiver = new ResultReceiver(new Handler(
                Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle values) {
                // Ignore replies to an older request or after the screen is gone
                if (request == statusRequest && !isFinishing()
                        && !isDestroyed())
                    updateCompatibility(values);
            }
        };
        Bundle message = new Bundle();
        message.putParcelable("redcat_compat_channel",
                HostCompatibility.remoteReceiver(receiver));
        ((ResultReceiver) channel).send(0, message);
    }

    /**
     * Null status resets the default size to 0 and missing to null, then redraws every live
     * registered label with the new state.
     */
    private void updateCompatibility(Bundle status) {
        noteTimeDefaultSp = status == null ? 0
                : status.getFloat("note_time_native_sp");
        if (noteTimeStyle != null)
            noteTimeStyle.showDefaultSize(noteTimeDefaultSp);
        ArrayList<String> values = status == null ? null
                : status.getStringArrayList(
                        "redcat_compat_missing");
        // Set.copyOf drops duplicates and keeps the set from changing afterwards.
        missing = values == null ? null : Set.copyOf(values);
        statusLabels.forEach((view, label) -> view.setText(
                CompatibilityLabel.text(this, label.title(), label.key())));
    }

    /**
     * Label text and key kept per view, so the label can be rebuilt when compatibility status
     * changes.
     */
    private record StatusLabel(CharSequence title, String key) {
    }
}
