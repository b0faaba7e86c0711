/*
 * Tests NoteImageUrls: normalize turns usable image URLs into https form and returns null for
 * anything else. read pulls the URL fields from the host's image bean class and returns them
 * normalized, best first, without duplicates. The bean class is swapped in through a ClassLoader
 * that answers the host's class name with a local look-alike.
 */
package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class NoteImageUrlsTest {
    /** Plays the host's image model; the loader below hands it out under the host's name. */
    static final class Image {
        /**
         * Field names match what read looks up by reflection, so renaming them breaks the test.
         */
        String original, urlSizeLarge, url;
    }

    @Test
    public void normalizeGivesIdempotentHttpsOrNull() {
        // Each pair is an input and its expected https form, covering an http scheme, surrounding
        // spaces with a scheme-relative URL, and an upper-case scheme with a query string.
        for (String[] pair : new String[][] {
                {"http://a.example/x.jpg", "https://a.example/x.jpg"},
                {" //a.example/x.jpg ", "https://a.example/x.jpg"},
                {"HTTP://a.example/x.jpg?w=1", "https://a.example/x.jpg?w=1"}}) {
            assertEquals(pair[1], NoteImageUrls.normalize(pair[0]));
            // Feeding the output back in must return it unchanged, so normalize can run twice on a
            // value.
            assertEquals(pair[1], NoteImageUrls.normalize(pair[1]));
        }
        // A blank string, a non-HTTP scheme, a user-info part, an empty host, a missing scheme and
        // a space in the host must all give null.
        for (String unusable : new String[] {" ", "ftp://a.example/x", "https://u@a.example/x",
                "https:///x", "a.example/x", "https://a b/x"}) {
            assertNull(unusable, NoteImageUrls.normalize(unusable));
        }
    }

    @Test
    public void readGivesNormalizedUrlsBestFirstWithoutDuplicates() throws Exception {
        var urls = new NoteImageUrls(new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class name goes to the parent, so only the host bean is replaced.
                return name.equals("com.xingin.entities.ImageBean") ? Image.class : super.loadClass(name, resolve);
            }
        });
        var image = new Image();
        image.url = "http://a.example/feed.jpg";
        image.urlSizeLarge = "//a.example/original.jpg";
        image.original = "https://a.example/original.jpg";
        // urlSizeLarge normalizes to the same https URL as original, so it is dropped as a
        // duplicate, and url comes last.
        assertEquals(List.of("https://a.example/original.jpg", "https://a.example/feed.jpg"), urls.read(image));
        assertEquals(List.of(), urls.read(new Image()));
        // An object that is not the bean yields an empty list rather than an exception.
        assertEquals(List.of(), urls.read("https://a.example/feed.jpg"));
    }
}
