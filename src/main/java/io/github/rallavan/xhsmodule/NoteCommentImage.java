/*
 * Downloads one note image for an AI comment request and returns it inline as a JPEG data URI, for
 * models that can't fetch image URLs themselves. inlineJpeg reads the HTTPS response into memory
 * within the request's shared deadline and a size cap, decodes it scaled down so its longer side
 * is at most MAX_SIDE, and re-encodes it as JPEG. Every failure is thrown as an IOException whose
 * message starts with "模型", which AiModels.describeFailure shows as it is.
 */
package io.github.rallavan.xhsmodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

final class NoteCommentImage {
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final int MAX_SIDE = 2048;

    private NoteCommentImage() {}

    /**
     * deadline is a SystemClock.elapsedRealtime value shared by every image of one request, so
     * each later image gets only the time the earlier ones left.
     */
    static String inlineJpeg(String url, long deadline) throws IOException {
        String address = NoteImageUrls.normalize(url);
        if (address == null) throw new IOException("模型无法读取笔记图片地址");
        byte[] data;
        try {
            data = download(address, deadline, MAX_BYTES);
        } catch (IOException | RuntimeException exception) {
            throw new IOException("模型所需的笔记图片下载失败，请重试", exception);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Halving until the longer side fits keeps the decoded bitmap small.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) throw new IOException("模型所需的笔记图片无法识别");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)) {
                throw new IOException("模型所需的笔记图片无法转换");
            }
        } finally {
            bitmap.recycle();
        }
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    /** Reads an HTTPS response of at most maxBytes before the deadline; PluginImages uses it too. */
    static byte[] download(String address, long deadline, int maxBytes) throws IOException {
        // The cast accepts only HTTPS, which normalize and PluginImages.preview guarantee.
        HttpsURLConnection connection = (HttpsURLConnection) URI.create(address).toURL().openConnection();
        try {
            int timeout = (int) remaining(deadline);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > maxBytes) {
                throw new IOException("无效的图片响应");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    if (output.size() > maxBytes) throw new IOException("图片过大");
                    remaining(deadline);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static long remaining(long deadline) throws IOException {
        long left = deadline - SystemClock.elapsedRealtime();
        if (left <= 0) throw new IOException("图片下载超时");
        return Math.min(left, Integer.MAX_VALUE);
    }
}
