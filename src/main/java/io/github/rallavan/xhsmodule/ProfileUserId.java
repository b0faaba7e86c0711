/*
 * Adds two features to the host app through method hooks: the profile page's user ID, shown as a
 * tappable row under a label, and an extra row in a message-screen popup menu that opens a profile
 * from a typed ID. install resolves each feature's hook targets by reflection, and the hooks read
 * the "profile" remote preferences on every use, so switching a feature off takes effect without
 * reinstalling. The profile path runs from the onViewCreated hook to bindProfileView, then to
 * renderProfile on every layout pass. The menu path sets a ThreadLocal while the menu load method
 * runs, so the global PopupWindow.showAtLocation hook only edits popups shown inside that call.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class ProfileUserId {
    /**
     * SHOW and OPEN serve both as feature names passed to compat and as boolean keys in the
     * preferences, so the same string gates installation and runtime behaviour.
     */
    static final String SHOW = "show_user_id";
    static final String OPEN = "open_profile_by_id";
    private static final String TAG = "RedCatUserId";
    private static final String INDEX = "com.xingin.xhs.index.v2.IndexActivityV2";
    private static final String LABEL = "用 ID 打开主页";
    private static final String ID_ROW = "redcat_profile_user_id";
    private static final String MENU_ROW = "redcat_open_profile_by_id";
    private static final int MENU_ICON = 2131305306;
    private static final int MENU_TEXT = 2131305308;
    private static final int SEARCH_ICON = 2131239461;
    /**
     * matches() is used against this pattern, so a valid ID is exactly 24 hex characters with
     * nothing before or after.
     */
    private static final Pattern USER_ID = Pattern.compile("[0-9a-fA-F]{24}");

    static void install(XhsModule module, ClassLoader loader) {
        for (String feature : List.of(SHOW, OPEN)) {
            // Features already marked ready, or not allowed by compat, are skipped. Because mark
            // runs only after a successful install, a feature whose reflection lookup throws stays
            // unmarked; the failure is logged and the loop still tries the next feature.
            if (module.compat().ready(feature) || !module.compat().allows(feature)) continue;
            try {
                SharedPreferences preferences = module.getRemotePreferences("profile");
                if (SHOW.equals(feature)) installProfile(module, loader, preferences);
                else installMenu(module, loader, preferences);
                module.compat().mark(feature);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                module.log(Log.WARN, TAG, "用户 ID 入口挂载失败 " + feature, exception);
            }
        }
    }

    private static void installProfile(XhsModule module, ClassLoader loader, SharedPreferences preferences) throws ReflectiveOperationException {
        HostCompatibility compat = module.compat();
        Method created;
        // On host9572902 the fragment class is loaded directly from the loader; otherwise
        // compat.method resolves the same onViewCreated signature.
        if (compat.host9572902())
            created = loader.loadClass("com.xingin.matrix.v3.profile.page.ProfilePageV3Fragment")
                    .getMethod("onViewCreated", View.class, Bundle.class);
        else
            created = compat.method("com.xingin.matrix.v3.profile.page.ProfilePageV3Fragment", "onViewCreated", View.class, Bundle.class);
        Method arguments = created.getDeclaringClass().getMethod("getArguments");
        Method current = compat.host9572902() ? loader.loadClass("xr.f0").getMethod("x") : compat.method("wq.f0", "D");
        Class<?> account = current.getDeclaringClass();
        Field store = account.getField("a");
        // Checks that field a is a static field of its own declaring class's type (it is read with
        // get(null) later) and that current returns UserInfo. If either fails,
        // NoSuchMethodException is thrown and install leaves the feature unmarked instead of
        // hooking a mismatched host.
        if (store.getType() != account || !current.getReturnType().getName().equals("com.xingin.account.entities.UserInfo"))
            throw new NoSuchMethodException("profile current account");
        Method userId = current.getReturnType().getMethod("getUserid");
        module.hook(created).intercept(chain -> {
            // The original onViewCreated runs first so the fragment's view tree exists before the
            // label search.
            Object result = chain.proceed();
            Object argument = chain.getArg(0);
            if (!(argument instanceof View view)) return result;
            try {
                Bundle bundle = (Bundle) arguments.invoke(chain.getThisObject());
                String id = bundle == null ? null : bundle.getString("userId");
                // A missing or blank userId argument falls back to the account returned by
                // current, but only when the view sits in the INDEX activity; any other screen
                // without an ID is left untouched.
                if (id == null || id.isBlank()) {
                    Activity activity = activity(view.getContext());
                    if (activity == null || !INDEX.equals(activity.getClass().getName())) return result;
                    Object user = current.invoke(store.get(null));
                    id = user == null ? null : (String) userId.invoke(user);
                }
                // validated trims and lowercases the ID; an ID that is not 24 hex characters
                // becomes null and nothing is bound.
                id = validated(id);
                if (id != null) bindProfileView(view, id, preferences, module);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                module.log(Log.WARN, TAG, "读取主页用户 ID 失败");
            }
            return result;
        });
    }

    private static void bindProfileView(View root, String id, SharedPreferences preferences, XhsModule module) {
        // This listener runs renderProfile on every global layout, which lets the row appear once
        // the asynchronously filled label shows up. Exceptions are swallowed so a render failure
        // never escapes into layout dispatch.
        ViewTreeObserver.OnGlobalLayoutListener layout = () -> {
            try {
                renderProfile(root, id, preferences, module);
            } catch (RuntimeException ignored) {
            }
        };
        // The layout listener is removed on detach and added again on each attach, so it never
        // stays registered on an observer that the detached view no longer uses.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(layout);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
            }
        });
        // onViewAttachedToWindow does not fire for an attachment that already happened, so an
        // already attached root is registered directly here.
        if (root.isAttachedToWindow()) root.getViewTreeObserver().addOnGlobalLayoutListener(layout);
    }

    /**
     * Runs on every layout pass, so it must be idempotent. The tagged row is looked up first; if
     * it exists, only its visibility follows the preference, so at most one row is ever added per
     * root.
     */
    private static void renderProfile(View root, String id, SharedPreferences preferences, XhsModule module) {
        boolean enabled = preferences.getBoolean(SHOW, false);
        TextView existing = root.findViewWithTag(ID_ROW);
        if (existing != null) {
            int visibility = enabled ? View.VISIBLE : View.GONE;
            if (existing.getVisibility() != visibility) existing.setVisibility(visibility);
            return;
        }
        if (!enabled) return;
        // With prefix true, the label must start with the text and be longer than it, so the bare
        // label alone is ignored and a label that already carries its value is found.
        TextView label = findText(root, "小红书号", true);
        if (label == null) return;
        LinearLayout row = null;
        // 向上查找最近的纵向 LinearLayout，child 停在它的直接子视图上
        View child = label;
        // The walk stops at root, and root itself can still be chosen as row. If no vertical
        // LinearLayout lies on the path, nothing is added.
        for (; child != root && child.getParent() instanceof View parent; child = parent) {
            if (parent instanceof LinearLayout linear && linear.getOrientation() == LinearLayout.VERTICAL) {
                row = linear;
                break;
            }
        }
        if (row == null) return;
        TextView text = textLike(label, "用户 ID：" + id);
        text.setTag(ID_ROW);
        text.setContentDescription("用户 ID：" + id + "，点按复制");
        text.setOnClickListener(view -> {
            if (!preferences.getBoolean(SHOW, false)) return;
            ClipboardManager clipboard = view.getContext().getSystemService(ClipboardManager.class);
            if (clipboard == null) return;
            clipboard.setPrimaryClip(ClipData.newPlainText("用户 ID", id));
            RedCatToast.show(view.getContext(), "已复制用户 ID");
        });
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int[] labelLocation = new int[2];
        int[] rowLocation = new int[2];
        label.getLocationInWindow(labelLocation);
        row.getLocationInWindow(rowLocation);
        // Aligns the new row's left edge with the label inside the row. For example, label x=120,
        // row x=40 and padding 16 give a margin of 64; a negative result is clamped to 0.
        parameters.leftMargin = Math.max(0, labelLocation[0] - rowLocation[0] - row.getPaddingLeft());
        // Inserted right after the row's child that contains the label, so the ID sits directly
        // below that branch.
        row.addView(text, row.indexOfChild(child) + 1, parameters);
        module.log(Log.INFO, TAG, "已显示主页用户 ID");
    }

    /**
     * Returns null for null or malformed input. For example, " 5F3A…" with 24 hex digits after
     * trimming comes back lowercased; 23 or 25 characters, or any non-hex letter, gives null.
     */
    private static String validated(String id) {
        if (id == null) return null;
        id = id.strip();
        return USER_ID.matcher(id).matches() ? id.toLowerCase(Locale.ROOT) : null;
    }

    private static void installMenu(XhsModule module, ClassLoader loader, SharedPreferences preferences) throws ReflectiveOperationException {
        Method build = loader.loadClass("com.xingin.android.xhscomm.router.Routers").getMethod("build", String.class);
        // open is looked up on build's return type, so the router object returned by build can be
        // opened with a Context.
        Method open = build.getReturnType().getMethod("open", Context.class);
        Class<?> menu = loader.loadClass("com.xingin.im.v2.message.views.MenuView");
        Class<? extends View> itemClass = loader.loadClass("com.xingin.im.v2.message.views.MenuItemView").asSubclass(View.class);
        Constructor<? extends View> itemConstructor = itemClass.getConstructor(Context.class, AttributeSet.class, int.class);
        HostCompatibility compatibility = module.compat();
        boolean host9572902 = compatibility.host9572902();
        // 其他宿主版本：分隔线构造器和图标资源在运行时解析
        boolean otherHost = !host9572902 && !compatibility.baselineHost();
        Class<?> marker = loader.loadClass("kotlin.jvm.internal.DefaultConstructorMarker");
        // This is the Kotlin default-argument constructor shape (Context, AttributeSet, int, int,
        // DefaultConstructorMarker), which addMenuRow later calls with a mask and a null marker.
        Constructor<? extends View> dividerConstructor = otherHost ? null : loader.loadClass(
                        host9572902 ? "gi8.d" : "dl8.d")
                .asSubclass(View.class)
                .getConstructor(Context.class, AttributeSet.class, int.class, int.class, marker);
        Method load;
        if (host9572902) load = menu.getDeclaredMethod("e4", View.class, View.class);
        else load = compatibility.method(menu, "g4", View.class, View.class);
        // The binding fields are used on host9572902 and other hosts. On the baseline host binding
        // stays null, and addMenuRow finds the label and icon through findViewById.
        MenuRowBinding binding = host9572902 || otherHost ? MenuRowBinding.resolve(itemClass) : null;
        Method showPopup = PopupWindow.class.getMethod("showAtLocation", View.class, int.class, int.class, int.class);
        ThreadLocal<Activity> hostActivity = new ThreadLocal<>();
        // The menu load hook only edits popups on the main thread of the INDEX activity. The
        // ThreadLocal is set for the duration of proceed and always removed in finally, so
        // showAtLocation calls made outside this load are never touched.
        module.hook(load).intercept(chain -> {
            Object receiver = chain.getThisObject();
            if (!(receiver instanceof View view) || Looper.myLooper() != Looper.getMainLooper())
                return chain.proceed();
            Activity activity = activity(view.getContext());
            if (activity == null || !INDEX.equals(activity.getClass().getName())) return chain.proceed();
            try {
                hostActivity.set(activity);
                return chain.proceed();
            } finally {
                hostActivity.remove();
            }
        });
        // The row is added before proceed, so it is already in place when the popup appears. Any
        // failure is logged and the popup is still shown unchanged.
        module.hook(showPopup).intercept(chain -> {
            try {
                Activity activity = hostActivity.get();
                if (activity != null && preferences.getBoolean(OPEN, false)
                        && chain.getThisObject() instanceof PopupWindow popup && popup.getContentView() != null)
                    addMenuRow(module, popup, activity, preferences, build, open, itemConstructor, dividerConstructor, binding, marker, otherHost);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                module.log(Log.WARN, TAG, "用户 ID 菜单插入失败");
            }
            return chain.proceed();
        });
        module.log(Log.INFO, TAG, "主页和消息用户 ID 入口已挂载");
    }

    private static void addMenuRow(XhsModule module, PopupWindow popup, Activity activity, SharedPreferences preferences, Method build, Method open, Constructor<? extends View> itemConstructor, Constructor<? extends View> dividerConstructor, MenuRowBinding rowBinding, Class<?> marker, boolean otherHost) throws ReflectiveOperationException {
        View contentView = popup.getContentView();
        // The tag check stops a second row from being added when the same popup content is shown
        // again.
        if (contentView.findViewWithTag(MENU_ROW) != null) return;
        TextView groupChat = findText(contentView, "创建群聊", false);
        TextView broadcast = findText(contentView, "群聊广场", false);
        TextView scanText = findText(contentView, "扫一扫", false);
        // All three known entries must be present, which confirms this popup is the expected plus
        // menu before anything is changed.
        if (groupChat == null || broadcast == null || scanText == null) return;
        View scanRow = scanText;
        // Climbs from the scan label up to the enclosing menu item view; the check after the loop
        // rejects the case where the walk ran out of parents without finding one.
        while (scanRow.getParent() instanceof View parent && !itemConstructor.getDeclaringClass().isInstance(scanRow))
            scanRow = parent;
        if (!itemConstructor.getDeclaringClass().isInstance(scanRow) || !(scanRow.getParent() instanceof LinearLayout container))
            return;
        ViewGroup.LayoutParams parameters = scanRow.getLayoutParams();
        if (!(parameters instanceof LinearLayout.LayoutParams scanParameters)) return;
        int index = container.indexOfChild(scanRow);
        // The view just before the scan row must be a separator of height 1; its class and layout
        // params are copied for the new separator.
        if (index < 1) return;
        View previousSeparator = container.getChildAt(index - 1);
        parameters = previousSeparator.getLayoutParams();
        if (!(parameters instanceof LinearLayout.LayoutParams separatorParameters) || separatorParameters.height != 1)
            return;
        Constructor<? extends View> separator;
        if (dividerConstructor != null) {
            if (!dividerConstructor.getDeclaringClass().isInstance(previousSeparator)) return;
            separator = dividerConstructor;
        } else {
            separator = previousSeparator.getClass()
                    .getConstructor(Context.class, AttributeSet.class, int.class, int.class, marker);
        }
        // The item is built with a null AttributeSet and style 0, so all styling below is copied
        // from the scan entry.
        View item = itemConstructor.newInstance(scanRow.getContext(), null, 0);
        Object binding = rowBinding == null ? null : rowBinding.root().get(item);
        Object label = rowBinding == null ? item.findViewById(MENU_TEXT) : rowBinding.label().get(binding);
        Object icon = rowBinding == null ? item.findViewById(MENU_ICON) : rowBinding.icon().get(binding);
        if (!(label instanceof TextView text) || !(icon instanceof ImageView image)) return;
        text.setText(LABEL);
        text.setTextColor(scanText.getTextColors());
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, scanText.getTextSize());
        text.setTypeface(scanText.getTypeface());
        // 图标取自宿主自带的资源
        int source;
        // On other hosts the drawable is looked up by name in the host package, and getIdentifier
        // returns 0 when it is absent. The check below then aborts before anything is added to the
        // container.
        if (otherHost) {
            source = item.getResources().getIdentifier(
                    "xhs_theme_icon_search_grey_25", "drawable", "com.xingin.xhs");
        } else if (rowBinding == null) {
            source = SEARCH_ICON;
        } else {
            source = 2131243548;
        }
        if (source == 0) return;
        image.setImageResource(source);
        // The icon is tinted with the scan entry's text color so it matches the neighbouring rows.
        image.setColorFilter(scanText.getCurrentTextColor());
        item.setTag(MENU_ROW);
        item.setContentDescription(LABEL);
        item.setOnClickListener(view -> {
            popup.dismiss();
            // The preference is checked again at tap time, since it can change while the popup is
            // open.
            if (preferences.getBoolean(OPEN, false)) showInput(activity, build, open);
        });
        // The separator and item are appended at the end of the container, each with a copy of the
        // existing separator's or scan row's layout params.
        container.addView(separator.newInstance(
                previousSeparator.getContext(), null, 0, 6, null),
                new LinearLayout.LayoutParams(separatorParameters));
        container.addView(item, new LinearLayout.LayoutParams(scanParameters));
        module.log(Log.INFO, TAG, "已插入原生样式的用户 ID 菜单项");
    }

    /**
     * root is the item's binding field; label and icon are public fields on the binding type, read
     * from that binding object.
     */
    private record MenuRowBinding(Field root, Field label, Field icon) {
        static MenuRowBinding resolve(Class<?> itemClass) throws ReflectiveOperationException {
            List<Field> candidates = Arrays.stream(itemClass.getDeclaredFields())
                    .filter(field -> field.getType().getName()
                            .equals("com.xingin.im.databinding.ImMsgMenuItemLayoutBinding"))
                    .toList();
            // A single field of the binding type is chosen by type. With none or several, the
            // field named b is used, and getDeclaredField throws if it is absent.
            Field root = candidates.size() == 1 ? candidates.get(0) : itemClass.getDeclaredField("b");
            Field label = root.getType().getField("d");
            Field icon = root.getType().getField("c");
            // A type mismatch throws here, inside install, so the menu feature stays unmarked
            // instead of failing later at popup time.
            if (!TextView.class.isAssignableFrom(label.getType())
                    || !ImageView.class.isAssignableFrom(icon.getType()))
                throw new NoSuchFieldException("消息加号菜单行的图标或文字不匹配");
            // Only root needs setAccessible because label and icon were found with getField, which
            // returns public fields only.
            root.setAccessible(true);
            return new MenuRowBinding(root, label, icon);
        }
    }

    private static void showInput(Activity activity, Method build, Method open) {
        // Skips showing a dialog on an activity that is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout content = SettingsUi.column(activity);
        EditText input = SettingsUi.field(activity);
        input.setHint("输入 24 位用户 ID");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        content.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SettingsUi.dp(activity, 48)));
        Button confirm = SettingsUi.button(activity, "打开主页", true);
        Dialog dialog = SettingsPanel.show(activity, "用 ID 打开主页", content, confirm, false);
        confirm.setOnClickListener(view -> {
            String id = validated(input.getText().toString());
            // Invalid input shows an inline error and keeps the dialog open for correction.
            if (id == null) {
                input.setError("请输入 24 位用户 ID（0–9、A–F）");
                return;
            }
            try {
                Object router = build.invoke(null, "xhsdiscover://user/" + id);
                // The dialog closes only when open returns Boolean.TRUE. A false, null or
                // exception leaves it open with an error.
                if (Boolean.TRUE.equals(open.invoke(router, activity))) dialog.dismiss();
                else input.setError("无法打开用户主页");
            } catch (ReflectiveOperationException | RuntimeException exception) {
                input.setError("无法打开用户主页");
            }
        });
    }

    /**
     * Copies color, pixel text size and typeface from the source so the new row matches the label
     * it sits under.
     */
    private static TextView textLike(TextView source, String text) {
        TextView result = new TextView(source.getContext());
        result.setText(text);
        result.setTextColor(source.getTextColors());
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
        result.setTypeface(source.getTypeface());
        result.setFocusable(true);
        return result;
    }

    private static TextView findText(View root, String text, boolean prefix) {
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        // Breadth-first search, so the shallowest match wins. At most 400 views are inspected,
        // which bounds the cost on each layout pass over large trees.
        for (int inspected = 0; !queue.isEmpty() && inspected < 400; inspected++) {
            View view = queue.removeFirst();
            if (view instanceof TextView candidate) {
                String content = candidate.getText().toString();
                if (prefix ? content.startsWith(text) && content.length() > text.length() : text.equals(content))
                    return candidate;
            }
            if (view instanceof ViewGroup group)
                for (int index = 0; index < group.getChildCount(); index++) queue.add(group.getChildAt(index));
        }
        return null;
    }

    private static Activity activity(Context context) {
        // Unwraps up to 8 ContextWrapper layers looking for an Activity. A deeper chain or a
        // non-wrapper base context gives null.
        for (int depth = 0; depth < 8 && context instanceof ContextWrapper wrapper; depth++) {
            if (context instanceof Activity activity) return activity;
            context = wrapper.getBaseContext();
        }
        return null;
    }

    private ProfileUserId() {
    }
}
