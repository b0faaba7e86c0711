/*
 * Sends a plugin's image result into a one-to-one chat through the host's own image upload and
 * send. The upload-finished callback is the scanner's IMAGE_UPLOAD_DONE role (the one logging
 * "IMImageMsgSender.onImageUploadSucceed"); its enclosing class is the image sender, a singleton
 * whose entry takes account, room, sender nickname, local path, width and height, the way send
 * receives them. send records the file's path with its Permit and starts the upload; when the
 * callback later reports that path, the Permit is asked again and the message goes out only if it
 * still allows it. Callbacks for other uploads pass untouched.
 */
package io.github.rallavan.xhsmodule;

import io.github.libxposed.api.XposedInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

final class PluginPeerImage {
    /**
     * Equal to HostDexScanner's private IMAGE_UPLOAD_DONE, so compat.method resolves that role;
     * HostCompatibility lists it among the roles the scan asks for.
     */
    static final HostDexScanner.MethodId UPLOADED = new HostDexScanner.MethodId(
            "ea8.g$d", "c", "(Ljava/lang/String;Ljava/lang/String;Ljz4/v6;Ljava/lang/String;)V");
    /**
     * Uploads that never report back are forgotten oldest first beyond this many.
     */
    private static final int MAX_PENDING = 16;

    /**
     * Asked when the upload has finished, right before the host would send the message; false or
     * an exception drops the send.
     */
    @FunctionalInterface
    interface Permit {
        boolean allowed() throws ReflectiveOperationException;
    }

    private final Method uploaded;
    private final Field sender;
    private final Method upload;
    private final LinkedHashMap<String, Permit> pending = new LinkedHashMap<>();

    PluginPeerImage(ClassLoader loader, Class<?> row, HostCompatibility compat)
            throws ReflectiveOperationException {
        uploaded = compat.method(UPLOADED);
        Class<?> owner = uploaded.getDeclaringClass().getDeclaringClass();
        if (owner == null) throw new NoSuchMethodException("IM image sender");
        sender = owner.getField("INSTANCE");
        // The entry's name is not known, so it is the one public method of that shape.
        List<Method> entries = Arrays.stream(owner.getMethods())
                .filter(method -> Arrays.equals(method.getParameterTypes(), new Class<?>[]{String.class,
                        String.class, String.class, String.class, int.class, int.class})).toList();
        if (entries.size() != 1) throw new NoSuchMethodException("IM image upload entry");
        upload = entries.get(0);
    }

    /**
     * The hook drops a finished upload of one of send's files unless its Permit still allows it.
     */
    void attach(XhsModule module, List<XposedInterface.HookHandle> hooks)
            throws ReflectiveOperationException {
        hooks.add(module.hook(uploaded).intercept(chain -> {
            Permit permit = null;
            for (int index = 0; index < uploaded.getParameterCount() && permit == null; index++) {
                if (chain.getArg(index) instanceof String path) permit = take(path);
            }
            if (permit == null) return chain.proceed();
            boolean allowed;
            try {
                allowed = permit.allowed();
            } catch (ReflectiveOperationException | RuntimeException exception) {
                allowed = false;
            }
            return allowed ? chain.proceed() : null;
        }));
    }

    /**
     * Returns true once the host's sender has taken the file; a throwing sender forgets it again.
     */
    boolean send(String account, String room, String senderNickname, File file, int width,
            int height, Permit permit) throws ReflectiveOperationException {
        String path = file.getAbsolutePath();
        synchronized (pending) {
            pending.put(path, permit);
            if (pending.size() > MAX_PENDING) pending.remove(pending.keySet().iterator().next());
        }
        try {
            upload.invoke(sender.get(null), account, room, senderNickname, path, width, height);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            take(path);
            throw exception;
        }
    }

    private Permit take(String path) {
        synchronized (pending) {
            return pending.remove(path);
        }
    }
}
