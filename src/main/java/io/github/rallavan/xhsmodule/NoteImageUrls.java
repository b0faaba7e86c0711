/*
 * Turns one element of the host's image model into the ordered list of HTTPS URLs of that picture,
 * by reflection. The constructor resolves the image class and its URL fields once; read then takes
 * them best first: the original upload, the large rendition, then the feed rendition. Every value
 * passes through normalize and duplicates are dropped, so a note's images read from the feed list
 * and from the detail service give the same strings. The instance holds only final handles and is
 * safe to share between threads.
 */
package io.github.rallavan.xhsmodule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

final class NoteImageUrls {
    /**
     * Field names of the host's image model in the order read tries them. The list of URLs read
     * returns never exceeds this size, which stays under the cap of NoteMediaSources.addUrl.
     */
    private static final List<String> FIELDS = List.of("original", "urlSizeLarge", "url");

    private final Class<?> image;
    private final List<Field> fields = new ArrayList<>();

    /**
     * A missing class or field, or one that is not a String, throws here, so a host with another
     * image model fails at construction rather than on a later read.
     */
    NoteImageUrls(ClassLoader loader) throws ReflectiveOperationException {
        image = loader.loadClass("com.xingin.entities.ImageBean");
        for (String name : FIELDS) {
            Field field = image.getDeclaredField(name);
            if (field.getType() != String.class) {
                throw new NoSuchFieldException(image.getName() + "." + name);
            }
            field.setAccessible(true);
            fields.add(field);
        }
    }

    /**
     * Never returns null: null, objects of another type and images without a usable URL all give
     * an empty list.
     */
    List<String> read(Object value) throws ReflectiveOperationException {
        if (!image.isInstance(value)) return List.of();
        List<String> urls = new ArrayList<>();
        for (Field field : fields) {
            String url = normalize((String) field.get(value));
            if (url != null && !urls.contains(url)) urls.add(url);
        }
        return List.copyOf(urls);
    }

    /**
     * Returns the canonical https form of value, or null when it can't be used. Surrounding space
     * is stripped, "//host" and "http://" become https, and the result needs a host and no user
     * info. Applying it to its own result gives the same string.
     */
    static String normalize(String value) {
        return ProfileBackgroundMenu.normalize(value);
    }
}
