/*
 * Resolves, by reflection against the host class loader, a message-to-content mapper, a static
 * send method, an id factory and three constructors, then uses them to rebuild and resend a media
 * message. The constructor picks class and member names by which compatibility flag holds:
 * layout9583102 first, then legacy, otherwise the MethodId lookups. It checks every resolved shape
 * and throws NoSuchMethodException on any mismatch. Callers call payload first, skip a null
 * result, then pass the Payload to send with account, peer and owner.
 */
package io.github.rallavan.xhsmodule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

final class ChatRepeatMedia {
    /**
     * MAP and SEND are only looked up when neither compatibility flag holds.
     */
    static final HostDexScanner.MethodId MAP =
            new HostDexScanner.MethodId("mz4.g", "m",
                    "(Lcom/xingin/chatbase/bean/MsgUIData;)Ljava/lang/Object;");
    static final HostDexScanner.MethodId SEND =
            new HostDexScanner.MethodId("z05.d", "a", "(Lz05/c;Z)V");

    private final Method map;
    private final Field mapper;
    private final Method freshId;
    private final Method send;
    private final Constructor<?> request;
    private final Constructor<?> body;
    private final Constructor<?> destination;
    private final Field friend;

    ChatRepeatMedia(ClassLoader loader, Class<?> msg,
            HostCompatibility compatibility)
            throws ReflectiveOperationException {
        // Every ternary below tests layout9583102 before legacy, so when both flags are true the
        // vx4, kz4 and hz4 names win.
        boolean legacy = compatibility.host9572902();
        boolean layout9583102 = compatibility.host95809Layout();
        map = layout9583102
                ? checked(loader.loadClass("vx4.g"), "l", Object.class, msg)
                : legacy
                ? checked(loader.loadClass("qx4.g"), "l", Object.class, msg)
                : compatibility.method(MAP);
        // The MAP path bypasses checked, and its declared parameter type may differ from msg, so
        // the parameter is compared with msg explicitly.
        if (map.getParameterTypes()[0] != msg)
            throw new NoSuchMethodException("media mapper type");
        // payload reads this public static INSTANCE field with get(null) to get the receiver for
        // map.
        mapper = map.getDeclaringClass().getField("INSTANCE");
        // On the default path the id factory is the class declaring PluginPeerIm.SEND. The flagged
        // paths use the type of a public static Companion field, whose method is named c rather
        // than d.
        Class<?> idFactory = layout9583102
                ? loader.loadClass("kz4.e4")
                .getField("Companion").getType()
                : legacy
                ? loader.loadClass("fz4.f4")
                .getField("Companion").getType()
                : compatibility.method(PluginPeerIm.SEND)
                .getDeclaringClass();
        freshId = checked(idFactory, legacy || layout9583102 ? "c" : "d", String.class);
        send = layout9583102
                ? checked(loader.loadClass("hz4.d"), "a", void.class,
                loader.loadClass("hz4.c"), boolean.class)
                : legacy
                ? checked(loader.loadClass("dz4.d"), "a", void.class,
                loader.loadClass("dz4.c"), boolean.class)
                : compatibility.method(SEND);
        // send is later invoked with a null receiver and a false second argument, so it must be
        // static and take a boolean there.
        if (!Modifier.isStatic(send.getModifiers())
                || send.getParameterTypes()[1] != boolean.class)
            throw new NoSuchMethodException("media send signature");

        // On the default path the request type is the sixth parameter, index 5, of
        // PluginPeerIm.SEND.
        Class<?> requestType = layout9583102
                ? loader.loadClass("kz4.m")
                : legacy
                ? loader.loadClass("fz4.m")
                : compatibility.method(PluginPeerIm.SEND)
                .getParameterTypes()[5];

        // Positions 0, 2, 3, 6 and 7 are pinned, and 1, 4 and 5 are left open. The types at 1 and 4
        // are then read from the single match to find the body and destination classes. More than
        // one match is rejected rather than picking an overload arbitrarily.
        List<Constructor<?>> ctors = Arrays.stream(
                        send.getParameterTypes()[0].getConstructors())
                .filter(c -> {
                    Class<?>[] p = c.getParameterTypes();
                    return p.length == 8 && p[0] == requestType
                            && p[2] == String.class && p[3] == int.class
                            && p[6] == String.class && p[7] == boolean.class;
                }).toList();
        if (ctors.size() != 1)
            throw new NoSuchMethodException("media request signature");
        request = ctors.get(0);
        Class<?>[] requestParameters = request.getParameterTypes();
        body = requestParameters[1].getConstructor(Object.class, String.class, int.class,
                boolean.class, boolean.class, String.class, String.class,
                String.class);
        // The destination needs a public two-argument constructor of String and an enum; friend is
        // that enum's FRIEND constant.
        List<Constructor<?>> dests = Arrays.stream(requestParameters[4].getConstructors())
                .filter(c -> {
                    Class<?>[] p = c.getParameterTypes();
                    return p.length == 2 && p[0] == String.class
                            && p[1].isEnum();
                }).toList();
        if (dests.size() != 1)
            throw new NoSuchMethodException("media destination signature");
        destination = dests.get(0);
        friend = destination.getParameterTypes()[1].getField("FRIEND");
    }

    Payload payload(Object source, int type)
            throws ReflectiveOperationException {
        // A null from the mapper yields null, so the caller can skip messages with nothing to
        // resend; type is stored unchanged as kind.
        Object content = map.invoke(mapper.get(null), source);
        return content == null ? null : new Payload(type, content);
    }

    void send(Object sender, Object analytics, String account, String chatId,
            Payload payload) throws ReflectiveOperationException {
        Object body = this.body.newInstance(payload.content(), "",
                payload.kind(), true, false, null, null, null);
        // Each request mirrors the constructor filter: account at index 2, the int 1 at index 3,
        // and a fresh String id from sender at index 6. Failures inside any reflected call surface
        // as InvocationTargetException.
        Object route = destination.newInstance(chatId, friend.get(null));
        Object message = request.newInstance(analytics, body, account, 1, route, null,
                freshId.invoke(sender), true);
        send.invoke(null, message, false);
    }

    private static Method checked(Class<?> type, String name,
            Class<?> result, Class<?>... parameters)
            throws NoSuchMethodException {
        // getMethod finds only public methods, inherited ones included. The exact return-type
        // comparison then rejects overloads with the right name and parameters but another result.
        Method method = type.getMethod(name, parameters);
        if (method.getReturnType() != result)
            throw new NoSuchMethodException(name);
        return method;
    }

    static boolean supports(int type) {
        // Only these six type codes return true; any other, such as 3, returns false.
        return type == 2 || type == 7 || type == 9 || type == 13
                || type == 16 || type == 27;
    }

    record Payload(int kind, Object content) {
    }
}
