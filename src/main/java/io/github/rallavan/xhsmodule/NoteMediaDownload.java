/*
 * Downloads every media item of one note on a single background thread and saves it to the shared
 * gallery through MediaStore. start allows one run at a time and resolves the items through the
 * supplied loader on the worker. Live items go to saveMotionPhoto and the rest go to save, and
 * failed live items get a second try. Both paths download candidate URLs into cache temp files and
 * check that the bytes really are a supported image or an MP4 before publishing. They always
 * delete the temp files afterwards. publish inserts a pending gallery entry, clears the pending
 * flag only after the copy, and deletes the entry if any step fails.
 */
package io.github.rallavan.xhsmodule;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

final class NoteMediaDownload {
    private static final String TAG = "RedCatNoteDownload";
    /**
     * One binary megabyte, 2^20 bytes. fetchMedia multiplies it into per-download caps: 512 * MB =
     * 536,870,912 bytes for video and 32 * MB = 33,554,432 bytes for images.
     */
    private static final long MB = 1_048_576;
    /**
     * Serves both as the list of image MIME types that mime accepts and as the source of the file
     * extension in publish, so adding an entry enables that type in both places.
     */
    private static final Map<String, String> EXTENSIONS = Map.of(
            "image/jpeg", ".jpg",
            "image/png", ".png",
            "image/webp", ".webp",
            "image/gif", ".gif",
            "image/avif", ".avif",
            "image/heif", ".heif");
    /**
     * Set by start and cleared in the worker's finally block, so a request made while a run is in
     * flight is refused with a toast rather than queued.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    private static final Executor WORKER = Executors.newSingleThreadExecutor();

    static void start(Context context,
                      MotionPhoto photo,
                      NoteMediaSources.Media seed,
                      Supplier<NoteMediaSources.Media> loader) {
        // compareAndSet claims the flag atomically, so two taps racing here cannot both start a
        // run.
        if (!BUSY.compareAndSet(false, true)) {
            RedCatToast.show(context, "正在下载笔记媒体");
            return;
        }
        // seed only picks the wording of this toast; what is actually saved comes from loader's
        // result, which may differ.
        RedCatToast.show(context, seed.video() ? "开始下载视频" : "开始下载图片");
        WORKER.execute(() -> {
            // All items share this base and get a 1-based suffix, so the third item becomes base_3
            // and a live third item becomes base_3_MP.
            var baseName = "RedCat_Note_" + System.currentTimeMillis();
            try {
                // The loader runs on the worker and may block. If it throws, the catch below shows
                // the failure toast and the finally block still clears BUSY.
                var resolved = loader.get();
                var saved = 0;
                var motionTotal = 0;
                var motionSaved = 0;
                var deferredMotion = new ArrayList<Integer>();
                for (var index = 0; index < resolved.items().size(); index++) {
                    var item = resolved.items().get(index);
                    var name = baseName + "_" + (index + 1);
                    if (item.live()) {
                        motionTotal++;
                        if (saveMotionPhoto(context, photo, item, name, index + 1)) {
                            saved++;
                            motionSaved++;
                        } else {
                            deferredMotion.add(index);
                        }
                        continue;
                    }
                    // Every non-live item is fetched and validated with the note-level video flag,
                    // so one note never mixes images and MP4s on this path.
                    if (save(context, item.urls(), resolved.video(), name)) {
                        saved++;
                    }
                }
                // Live photos that failed on the first pass get one more attempt.
                for (var index : deferredMotion) {
                    // The retry reuses the same index-based name as the first attempt.
                    var item = resolved.items().get(index);
                    if (saveMotionPhoto(context, photo, item, baseName + "_" + (index + 1), index + 1)) {
                        saved++;
                        motionSaved++;
                    }
                }
                var total = resolved.items().size();
                // With nothing saved, the message depends on whether the note contained any live
                // items.
                if (saved == 0) {
                    RedCatToast.show(context,
                            motionTotal > 0 ? "实况保存失败，请稍后重试" : "下载失败，请稍后重试");
                    return;
                }
                // Example: 5 items with 3 saved gives 3/5, while 5 of 5 saved gives just 5.
                var countText = (saved == total ? saved : saved + "/" + total) + " 张照片";
                if (motionTotal > 0) {
                    var motionText = motionSaved == motionTotal
                            ? "含 " + motionSaved + " 张实况"
                            : "实况保存 " + motionSaved + "/" + motionTotal + " 张";
                    RedCatToast.show(context, "已保存 " + countText + "，" + motionText);
                } else {
                    RedCatToast.show(context, saved == total
                            ? "已保存到相册「小红猫」"
                            : "已保存 " + saved + " / " + total + " 张图片到相册「小红猫」");
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "笔记媒体下载中断，错误 " + e.getClass().getSimpleName());
                RedCatToast.show(context, "下载失败，请稍后重试");
            } finally {
                // Clearing the flag in finally keeps one thrown loader or loop error from blocking
                // every later download.
                BUSY.set(false);
            }
        });
    }

    /**
     * Downloads the motion clip first, with the MP4 check and the 512 MB cap, then the cover as an
     * image. It hands both to photo.write to produce output, which is published as image/jpeg with
     * an _MP suffix. stage records the step that failed for the log line.
     */
    private static boolean saveMotionPhoto(Context context, MotionPhoto photo,
                                           NoteMediaSources.Item item, String baseName, int sequence) {
        if (item.urls().isEmpty() || item.motionUrls().isEmpty()) {
            Log.w(TAG, "实况缺少封面或动态地址，序号 " + sequence);
            return false;
        }
        Path video = null;
        Path cover = null;
        Path output = null;
        var stage = "动态片段";
        try {
            video = tempFile(context);
            if (fetchMedia(item.motionUrls(), video, true) == null) {
                throw new IOException("动态片段不可用");
            }
            stage = "封面";
            cover = tempFile(context);
            if (fetchMedia(item.urls(), cover, false) == null) {
                throw new IOException("封面不可用");
            }
            stage = "实况封装";
            output = tempFile(context);
            photo.write(context, cover, video, output);
            stage = "写入相册";
            publish(context, output, "image/jpeg", false, baseName + "_MP");
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "实况下载未完成，序号 " + sequence + "，阶段 " + stage
                    + "，错误 " + e.getClass().getSimpleName());
            return false;
        } finally {
            discard(video);
            discard(cover);
            discard(output);
        }
    }

    private static boolean save(Context context, List<String> urls, boolean video, String baseName) {
        Path cache = null;
        try {
            cache = tempFile(context);
            var mime = fetchMedia(urls, cache, video);
            if (mime == null) {
                return false;
            }
            publish(context, cache, mime, video, baseName);
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            discard(cache);
        }
    }

    /**
     * Tries candidates in order into the same target file; each attempt overwrites the last.
     * Returns the MIME type of the first candidate that downloads and validates, or null if the
     * list is empty or every candidate fails.
     */
    private static String fetchMedia(List<String> urls, Path target, boolean video) {
        for (var address : urls) {
            var maxBytes = video ? 512 * MB : 32 * MB;
            try {
                fetch(address, target, maxBytes);
                return mime(target, video);
            } catch (IOException | RuntimeException ignored) {
                // 尝试下一个候选地址
            }
        }
        return null;
    }

    /**
     * The file lives in the app cache directory and is never deleted here, so every caller
     * discards it in a finally block.
     */
    private static Path tempFile(Context context) throws IOException {
        return File.createTempFile("redcat-note-", ".tmp", context.getCacheDir()).toPath();
    }

    private static void discard(Path target) {
        if (target == null) {
            return;
        }
        try {
            Files.deleteIfExists(target);
        } catch (IOException ignored) {
            // 缓存清理失败不影响已完成或失败的下载流程。
        }
    }

    /**
     * Follows at most four hops by hand. Each Location header is resolved against the current URL
     * and passed through NoteMediaSources.normalize. A missing Location sets current to null and
     * ends the loop.
     */
    private static void fetch(String address, Path target, long maxBytes) throws IOException {
        var current = address;
        for (var redirects = 0; redirects < 4 && current != null; redirects++) {
            // The cast accepts only HTTPS. A plain http URL raises ClassCastException, which
            // fetchMedia treats as a failed candidate.
            var connection = (HttpsURLConnection) URI.create(current).toURL().openConnection();
            try {
                // Automatic redirects are off so every hop is counted and normalized by the loop.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(15_000);
                var code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    var location = connection.getHeaderField("Location");
                    current = location == null ? null
                            : NoteMediaSources.normalize(URI.create(current).resolve(location).toString());
                    continue;
                }
                // A declared length over the cap is refused before any bytes are read. An unknown
                // length is -1 and passes this check.
                if (code != 200 || connection.getContentLengthLong() > maxBytes) {
                    throw new IOException("媒体响应无效");
                }
                try (var input = connection.getInputStream();
                     var output = Files.newOutputStream(target)) {
                    var data = new byte[65_536];
                    var read = 0L;
                    // A 180-second overall deadline, separate from the 15-second per-read timeout,
                    // stops a slow but steady stream.
                    var deadline = System.nanoTime() + 180_000_000_000L;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        read += count;
                        // The check runs before the write, so the file never holds more than
                        // maxBytes. The caller deletes the partial file.
                        if (read > maxBytes || System.nanoTime() > deadline) {
                            throw new IOException("媒体下载超限");
                        }
                        output.write(data, 0, count);
                    }
                    var expected = connection.getContentLengthLong();
                    // An empty body always fails. When the server declared a length, the byte
                    // count must match it exactly.
                    if (read == 0 || expected > 0 && read != expected) {
                        throw new IOException("媒体下载不完整");
                    }
                    return;
                }
            } finally {
                connection.disconnect();
            }
        }
        // Reached after four redirects or a redirect without a Location header.
        throw new IOException("媒体重定向无效");
    }

    /**
     * A video passes only if it reports a video track and an MP4 container. An image is decoded
     * for its bounds only and needs positive dimensions and a type listed in EXTENSIONS.
     */
    private static String mime(Path target, boolean video) throws IOException {
        if (video) {
            try (var metadata = new MediaMetadataRetriever()) {
                metadata.setDataSource(target.toString());
                if ("yes".equals(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))
                        && "video/mp4".equals(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE))) {
                    return "video/mp4";
                }
            }
        } else {
            var options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(target.toString(), options);
            if (options.outWidth > 0 && options.outHeight > 0
                    && options.outMimeType != null && EXTENSIONS.containsKey(options.outMimeType)) {
                return options.outMimeType;
            }
        }
        throw new IOException("媒体格式无效");
    }

    private static void publish(Context context, Path source, String mime,
                                boolean video, String baseName) throws IOException {
        publish(context, output -> Files.copy(source, output), mime, video,
                baseName + (video ? ".mp4" : EXTENSIONS.get(mime)));
    }

    /** Writes one gallery entry's bytes. */
    interface Body {
        void writeTo(OutputStream output) throws IOException;
    }

    /** Publishes one gallery entry in the album 小红猫; PluginImages.save uses it too. */
    static void publish(Context context, Body body, String mime,
                        boolean video, String displayName) throws IOException {
        var resolver = context.getContentResolver();
        var values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/小红猫");
        // The entry stays pending while its bytes are written and becomes visible only when the
        // flag is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        var uri = resolver.insert(video
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            throw new IOException("无法创建相册文件");
        }
        var committed = false;
        try {
            try (var output = resolver.openOutputStream(uri)) {
                if (output == null) {
                    throw new IOException("无法写入相册");
                }
                body.writeTo(output);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing counts as done only if exactly one row was updated.
            committed = resolver.update(uri, values, null, null) == 1;
            if (!committed) {
                throw new IOException("无法发布相册文件");
            }
        } finally {
            // Any failure after the insert, including a thrown copy, removes the half-written
            // gallery entry.
            if (!committed) {
                resolver.delete(uri, null, null);
            }
        }
    }

    private NoteMediaDownload() {
    }
}
