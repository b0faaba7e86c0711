/*
 * Adds a settings row as the first entry of the host app's native sidebar list and opens the
 * module's settings when that row is tapped. `install` resolves the host's classes, methods and
 * fields by reflection and checks their types. It then hooks four host methods that cooperate
 * through shared state. The update hook records the adapter, row list and source string in a
 * per-thread slot. The write hook uses that slot to prepend the new row. The bind hook puts the
 * module logo on that row's icon, and the click hook swaps in a callback that opens the settings.
 * Weak collections track which row objects and views were injected or given the logo.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 将小红猫设置入口作为首项插入小红书原生侧栏列表，点击后打开小红猫设置。
 */
final class HomeSettingsEntry {
    /** 宿主侧栏图标视图的回退资源 id，仅在宿主资源为基线时使用。 */
    private static final int NATIVE_ICON_ID = 2131303017;
    /** 插入侧栏的条目标识。 */
    private static final String ITEM_TAG = "io.github.example.xhsmodule.settings";
    private static final String TAG = "RedCatSidebar";
    private static final String TITLE = "小红猫";
    /** 基线宿主的侧栏绑定目标。 */
    private static final HostDexScanner.Sidebar BASELINE = new HostDexScanner.Sidebar(
            HostCompatibility.SIDEBAR_UPDATE,
            "f",
            new HostDexScanner.MethodId("com.drakeet.multitype.MultiTypeAdapter",
                    "N0", "(Ljava/util/List;)V"),
            "zsd.k", "zsd.e",
            new HostDexScanner.MethodId("atd.c", "onBindViewHolder",
                    "(Landroidx/recyclerview/widget/RecyclerView$ViewHolder;Ljava/lang/Object;Ljava/util/List;)V"),
            new HostDexScanner.MethodId("l97.c", "d",
                    "(Lec7/e;Landroid/view/View;Lec7/i;Ll97/d;Lkotlin/jvm/functions/Function0;)V"),
            "c", "f", java.util.List.of("a", "b"));

