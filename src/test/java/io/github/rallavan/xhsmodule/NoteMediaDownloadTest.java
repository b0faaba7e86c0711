package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.rallavan.standin.StandInServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NoteMediaDownloadTest.Mp4Retriever.class)
public class NoteMediaDownloadTest {
    /** The platform's media parser: a file opening with an MP4 ftyp box holds an MP4 video track. */
    @Implements(MediaMetadataRetriever.class)
    public static class Mp4Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                // In an MP4 file the first box starts with a 4-byte size followed by a 4-byte
                // type, so the type sits at offsets 4 to 8.
                byte[] head = Arrays.copyOfRange(Files.readAllBytes(Path.of(path)), 4, 8);
                if ("ftyp".equals(new String(head, StandardCharsets.US_ASCII))) {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
                }
            } catch (IOException exception) {
                // setDataSource cannot declare a checked exception, so a read failure is rethrown
                // unchecked.
                throw new UncheckedIOException(exception);
            }
            // The superclass call runs after the metadata is added so the retriever serves the
            // values just registered for this path.
            super.setDataSource(path);
        }
    }

    @Test
    public void savesImageAndLivePhotoThroughMediaStoreAndReportsTheUnusableUrl() throws Exception {
        String base = StandInServer.start() + "/files/";
        Path files = StandInServer.files();
        // The PNG is 40×30 and the JPEG cover is 30×40, so the two differ in format as well as in
        // bytes.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", files.resolve("photo.png").toFile());
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", files.resolve("cover.jpg").toFile());
        // A 16-byte ftyp box: a size of 0x10, the type "ftyp", the brand "isom" and four zero
        // bytes, so clip.length is 16.
        byte[] clip = "\0\0\0\u0010ftypisom\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(files.resolve("clip.mp4"), clip);
        Context app = RuntimeEnvironment.getApplication();
        var resolver = shadowOf(app.getContentResolver());
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        var photo = new ByteArrayOutputStream();
        var live = new ByteArrayOutputStream();
        // The test expects its two inserts at ids 1 and 2 under the images URI. Output streams
        // registered there capture what is written to each saved item.
        resolver.registerOutputStream(Uri.parse(images + "/1"), photo);
        resolver.registerOutputStream(Uri.parse(images + "/2"), live);
        // The first item is a plain photo, the second is a live photo (cover plus clip), and the
        // third uses a plain-http localhost address unlike base. The expected 2/3 count shows that
        // the third item is not saved.
        var media = new NoteMediaSources.Media(false, List.of(
            new NoteMediaSources.Item("", List.of(base + "photo.png"), false, List.of()),
            new NoteMediaSources.Item("b", List.of(base + "cover.jpg"), true, List.of(base + "clip.mp4")),
            new NoteMediaSources.Item("", List.of("http://localhost/files/photo.png"), false, List.of())));

        // The last argument supplies the note's media again. Here it hands back the same object as
        // the seed.
        NoteMediaDownload.start(app, MotionPhoto.resolve(app, getClass().getClassLoader()), media, () -> media);

        assertEquals("已保存 2/3 张照片，含 1 张实况", toast("已保存"));
        var names = resolver.getInsertStatements().stream()
            .map(insert -> insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).toList();
        assertEquals(2, names.size());
        // Saved names carry the item's 1-based position, so the photo ends in _1.png.
        assertTrue(names.get(0), names.get(0).matches("RedCat_Note_\\d+_1\\.png"));
        // The live photo is item 2. The _MP suffix marks the motion photo, which is saved as .jpg
        // whatever the cover's source format.
        assertTrue(names.get(1), names.get(1).matches("RedCat_Note_\\d+_2_MP\\.jpg"));
        // Each insert must later be updated with IS_PENDING 0, which marks the item finished.
        assertEquals(2, resolver.getUpdateStatements().stream()
            .filter(update -> update.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0).count());
        assertArrayEquals(Files.readAllBytes(files.resolve("photo.png")), photo.toByteArray());
        // MotionPhoto.write: a JPEG whose XMP names the clip's length, with the clip appended.
        byte[] motion = live.toByteArray();
        String text = new String(motion, StandardCharsets.ISO_8859_1);
        // A JPEG starts with the SOI marker 0xFFD8, here read from the first two bytes.
        assertEquals(0xFFD8, (motion[0] & 0xFF) << 8 | motion[1] & 0xFF);
        // The XMP offset names the clip's length, 16 here, counted back from the end of the file.
        assertTrue(text.contains("MicroVideoOffset=\"" + clip.length + "\""));
        assertTrue(text.endsWith(new String(clip, StandardCharsets.ISO_8859_1)));
        // Work files in the cache directory use the redcat-note- prefix, and none may remain after
        // saving.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("redcat-note-")).length);
    }

    @Test
    public void aFailingNoteLookupIsReportedAsAFailedDownload() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        var seed = new NoteMediaSources.Media(false, List.of());

        // A null MotionPhoto and a lookup that throws: the failure must surface as a toast, not as
        // an escaped exception.
        NoteMediaDownload.start(app, null, seed, () -> { throw new IllegalStateException("note lookup"); });

        assertEquals("下载失败，请稍后重试", toast("下载失败"));
    }

    /**
     * Polls up to 400 times with 50 ms pauses (about 20 seconds), running the main looper each
     * round so the download's posted toast gets shown.
     */
    private static String toast(String prefix) throws InterruptedException {
        String toast = "";
        for (int i = 0; i < 400 && !toast.startsWith(prefix); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            var view = ShadowToast.getLatestToast() == null ? null : (LinearLayout) ShadowToast.getLatestToast().getView();
            // The toast's custom view holds its message in the second child. The text stays empty
            // until a toast exists.
            toast = view == null ? "" : ((TextView) view.getChildAt(1)).getText().toString();
            Thread.sleep(50);
        }
        // If the prefix never appears, the last text seen is returned so the caller's assertEquals
        // shows what was on screen.
        return toast;
    }
}
