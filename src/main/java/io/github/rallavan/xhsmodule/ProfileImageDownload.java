/*
 * Downloads one image at a time on a single background thread and publishes it to the shared photo
 * library. start rejects a null URL and any request made while another is running, using the busy
 * flag. save streams the HTTPS response into a cache temp file with a size cap, checks that the
 * file decodes as a supported image type, and copies it into a pending MediaStore entry. That
 * entry is published only after the copy succeeds. Toasts report the start, busy, success and
 * generic-failure cases.
 */
package io.github.rallavan.xhsmodule;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/** Stores a validated host-profile image from HTTPS into the public photo library. */
final class ProfileImageDownload {
    /**
     * 32 MiB is 33,554,432 bytes. It caps both the declared Content-Length and the bytes actually
     * read.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Only these decoded MIME types are saved. The matching extension is appended to the display
     * name.
     */
    private static final Map<String, String> EXTENSIONS = Map.of(
        "image/jpeg", ".jpg",
        "image/png", ".png",
        "image/webp", ".webp",
        "image/gif", ".gif",
        "image/avif", ".avif",
        "image/heif", ".heif"
    );
    /**
     * busy is set in start and cleared in the worker's finally block, so a failed download still
     * frees it.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static final Executor worker = Executors.newSingleThreadExecutor();

    static void start(Context context, String url) {
        if (url == null) {
            RedCatToast.show(context, "该主页没有可下载的背景图");
            return;
        }
        // compareAndSet ensures two near-simultaneous taps start only one download.
        if (!busy.compareAndSet(false, true)) {
            RedCatToast.show(context, "正在下载背景图");
            return;
        }
        RedCatToast.show(context, "开始下载背景图");

        worker.execute(() -> {
            // The message starts as the failure text and is replaced with the success text only
            // after save returns normally.
            String message = "背景图下载失败，请稍后重试";
            try {
                save(context, url);
                message = "背景图已保存到相册「小红猫」";
            } catch (IOException | RuntimeException exception) {
                // Any failure shows the generic message.
            } finally {
                busy.set(false);
            }
            RedCatToast.show(context, message);
        });
    }

    private static void save(Context context, String imageUrl) throws IOException {
        // Staging the download in the cache directory keeps unvalidated bytes out of the library.
        Path tempImage = File.createTempFile("redcat-profile-", ".tmp",
            context.getCacheDir()).toPath();
        ContentResolver resolver = context.getContentResolver();
        boolean inserted = false;
        Uri target = null;

        try {
            URL source = URI.create(imageUrl).toURL();
            // The cast holds because normalize only passes https URLs. Any other scheme would
            // throw ClassCastException, which start catches as a RuntimeException.
            HttpsURLConnection connection = (HttpsURLConnection) source.openConnection();
            try {
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(12_000);
                // A missing Content-Length reads as -1 and passes this check; the read loop
                // enforces the cap regardless.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
                    connection.getContentLengthLong() > MAX_BYTES) {
                    throw new IOException("无效的图片响应");
                }
                try (InputStream input = connection.getInputStream();
                        OutputStream output = Files.newOutputStream(tempImage)) {
                    byte[] buffer = new byte[16 * 1024];
                    int total = 0;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // total fails at most one buffer past MAX_BYTES, so the int cannot
                        // overflow.
                        total += read;
                        if (total > MAX_BYTES) throw new IOException("图片过大");
                        output.write(buffer, 0, read);
                    }
                }
            } finally {
                connection.disconnect();
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the type and dimensions without allocating pixels.
            // Data that is not an image leaves outMimeType null.
            BitmapFactory.decodeFile(tempImage.toString(), bounds);
            String extension = bounds.outMimeType == null ? null : EXTENSIONS.get(bounds.outMimeType);
            if (extension == null || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("响应不是受支持的图片");
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME,
                "RedCat_Profile_" + System.currentTimeMillis() + extension);
            values.put(MediaStore.Images.Media.MIME_TYPE, bounds.outMimeType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/小红猫");
            // IS_PENDING = 1 hides the entry from other apps until the copy finishes and the flag
            // is cleared.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            target = resolver.insert(MediaStore.Images.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (target == null) throw new IOException("无法创建相册文件");
            // inserted marks a row that must be deleted if a later step fails. It is cleared only
            // after publishing succeeds.
            inserted = true;

            try (OutputStream output = resolver.openOutputStream(target)) {
                if (output == null) throw new IOException("无法打开相册文件");
                Files.copy(tempImage, output);
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            if (resolver.update(target, values, null, null) != 1) {
                throw new IOException("无法发布相册文件");
            }
            inserted = false;
        } finally {
            // After a failure following the insert, the half-written row is deleted. The temp file
            // is removed on every path, even if the delete throws.
            if (inserted && target != null) {
                try {
                    resolver.delete(target, null, null);
                } finally {
                    Files.deleteIfExists(tempImage);
                }
            }
            Files.deleteIfExists(tempImage);
        }
    }

    private ProfileImageDownload() {}
}
