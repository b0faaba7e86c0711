/*
 * Looks up one note through the host app's note detail service and turns it into a title, a body
 * and a list of image URLs, all by reflection. The constructor resolves every handle once: the
 * service factory and its singleton, the query method, the timeout and blockingFirst methods of
 * the query's result type, and the model fields. fetch and fetchImages both go through find, which
 * builds a service, runs the query synchronously with a 12-second timeout and scans the returned
 * feeds for the note whose id matches. content then takes the first URL of each image, up to
 * MAX_IMAGES.
 */
package io.github.rallavan.xhsmodule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class FeedNoteDetails {

    /**
     * Upper bound on the image URLs that content collects; with 20 images the loop stops after the
     * 18th.
     */
    static final int MAX_IMAGES = 18;

    private final Object factory;
    private final Method create;
    private final Method query;
    private final Method timeout;
    private final Method first;
    private final Field noteList;
    private final Field id, title, body, images;
    private final NoteImageUrls imageUrls;

    /**
     * Every reflective handle is resolved here, so a missing class, method or field fails at
     * construction as ReflectiveOperationException rather than inside fetch. When host9572902 is
     * true, fixed names are used; otherwise the compatibility lookup supplies the factory method.
     */
    FeedNoteDetails(ClassLoader loader, HostCompatibility compatibility)
            throws ReflectiveOperationException {
        create = compatibility.host9572902()
                ? loader.loadClass("xma.c").getMethod("b", Class.class)
                : compatibility.method(HostDexScanner.NOTE_SERVICE_FACTORY);
        Class<?> factoryType = create.getDeclaringClass();
        Class<?> detailService = loader.loadClass("com.xingin.notebase.notedetail.service.NoteDetailService");
        Class<?> feed = loader.loadClass("com.xingin.notebase.entities.followfeed.BaseNoteFollowFeed");
        Class<?> note = loader.loadClass("com.xingin.entities.notedetail.NoteFeed");
        imageUrls = new NoteImageUrls(loader);
        // Reads a public static field; the isInstance check rejects a value of another type,
        // including null, so find always gets a receiver of the factory's own type.
        this.factory = factoryType.getField("a").get(null);
        if (!factoryType.isInstance(this.factory)) {
            throw new NoSuchFieldException("笔记详情服务工厂单例");
        }
        query = detailService.getMethod("queryNoteDetailFeedData3Up",
                String.class, int.class, boolean.class, int.class, int.class,
                String.class, String.class, String.class, String.class,
                boolean.class, String.class, String.class);
        // timeout and blockingFirst are looked up on the query's declared return type, so the
        // stream can be bounded and then read synchronously.
        timeout = query.getReturnType().getMethod("timeout",
                long.class, TimeUnit.class);
        first = query.getReturnType().getMethod("blockingFirst");
        noteList = modelField(feed, "noteList", List.class);
        id = modelField(note, "id", String.class);
        title = modelField(note, "title", String.class);
        body = modelField(note, "desc", String.class);
        images = modelField(note, "imageList", List.class);
    }

    /**
     * Accepts only an instance field whose type is assignable to value, so a static or differently
     * typed field of the same name is reported as NoSuchFieldException naming Class.field.
     */
    private static Field modelField(Class<?> type, String name, Class<?> value)
            throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        if (Modifier.isStatic(field.getModifiers())
                || !value.isAssignableFrom(field.getType())) {
            throw new NoSuchFieldException(type.getName() + "." + name);
        }
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns null when no matching note is found; otherwise a Content built from that note.
     */
    Content fetch(String noteId) throws ReflectiveOperationException {
        Object note = find(noteId);
        return note == null ? null : content(note);
    }

    /**
     * Returns the raw imageList elements, or an empty list when the note is missing or the field
     * does not hold a List.
     */
    List<?> fetchImages(String noteId) throws ReflectiveOperationException {
        Object note = find(noteId);
        Object value = note == null ? null : images.get(note);
        return value instanceof List<?> list ? list : Collections.emptyList();
    }

    private Object find(String noteId) throws ReflectiveOperationException {
        // A fresh service is created on every call by passing the detail service interface to the
        // factory method.
        Object service = create.invoke(factory, query.getDeclaringClass());
        Object stream = query.invoke(service, noteId, 0, false, 5, 1,
                "explore", "", null, null, false, null, null);
        // Blocks the calling thread for up to 12 seconds; a timeout or stream error comes out of
        // the reflective call as InvocationTargetException.
        Object feedData = first.invoke(timeout.invoke(stream, 12L, TimeUnit.SECONDS));
        // Only a List result is scanned. Feeds that are not the follow-feed type, or whose
        // noteList is not a List, are skipped, and the first note with an equal id wins.
        if (!(feedData instanceof List<?> feeds)) return null;
        for (Object feed : feeds) {
            if (!noteList.getDeclaringClass().isInstance(feed)) continue;
            Object notes = noteList.get(feed);
            if (!(notes instanceof List<?> list)) continue;
            for (Object candidate : list) {
                if (id.getDeclaringClass().isInstance(candidate)
                        && noteId.equals(id.get(candidate))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private Content content(Object note) throws ReflectiveOperationException {
        ArrayList<String> resolved = new ArrayList<>();
        Object value = images.get(note);
        if (value instanceof List<?> list) {
            for (Object image : list) {
                List<String> urls = imageUrls.read(image);
                // One image without a URL empties the whole list, so callers get either one URL
                // per image, in order, or none at all. For example, three images where the second
                // has no URL give an empty list.
                if (urls.isEmpty()) { resolved.clear(); break; }
                resolved.add(urls.get(0));
                if (resolved.size() == MAX_IMAGES) break;
            }
        }
        String text = (String) title.get(note);
        String desc = (String) body.get(note);
        // A null title or desc becomes an empty string; images may be empty.
        return new Content(text == null ? "" : text, desc == null ? "" : desc, resolved);
    }

    /**
     * True only when value is non-null and NoteImageUrls.normalize leaves it unchanged.
     */
    static boolean isImageUrl(String value) {
        return value != null && value.equals(NoteImageUrls.normalize(value));
    }

    record Content(String title, String body, ArrayList<String> images) {}
}