    /**
     * Any reflective lookup or type check that fails throws before the first hook is added. A
     * failure at any point is caught at the end, where every hook added so far is removed.
     */
    static void install(XhsModule module, ClassLoader loader) {
        ArrayList<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            HostCompatibility compatibility = module.compat();
            // A baseline host uses the fixed targets in BASELINE, and any other host uses what the
            // compatibility scan found. A null result means no sidebar was located, so nothing is
            // hooked and "sidebar" is never marked.
            HostDexScanner.Sidebar sidebar = compatibility.baselineHost() ? BASELINE : compatibility.sidebar();
            if (sidebar == null) return;
            Class<?> sidebarView = Class.forName(sidebar.update().owner(), false, loader);
            Method update = method(loader, sidebar.update());
            Method adapterGetter = sidebarView.getDeclaredMethod("getAdapter");
            Method presenterGetter = sidebarView.getDeclaredMethod("getPresenter");
            Field rowsField = field(presenterGetter.getReturnType(), sidebar.rows());
            Class<?> adapterBase = Class.forName(sidebar.write().owner(), false, loader);
            Class<?> item = Class.forName(sidebar.item(), false, loader);
            // The data, corner and source fields are read from the grandparent of the row class,
            // so they are resolved on itemBase and not on the row class itself.
            Class<?> itemBase = item.getSuperclass().getSuperclass();
            Class<?> gap = Class.forName(sidebar.gap(), false, loader);
            Class<?> viewHolder = Class.forName("androidx.recyclerview.widget.RecyclerView$ViewHolder",
                    false, loader);
            Method write = method(loader, sidebar.write());
            Method bind = method(loader, sidebar.bind());
            Method click = method(loader, sidebar.click());
            // The click method's first parameter type is the object stored in the row's data
            // field, and its fifth is the callback type that the proxy below implements.
            Class<?> dataType = click.getParameterTypes()[0];
            Class<?> clickCallback = click.getParameterTypes()[4];
            Class<?> unitType = Class.forName("kotlin.Unit", false, loader);
            // The proxy's invoke must return this single static Unit instance; uniqueField throws
            // when zero fields or more than one field match.
            Object unit = uniqueField(unitType, field -> Modifier.isStatic(field.getModifiers())
                    && field.getType() == unitType).get(null);
            Field itemView = viewHolder.getField("itemView");
            Constructor<?> newRow = item.getConstructor();
            Constructor<?> newGap = gap.getConstructor();
            Constructor<?> newData = dataType.getConstructor();
            Method tagSetter = dataType.getMethod("e", String.class);
            Method mapSetter = dataType.getMethod("f", HashMap.class);
            // The text field is the one field on the row's superclass whose type declares a String
            // field named zhTW; its type then supplies the text object.
            Field textField = uniqueField(item.getSuperclass(), field -> Arrays.stream(field.getType()
                    .getDeclaredFields()).anyMatch(candidate -> candidate.getName().equals("zhTW")
                    && candidate.getType() == String.class));
            Class<?> text = textField.getType();
            Constructor<?> newText = text.getConstructor();
            // One text object carrying TITLE under all four keys is shared by every injected row.
            Object titleText = newText.newInstance();
            for (String fieldName : java.util.List.of("key", "zh", "zhTW", "en")) {
                field(text, fieldName).set(titleText, TITLE);
            }
            Field dataField = field(itemBase, sidebar.dataField());
            Field firstCorner = field(itemBase, sidebar.corners().get(0));
            Field lastCorner = field(itemBase, sidebar.corners().get(1));
            Field sourceField = field(itemBase, sidebar.source());
            // The lookups above matched only names and descriptors, so the field and return types
            // are compared here as well. A mismatch aborts the install before any hook exists.
            if (adapterGetter.getReturnType() != adapterBase
                    || write.getReturnType() != void.class || rowsField.getType() != ArrayList.class
                    || textField.getType() != text || dataField.getType() != dataType
                    || firstCorner.getType() != boolean.class || lastCorner.getType() != boolean.class
                    || sourceField.getType() != String.class
                    || !View.class.isAssignableFrom(sidebarView)) {
                throw new NoSuchMethodException("侧栏适配器签名不匹配");
            }

            // Holds the pending update for the current thread, and only while an update call is
            // running, so the write hook can tell that a list write comes from that update.
            ThreadLocal<Update> updates = new ThreadLocal<>();
            // Weak keys let row objects the host has dropped leave the set without explicit
            // removal.
            Set<Object> injectedRows = Collections.newSetFromMap(new WeakHashMap<>());
            // Maps each row view to the ImageView that last received the logo, so that a recycled
            // view can have it cleared.
            Map<View, WeakReference<ImageView>> boundIcons = new WeakHashMap<>();
            SidebarState state = new SidebarState(module);
            // Argument 2 is the row object and argument 1 the clicked view; clicks on native rows
            // pass through untouched.
            hooks.add(module.hook(click).intercept(chain -> {
                if (!injectedRows.contains(chain.getArg(2))
                        || !(chain.getArg(1) instanceof View row)) return chain.proceed();
                Object open;
                try {
                    // The proxy answers invoke by opening the settings and returning Unit. It uses
                    // identity for hashCode and equals, returns ITEM_TAG from toString, and rejects
                    // every other method.
                    open = Proxy.newProxyInstance(loader, new Class<?>[] { clickCallback },
                            (proxy, method, args) -> {
                                return switch (method.getName()) {
                                    case "invoke" -> { state.open(row); yield unit; }
                                    case "hashCode" -> System.identityHashCode(proxy);
                                    case "equals" -> proxy == args[0];
                                    case "toString" -> ITEM_TAG;
                                    default -> throw new UnsupportedOperationException(method.getName());
                                };
                            });
                } catch (RuntimeException | LinkageError error) {
                    state.reportError(error);
                    return chain.proceed();
                }
                Object[] args = chain.getArgs().toArray();
                // Only the callback is swapped, so the host's own click handling still runs with
                // the new callback.
                args[4] = open;
                return chain.proceed(args);
            }));
            // Argument 0 is the view holder and argument 1 the row object being bound.
            hooks.add(module.hook(bind).intercept(chain -> {
                boolean custom = injectedRows.contains(chain.getArg(1));
                View row = null;
                // 原 bind 前先清除该行上次设置的图标；异常只报告，不跳过原 bind，
                // 原 bind 之后再覆盖 ImageView Drawable。
                if (custom || !boundIcons.isEmpty()) {
                    try {
                        row = (View) itemView.get(chain.getArg(0));
                        // Removing the mapping before the original bind lets a recycled view that
                        // now shows a native row lose the logo, so the host's own icon can take
                        // its place.
                        WeakReference<ImageView> reference = boundIcons.remove(row);
                        ImageView previous = reference == null ? null : reference.get();
                        if (previous != null) previous.setImageDrawable(null);
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                        state.reportError(error);
                    }
                }
                Object result = chain.proceed();
                // A null row means the itemView read failed, so the icon step is skipped.
                if (custom && row != null) {
                    try {
                        ImageView target = state.icon(row);
                        if (target == null) throw new IllegalStateException("无法唯一定位侧栏图标视图");
                        // logo is non-null here because rows are only injected through the update
                        // hook after supports returned true. Each row gets a fresh mutated
                        // Drawable so that state changes on one view don't reach the others.
                        target.setImageDrawable(state.logo.newDrawable(row.getResources()).mutate());
                        boundIcons.put(row, new WeakReference<>(target));
                    } catch (RuntimeException | LinkageError error) {
                        state.reportError(error);
                    }
                }
                return result;
            }));
            hooks.add(module.hook(write).intercept(chain -> {
                Update pending = updates.get();
                // The write is only changed when it happens inside an update on this thread, for
                // the same adapter and the same list instance. The list must be a non-empty
                // ArrayList whose first element wasn't already injected, so writing the same list
                // again adds no second copy.
                if (pending == null || pending.adapter() != chain.getThisObject() || pending.rows() != chain.getArg(0)
                        || !(pending.rows() instanceof ArrayList<?> rows) || rows.isEmpty()
                        || injectedRows.contains(rows.get(0))) return chain.proceed();
                try {
                    Object first = newRow.newInstance();
                    Object data = newData.newInstance();
                    tagSetter.invoke(data, ITEM_TAG);
                    mapSetter.invoke(data, new HashMap<>());
                    textField.set(first, titleText);
                    dataField.set(first, data);
                    firstCorner.setBoolean(first, true);
                    lastCorner.setBoolean(first, true);
                    sourceField.set(first, pending.source());
                    // A separator is added only when the list doesn't already start with one. For
                    // example, [gap, A] becomes [row, gap, A], while [A, B] becomes [row, newGap,
                    // A, B].
                    Object separator = gap.isInstance(rows.get(0)) ? null : newGap.newInstance();
                    java.util.List<Object> inserted = separator == null ? java.util.List.of(first)
                            : java.util.List.of(first, separator);
                    injectedRows.add(first);
                    prependRows(rows, inserted);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    state.reportError(error);
                    return chain.proceed();
                }
                Object result = chain.proceed();
                state.reportInserted();
                return result;
            }));
            // The update runs on the sidebar view. Argument 0 is kept as the source string, which
            // is copied into the injected row's source field.
            hooks.add(module.hook(update).intercept(chain -> {
                if (!(chain.getThisObject() instanceof View owner)
                        || !state.supports(owner.getContext())) return chain.proceed();
                Object adapterValue;
                Object rowsValue;
                try {
                    adapterValue = adapterGetter.invoke(owner);
                    Object presenter = presenterGetter.invoke(owner);
                    rowsValue = presenter == null ? null : rowsField.get(presenter);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    state.reportError(error);
                    return chain.proceed();
                }
                // Without an adapter or a row list no write can be matched, so nothing is
                // recorded.
                if (adapterValue == null || rowsValue == null) return chain.proceed();
                // The outer pair is restored in finally so nested updates on one thread each see
                // their own pair, and the slot is empty after the outermost call ends.
                Update previous = updates.get();
                updates.set(new Update(adapterValue, rowsValue, (String) chain.getArg(0)));
                try {
                    return chain.proceed();
                } finally {
                    if (previous == null) updates.remove();
                    else updates.set(previous);
                }
            }));
            // The sidebar is marked only once all four hooks are in place.
            module.compat().mark("sidebar");
            module.log(Log.INFO, TAG, "原生侧栏入口已挂载，等待打开侧栏");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            hooks.forEach(XposedInterface.HookHandle::unhook);
            module.log(Log.WARN, TAG, "原生侧栏入口未挂载", error);
        }
    }

    /**
     * The wildcard list can't accept Object directly, hence the unchecked cast; addAll at index 0
     * shifts the existing rows down.
     */
    @SuppressWarnings("unchecked")
    private static void prependRows(ArrayList<?> rows, java.util.List<Object> inserted) {
        ((java.util.List<Object>) rows).addAll(0, inserted);
    }

    /**
     * Captures one update call: the adapter it targets, the exact row list instance and the source
     * string.
     */
    private record Update(Object adapter, Object rows, String source) {}

    /**
     * The descriptor is parsed with the host loader into parameter and return types.
     * getDeclaredMethod matches parameters only, so the return type is checked separately. For
     * example, "(Ljava/util/List;)V" gives parameters [List] and a return type of void.
     */
    private static Method method(ClassLoader loader, HostDexScanner.MethodId id)
            throws ReflectiveOperationException {
        java.lang.invoke.MethodType type = java.lang.invoke.MethodType
                .fromMethodDescriptorString(id.descriptor(), loader);
        Method method = loader.loadClass(id.owner()).getDeclaredMethod(id.name(), type.parameterArray());
        if (!method.getReturnType().equals(type.returnType()))
            throw new NoSuchMethodException(id.toString());
        return method;
    }

    /**
     * Returns the one declared field on owner that matches and makes it accessible; zero matches
     * or several matches both throw.
     */
    private static Field uniqueField(Class<?> owner, java.util.function.Predicate<Field> match)
            throws NoSuchFieldException {
        java.util.List<Field> fields = Arrays.stream(owner.getDeclaredFields()).filter(match).toList();
        if (fields.size() != 1) throw new NoSuchFieldException(owner.getName());
        Field field = fields.get(0);
        field.setAccessible(true);
        return field;
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A single instance is shared by all four hooks. It caches the support check, the logo and the
     * icon id, and logs the first error and the first insertion once each.
     */
    private static final class SidebarState {
        private final XhsModule module;
        private Boolean supported;
        private Drawable.ConstantState logo;
        private int iconId;
        private boolean errorReported;
        private boolean inserted;

        SidebarState(XhsModule module) {
            this.module = module;
        }

        /**
         * The result is cached after the first call, including a false result, so a failed check
         * is never retried. The logo comes from the module's own resources, loaded through the
         * host context's package manager.
         */
        boolean supports(Context context) {
            if (supported != null) return supported;
            try {
                logo = context.getPackageManager()
                        .getResourcesForApplication(module.getModuleApplicationInfo())
                        .getDrawable(R.drawable.redcat_logo, null).getConstantState();
                iconId = context.getResources().getIdentifier("item_image", "id", "com.xingin.xhs");
                // 宿主查不到 item_image 时，仅在宿主资源为基线时回退固定 ID。
                if (iconId == 0 && module.compat().baselineResources()) iconId = NATIVE_ICON_ID;
                // iconId is already assigned at this point, but a null logo still makes the whole
                // check fail.
                if (logo == null) throw new IllegalStateException("小红猫图标无法复用");
                return supported = true;
            } catch (PackageManager.NameNotFoundException | RuntimeException |
                     LinkageError error) {
                reportError(error);
                return supported = false;
            }
        }

        /**
         * The resolved id is tried first, but only an ImageView result is accepted. Otherwise the
         * row's tree is searched, and a view is returned only when exactly one ImageView exists,
         * so an ambiguous row gets no icon.
         */
        ImageView icon(View row) {
            if (iconId != 0) {
                View direct = row.findViewById(iconId);
                if (direct instanceof ImageView imageView) return imageView;
            }
            ArrayList<ImageView> images = new ArrayList<>(2);
            findImages(row, images);
            return images.size() == 1 ? images.get(0) : null;
        }

        /**
         * Depth-first search that stops after finding two images, since the caller only needs to
         * know whether there is exactly one.
         */
        private static void findImages(View view,
                                       java.util.List<ImageView> images) {
            if (view instanceof ImageView image) {
                images.add(image);
            } else if (view instanceof android.view.ViewGroup group) {
                for (int i = 0; i < group.getChildCount() && images.size() < 2; i++) {
                    findImages(group.getChildAt(i), images);
                }
            }
        }

        void open(View anchor) {
            try {
                Context context = anchor.getContext();
                // 沿 ContextWrapper 链查找宿主 Activity。
                while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper wrapper) {
                    Context parent = wrapper.getBaseContext();
                    // A wrapper whose base context is itself would loop forever, so the walk ends
                    // there without opening anything.
                    if (parent == context) return;
                    context = parent;
                }
                // Settings open only from a live Activity, and the success line is logged only
                // when RedCatSettings.open reports true.
                if (context instanceof Activity activity && !activity.isFinishing()
                        && !activity.isDestroyed()
                        && RedCatSettings.open(activity, module.compat())) {
                    module.log(Log.INFO, TAG, "原生侧栏已打开小红猫设置");
                }
            } catch (RuntimeException | LinkageError error) {
                // 点击发生在宿主 UI 中，异常只报告，不让宿主崩溃。
                reportError(error);
            }
        }

        /**
         * Logs the first successful insertion only; later insertions are silent.
         */
        void reportInserted() {
            if (inserted) return;
            inserted = true;
            module.log(Log.INFO, TAG, "小红猫已加入原生侧栏列表首项");
        }

        /**
         * Only the first error of the process is logged, so a failure that repeats on every bind
         * or click doesn't flood the log.
         */
        void reportError(Throwable error) {
            if (errorReported) return;
            errorReported = true;
            module.log(Log.WARN, TAG, "处理小红猫侧栏入口失败", error);
        }
    }
}
