package io.github.rallavan.xhsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;

import io.github.rallavan.standin.StandInServer;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteCommentImageTest {
    @Test
    public void inlinesAScaledDownJpegAndReportsFailuresAsModelErrors() throws Exception {
        String base = StandInServer.start();
        ImageIO.write(new BufferedImage(4100, 1000, BufferedImage.TYPE_INT_RGB), "png",
            StandInServer.files().resolve("wide.png").toFile());
        // The deadline is an absolute point on the elapsedRealtime clock, not a duration, so
        // inlineJpeg is given now plus 24 seconds.
        long deadline = SystemClock.elapsedRealtime() + 24_000;
        String uri = NoteCommentImage.inlineJpeg(base + "/files/wide.png", deadline);
        assertTrue(uri.startsWith("data:image/jpeg;base64,"));
        // The payload starts after the first comma, which ends the "data:image/jpeg;base64"
        // header.
        byte[] jpeg = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
        var bounds = new BitmapFactory.Options();
        // Decoding bounds only reads the size and MIME type without building the bitmap.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        // 4100 px halves twice to fit 2048.
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(1025, bounds.outWidth);
        // The height shrinks by the same factor of four: 1000 / 4 = 250.
        assertEquals(250, bounds.outHeight);

        // Each pair is a URL and a time budget in milliseconds: a file never written to the
        // server, a budget of 0 that is already spent, and an ftp URL.
        for (String[] failing : new String[][] {{base + "/files/missing.png", "24000"},
                {base + "/files/wide.png", "0"}, {"ftp://localhost/wide.png", "24000"}}) {
            long until = SystemClock.elapsedRealtime() + Long.parseLong(failing[1]);
            // The deadline is computed before the lambda because a lambda can only capture an
            // effectively final value.
            IOException error = assertThrows(IOException.class, () -> NoteCommentImage.inlineJpeg(failing[0], until));
            assertTrue(error.getMessage(), error.getMessage().startsWith("模型"));
        }
    }
}
