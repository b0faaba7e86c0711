/*
 * Resolves, by reflection on the host class loader, the classes, fields, methods and constructors
 * needed to build and dispatch an entry in the host's share menu, and bundles them in this record.
 * When host9572902 is true, fixed class and member names are loaded directly. Otherwise the
 * dispatcher and methods come from HostCompatibility lookups keyed by FACTORY and SHARE_DISPATCH.
 * The click event, payload and action classes are then found relative to those packages. Shape
 * checks throw reflective exceptions, so a caller gets either a complete binding or an exception.
 */
package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import io.github.libxposed.api.XposedInterface;

/** Dex scanner anchors and reflection bindings for the host native share-menu entry. */
record NativeShareBindings(
        Class<?> actionType,
        Field actionKey,
        Field icon,
        Method actionFactory,
        Constructor<?> actionConstructor,
        Class<?> clickEvent,
        Field eventPayload,
        Field eventKey,
        Method dispatch,
        Constructor<?> adapter) {

    /**
     * The class, name and descriptor looked up by compatibility.method on the non-legacy path. Its
     * five parameters match the gxb.f lookup used on the legacy path.
     */
    static final HostDexScanner.MethodId FACTORY = new HostDexScanner.MethodId(
            "iec.g",
            "b",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)Lde7/l;"
    );

    static NativeShareBindings resolve(
            HostCompatibility compatibility,
            ClassLoader loader
    ) throws ReflectiveOperationException {
        var legacy = compatibility.host9572902();
        var dispatcher = legacy ? loader.loadClass("gxb.d") : compatibility.shareDispatcher();
        var dispatch = legacy
                ? dispatcher.getMethod("Ld", loader.loadClass("snd.a"))
                : compatibility.method(HostDexScanner.SHARE_DISPATCH);
        // Both paths must agree: dispatch has to be declared on the dispatcher itself and take
        // exactly one argument.
        if (dispatch.getDeclaringClass() != dispatcher || dispatch.getParameterCount() != 1) {
            throw new NoSuchMethodException("分享菜单分发器与构造器不一致");
        }

        // The click event class is expected beside the dispatcher, as class c in the same package,
        // and must fit dispatch's single parameter.
        var click = loader.loadClass(dispatcher.getPackage().getName() + ".c");
        if (!dispatch.getParameterTypes()[0].isAssignableFrom(click)) {
            throw new NoSuchMethodException("分享菜单点击事件");
        }
        // The type of the click event's payload field decides which package the action class is
        // loaded from.
        var payload = click.getField("a");
        var userAction = payload.getType();
        var eventKey = userAction.getField("a");
        var action = loader.loadClass(userAction.getPackage().getName() + ".a");
        var key = action.getField("a");
        var icon = action.getField("b");
        var factory = legacy
                ? loader.loadClass("gxb.f").getMethod(
                        "b", String.class, String.class, String.class, String.class, boolean.class)
                : compatibility.method(FACTORY);
        // The factory must return a supertype of the action class, and the key, icon and event-key
        // fields must all be Strings, before anything is returned.
        if (!factory.getReturnType().isAssignableFrom(action)
                || key.getType() != String.class
                || icon.getType() != String.class
                || eventKey.getType() != String.class) {
            throw new NoSuchFieldException("分享菜单操作模型");
        }

        // The list ends with an int and DefaultConstructorMarker, the shape Kotlin gives synthetic
        // constructors for default arguments. Callers must pass all twenty arguments in exactly
        // this order and type.
        var constructor = action.getConstructor(
                String.class,
                String.class,
                String.class,
                String.class,
                boolean.class,
                int.class,
                boolean.class,
                String.class,
                String.class,
                boolean.class,
                boolean.class,
                int.class,
                boolean.class,
                boolean.class,
                String.class,
                boolean.class,
                String.class,
                String.class,
                int.class,
                loader.loadClass("kotlin.jvm.internal.DefaultConstructorMarker"));
        // Keyed on the dispatcher class resolved above, so the adapter lookup fails if its
        // constructor expects a different dispatcher type.
        var adapter = loader.loadClass("com.xingin.sharesdk.ui.adapter.NewShareViewAdapter")
                .getConstructor(List.class, Context.class, dispatcher, boolean.class);
        return new NativeShareBindings(
                action,
                key,
                icon,
                factory,
                constructor,
                click,
                payload,
                eventKey,
                dispatch,
                adapter);
    }

    /**
     * Hooks dispatch and the adapter so that a share sheet opened while pendingRequest holds a
     * request gains one item, label with key action, inserted before the linked item, and its
     * click goes to click instead of the host. menu names the sheet in the log.
     */
    <T> void addItem(XhsModule module, String tag, String menu, ThreadLocal<T> pendingRequest,
                     String action, String label, Function<T, String> type, Consumer<T> click) {
        // The weak keys of clickRequests drop an entry once the host no longer references its
        // listener object.
        var clickRequests = new WeakHashMap<Object, T>();

        // Handle the injected item's click before the host dispatches it.
        module.hook(dispatch()).intercept(chain -> {
            // Clicks off the main thread pass straight through, since requests are only
            // created on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) return chain.proceed();
            T request = clickRequests.get(chain.getThisObject());
            Object event = chain.getArg(0);
            if (request != null && clickEvent().isInstance(event)) {
                try {
                    Object payload = eventPayload().get(event);
                    // Returning null consumes the click so the host never sees the unknown
                    // action.
                    if (payload != null && action.equals(eventKey().get(payload))) {
                        click.accept(request);
                        return null;
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    module.log(Log.WARN, tag, menu + "事件读取失败");
                }
            }
            return chain.proceed();
        });

        // Insert the download item before the linked item and remember the request for its listener.
        module.hook(adapter()).intercept(chain -> {
            var request = pendingRequest.get();
            // With no pending Request, this adapter call is not inside the caller's share sheet,
            // or the feature was off or reading failed, so the list is left unchanged.
            if (request == null) return chain.proceed();
            Object adapterItems = chain.getArg(0);
            if (!(adapterItems instanceof List<?> items)) return chain.proceed();
            Object[] newArgs = null;
            try {
                // Only the first TYPE_LINKED item is used as the anchor. If there is none,
                // newArgs stays null, the original arguments go through and no click Request
                // is recorded.
                for (int i = 0; i < items.size(); i++) {
                    Object anchor = items.get(i);
                    if (!actionType().isInstance(anchor) ||
                        !"TYPE_LINKED".equals(actionKey().get(anchor))) continue;

                    // The factory call is only used to obtain the host's icon for the
                    // download type; the item itself is built with action as its key.
                    Object descriptor = actionFactory().invoke(null,
                        type.apply(request), label, "", "", false);
                    Object image = icon().get(descriptor);
                    Object item = actionConstructor().newInstance(
                        action, image, label, null, false, 0, false, null,
                        null, false, false, 0, false, false, null, false, action,
                        null, 196600, null
                    );
                    // The list is copied so the host's own list is never mutated. For example,
                    // with items [A, LINKED, B] and i = 1, the host receives [A, download
                    // item, LINKED, B].
                    List<Object> injected = new ArrayList<>(items);
                    injected.add(i, item);
                    newArgs = chain.getArgs().toArray();
                    newArgs[0] = injected;
                    // The Request is keyed by argument 2 because the dispatch hook receives
                    // that same object as its this-object.
                    clickRequests.put(chain.getArg(2), request);
                    break;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                module.log(Log.WARN, tag, menu + "无法插入下载项", exception);
            }
            return newArgs == null ? chain.proceed() : chain.proceed(newArgs);
        });
    }

    /**
     * Runs the host call with request pending on this thread. Saving and restoring the previous
     * value keeps a nested call from clearing an outer call's Request; a null request hides any
     * outer one from this call. Calling remove avoids leaving a stale entry on the thread.
     */
    static <T> Object within(ThreadLocal<T> pending, T request, XposedInterface.Chain chain) throws Throwable {
        var previous = pending.get();
        pending.set(request);
        try {
            return chain.proceed();
        } finally {
            if (previous == null) pending.remove();
            else pending.set(previous);
        }
    }
}
