/*
 * Opens the host app's own comment composer for a note through reflection. The constructor
 * resolves the entry method according to HostCompatibility, checks its signature, finds a
 * 43-parameter constructor of the argument class, and creates the proxy instance; if any check
 * fails it throws. open fills that constructor with defaults plus the note values, checks the ids
 * landed in the expected fields, then invokes the entry.
 */
package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

final class FeedNativeComment {
    private static final String PROXY = "com.xingin.matrix.comment.spi.CommentSpiProxyImpl";
    /**
     * Method descriptor handed to compatibility.method when neither host check below matches.
     */
    static final HostDexScanner.MethodId OPEN = new HostDexScanner.MethodId(PROXY,
            "openPostCommentActivity", "(Landroid/content/Context;Lab7/f0;Ljava/lang/Integer;)V");

    private final Method open;
    private final Object imageScene;
    private final Constructor<?> arguments;
    private final Field sourceId;
    private final Field targetId;
    private final Object spi;

    FeedNativeComment(ClassLoader loader, HostCompatibility compatibility)
            throws ReflectiveOperationException {
        // The two host checks load the argument class by a fixed name; every other host defers
        // lookup to compatibility.method(OPEN).
        open = compatibility.host95809Layout() ? loader.loadClass(PROXY).getMethod(OPEN.name(),
                Context.class, loader.loadClass("v97.f0"), Integer.class)
                : compatibility.host9572902() ? loader.loadClass(PROXY).getMethod(OPEN.name(),
                Context.class, loader.loadClass("g87.f0"), Integer.class)
                : compatibility.method(OPEN);
        Class<?>[] parameters = open.getParameterTypes();
        // Whichever branch was taken, the method must take Context, one argument object and
        // Integer, and return void.
        if (parameters.length != 3 || parameters[0] != Context.class
                || parameters[2] != Integer.class || open.getReturnType() != void.class) {
            throw new NoSuchMethodException("comment composer entry");
        }
        Class<?> arguments = parameters[1];
        Class<?> type = loader.loadClass("com.xingin.entities.comment.constants.CommentSceneType");
        Class<?> scene = loader.loadClass(type.getName() + "$IMAGE_TEXT");
        // The scene argument is the INSTANCE singleton of the nested IMAGE_TEXT class.
        imageScene = scene.getField("INSTANCE").get(null);
        // The constructor is picked by its count, the types at the exact positions open writes,
        // and a trailing DefaultConstructorMarker; if none matches, a NoSuchMethodException is
        // thrown.
        this.arguments = Arrays.stream(arguments.getDeclaredConstructors())
                .filter(item -> {
                    Class<?>[] values = item.getParameterTypes();
                    return values.length == 43 && values[0] == type
                            && values[1] == String.class
                            && values[2] == String.class
                            && values[3] == String.class
                            && values[4] == long.class
                            && values[13] == long.class
                            && values[40] == int.class
                            && values[41] == int.class
                            && values[42].getName()
                            .equals("kotlin.jvm.internal.DefaultConstructorMarker");
                }).findFirst().orElseThrow(() -> new NoSuchMethodException("comment composer arguments"));
        this.arguments.setAccessible(true);
        // These fields are read back after construction to confirm that the note id reached the
        // intended properties.
        sourceId = arguments.getDeclaredField("sourceId");
        targetId = arguments.getDeclaredField("noteId");
        if (sourceId.getType() != String.class || targetId.getType() != String.class) {
            throw new NoSuchFieldException("comment composer target");
        }
        sourceId.setAccessible(true);
        targetId.setAccessible(true);
        // One proxy instance is created here and reused by every open call.
        spi = open.getDeclaringClass().getConstructor().newInstance();
    }

    void open(Context context, String noteId, long commentCount)
            throws ReflectiveOperationException {
        Class<?>[] parameters = arguments.getParameterTypes();
        Object[] values = new Object[parameters.length];
        // Primitive and String slots get zero, false or empty defaults; other reference slots stay
        // null.
        for (int index = 0; index < values.length; index++) {
            if (parameters[index] == int.class) values[index] = 0;
            else if (parameters[index] == long.class) values[index] = 0L;
            else if (parameters[index] == boolean.class) values[index] = false;
            else if (parameters[index] == String.class) values[index] = "";
        }
        values[0] = imageScene;
        // The note id goes into positions 1 and 2 and the comment count into position 4, matching
        // the types checked in the constructor filter.
        values[1] = values[2] = noteId;
        values[3] = "normal";
        values[4] = commentCount;
        values[13] = SystemClock.elapsedRealtime();
        values[40] = -8224;
        values[41] = 255;
        Object composer = arguments.newInstance(values);
        // Throws rather than opening a composer for the wrong note if either field does not hold
        // noteId.
        if (!noteId.equals(sourceId.get(composer))
                || !noteId.equals(targetId.get(composer))) {
            throw new IllegalArgumentException("comment composer target mismatch");
        }
        // The Integer argument is passed as null.
        open.invoke(spi, context, composer, null);
    }
}
