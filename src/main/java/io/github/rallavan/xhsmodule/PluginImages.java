/*
 * Images for plugins. generate asks an OpenAI-style image endpoint (<endpoint>/images/generations)
 * for one picture through PluginJsonService and returns it as the https URL or data: URI the
 * service gave. preview turns such a value, or an absolute path to a file the plugin wrote, into
 * the encoded bytes (at most 8 MiB, the host's limit) plus a decoded Bitmap; every failure there is
 * an IllegalArgumentException, because its callers run it inside Runnables. save publishes a
 * preview into the gallery album 小红猫 through NoteMediaDownload.publish.
 */
package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

final class PluginImages {
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    /** bytes is the encoded image as received; mime is the type the decoder found in it. */
    record Preview(Bitmap bitmap, byte[] bytes, String mime) {}

    private PluginImages() {
    }

    static String generate(String prompt, String endpoint, String model, String key)
            throws Exception {
        if (prompt == null || prompt.isBlank() || prompt.length() > 4000) {
            throw new IllegalArgumentException("请输入 1 到 4000 字的图片描述");
        }
        if (model.isBlank() || key.isBlank()) {
            throw new IllegalArgumentException("请先填写生图模型和 API Key");
        }
        try {
            URI uri = URI.create(endpoint.strip());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("请填写 HTTPS 生图接口地址，例如 https://example.com/v1");
        }
        String base = endpoint.strip().replaceAll("/+$", "");
        if (!base.endsWith("/images/generations")) base += "/images/generations";
        // A base64 answer of 8 MiB is about 11 MiB of text.
        JSONObject image = PluginJsonService.request(
                URI.create(base), "Authorization", "Bearer " + key.strip(),
                new JSONObject().put("model", model.strip()).put("prompt", prompt.strip())
                        .put("n", 1),
                120_000, 12 * 1024 * 1024).getJSONArray("data").getJSONObject(0);
        if (image.optString("url").startsWith("https://")) return image.getString("url");
        if (!image.optString("b64_json").isEmpty()) {
            return "data:image/png;base64," + image.getString("b64_json");
        }
        throw new JSONException("生图接口没有返回图片");
    }

    static Preview preview(String value) {
        String text = value == null ? "" : value.strip();
        byte[] bytes;
        try {
            if (text.startsWith("data:image/") && text.contains(";base64,")) {
                bytes = Base64.getMimeDecoder().decode(text.substring(text.indexOf(";base64,") + 8));
            } else if (text.startsWith("https://")) {
                bytes = NoteCommentImage.download(text, SystemClock.elapsedRealtime() + 30_000, MAX_BYTES);
            } else if (new File(text).isAbsolute() && new File(text).isFile()) {
                if (new File(text).length() > MAX_BYTES) {
                    throw new IllegalArgumentException("图片超过 8 MB");
                }
                bytes = Files.readAllBytes(new File(text).toPath());
            } else {
                throw new IllegalArgumentException("图片须是 https 地址、data URI 或插件写入的文件");
            }
        } catch (IOException error) {
            throw new IllegalArgumentException("无法读取图片");
        }
        var options = new BitmapFactory.Options();
        Bitmap bitmap = bytes.length == 0 || bytes.length > MAX_BYTES ? null
                : BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IllegalArgumentException("图片为空、过大或无法解码");
        return new Preview(bitmap, bytes,
                options.outMimeType == null ? "image/png" : options.outMimeType);
    }

    static void save(Context context, Preview preview) throws IOException {
        NoteMediaDownload.publish(context, output -> output.write(preview.bytes()), preview.mime(), false,
                "RedCat_Plugin_" + System.currentTimeMillis() + "." + preview.mime().substring(
                        preview.mime().indexOf('/') + 1));
    }
}
