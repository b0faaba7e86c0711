package io.github.rallavan.xhsmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

final class MotionPhoto {
    private static final String OPLUS_FEATURE = "oplus.software.gallery.olive";
    private static final String OPLUS_CREATOR = "com.oplus.gallery.olive_editor.OLiveCreator";
    private static final byte[] XMP_HEADER =
            "http://ns.adobe.com/xap/1.0/\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final long MAX_DECODE_PIXELS = 24_000_000L;

    private final OplusBinding oplus;

    private MotionPhoto(OplusBinding oplus) {
        this.oplus = oplus;
    }

    static MotionPhoto resolve(Context context, ClassLoader loader) throws ReflectiveOperationException {
        if (!context.getPackageManager().hasSystemFeature(OPLUS_FEATURE)) {
            return new MotionPhoto(null);
        }
        var creator = loader.loadClass(OPLUS_CREATOR);
        var companion = creator.getField("Companion");
        var create = companion.getType().getMethod("create", Context.class, String.class);
        var setVideo = creator.getMethod(
                "setVideoData",
                InputStream.class,
                String.class,
                long.class,
                String.class,
                boolean.class);
        if (!Modifier.isStatic(companion.getModifiers())
                || !creator.isAssignableFrom(create.getReturnType())
                || setVideo.getReturnType() != int.class) {
            throw new NoSuchMethodException("OPPO 实况封装签名不匹配");
        }
        return new MotionPhoto(new OplusBinding(companion, create, setVideo));
    }

    void write(Context context, Path photo, Path video, Path output) throws IOException {
        var mp4Length = Files.size(video);
        if (mp4Length == 0) {
            throw new IOException("实况片段为空");
        }

        var source = ImageDecoder.createSource(photo.toFile());
        var bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            var size = info.getSize();
            var scale = 1;
            while ((long) (size.getWidth() / scale) * (size.getHeight() / scale) > MAX_DECODE_PIXELS) {
                scale *= 2;
            }
            if (scale > 1) {
                decoder.setTargetSampleSize(scale);
            }
        });
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                bitmap.setGainmap(null);
            }
            if (oplus != null) {
                writeOplus(context, bitmap, video, mp4Length, output);
                return;
            }

            try (var file = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(output)))) {
                var stream = new JpegHeader(file, xmp(mp4Length));
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 96, stream)
                        || !stream.headerWritten) {
                    throw new IOException("无法编码实况封面");
                }

                if (Files.copy(video, file) != mp4Length) {
                    throw new IOException("实况片段不完整");
                }
            }
        } finally {
            bitmap.recycle();
        }
    }

    private void writeOplus(Context context, Bitmap bitmap, Path video, long mp4Length, Path output)
            throws IOException {
        var photo = Files.createTempFile(output.getParent(), "redcat-olive-", ".jpg");
        try {
            try (var file = new BufferedOutputStream(Files.newOutputStream(photo))) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 96, file)) {
                    throw new IOException("无法编码实况封面");
                }
            }

            var creator = oplus.create().invoke(
                    oplus.companion().get(null),
                    context,
                    photo.toString());
            if (creator == null) {
                throw new IOException("无法初始化 OPPO 实况封装");
            }
            try (var source = Files.newInputStream(video)) {
                var result = oplus.setVideo().invoke(creator, source, "video/mp4", 0L, "xhs", true);
                if (!Integer.valueOf(0).equals(result) || Files.size(photo) <= mp4Length) {
                    throw new IOException("OPPO 实况封装失败，状态 " + result);
                }
            }
            Files.move(photo, output, StandardCopyOption.REPLACE_EXISTING);
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IOException("宿主 OPPO 实况封装不可用", exception);
        } finally {
            Files.deleteIfExists(photo);
        }
    }

    private static byte[] xmp(long videoOffset) {
        var xmp = String.format(
                Locale.ROOT,
                """
                <x:xmpmeta xmlns:x="adobe:ns:meta/">
                  <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
                    <rdf:Description rdf:about=""
                      xmlns:Camera="http://ns.google.com/photos/1.0/camera/"
                      xmlns:Container="http://ns.google.com/photos/1.0/container/"
                      xmlns:Item="http://ns.google.com/photos/1.0/container/item/"
                      Camera:MotionPhoto="1" Camera:MotionPhotoVersion="1" Camera:MotionPhotoPresentationTimestampUs="-1"
                      Camera:MicroVideo="1" Camera:MicroVideoVersion="1" Camera:MicroVideoOffset="%1$d">
                      <Container:Directory>
                        <rdf:Seq>
                          <rdf:li rdf:parseType="Resource">
                            <Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary" Item:Length="0" Item:Padding="0"/>
                          </rdf:li>
                          <rdf:li rdf:parseType="Resource">
                            <Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="%1$d"/>
                          </rdf:li>
                        </rdf:Seq>
                      </Container:Directory>
                    </rdf:Description>
                  </rdf:RDF>
                </x:xmpmeta>
                """,
                videoOffset);
        return xmp.getBytes(StandardCharsets.UTF_8);
    }

    /** Inserts an XMP APP1 segment right after the JPEG SOI marker. */
    private static final class JpegHeader extends OutputStream {
        private final DataOutputStream output;
        private final byte[] xmp;
        private boolean headerWritten;
        private int soiBytes;

        JpegHeader(DataOutputStream output, byte[] xmp) {
            this.output = output;
            this.xmp = xmp;
        }

        @Override
        public void write(int value) throws IOException {
            if (headerWritten) {
                output.write(value);
                return;
            }

            var expected = soiBytes == 0 ? 0xff : 0xd8;
            if ((value & 0xff) != expected) {
                throw new IOException("实况封面 JPEG 文件头无效");
            }
            output.write(value);
            soiBytes += 1;
            if (soiBytes == 2) {
                output.writeShort(0xffe1);
                output.writeShort(XMP_HEADER.length + 2 + xmp.length);
                output.write(XMP_HEADER);
                output.write(xmp);
                headerWritten = true;
            }
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            while (!headerWritten && length > 0) {
                write(bytes[offset]);
                offset += 1;
                length -= 1;
            }
            if (length > 0) {
                output.write(bytes, offset, length);
            }
        }
    }

    private record OplusBinding(Field companion, Method create, Method setVideo) {
    }
}
