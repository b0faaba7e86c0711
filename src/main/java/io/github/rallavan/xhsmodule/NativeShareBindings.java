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

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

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
        var view = loader.loadClass("com.xingin.sharesdk.ui.adapter.NewShareViewAdapter")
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
                view);
    }
}
