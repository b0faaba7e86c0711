/*
 * Hooks four host methods so a note's share sheet gains an item that saves the note's images,
 * live photos or video without the host's watermark. The note-share hook, and the share callback
 * hook for a sheet the host opens later, read the note's media through NoteMediaSources and keep a
 * Request in a thread-local only while the host call runs. The adapter hook runs inside that call
 * on the same thread, inserts the download item before the linked item and records the Request
 * against the call's third argument. The dispatch hook later looks that object up and, on a
 * matching click, starts NoteMediaDownload instead of letting the host handle it. If any lookup
 * fails during install, nothing is marked and a warning is logged.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Adds the watermark-free note media download entry to the native note share sheet. */
final class NoteMediaMenu {
    /**
     * GROUP is the remote preference group shared with the settings page; ENABLED is both the
     * toggle key and the name passed to compat().mark.
     */
    static final String GROUP = "feed_settings";
    static final String ENABLED = "note_media_download";
    /** Equal to HostDexScanner's SHARE_NOTE role, so a rule for it gets that role's checks. */
    static final HostDexScanner.MethodId SHARE = new HostDexScanner.MethodId(
        "com.xingin.sharesdk.spi.ShareSpiProxyImpl",
        "noteShare",
        "(Landroid/app/Activity;Lcom/xingin/entities/NoteItemBean;Lde7/e0;Ljava/lang/String;" +
            "Ljava/util/Map;Ljava/lang/String;Lz3/i;Lkotlin/jvm/functions/Function1;Lz3/d;Lc4/b;" +
            "Landroid/view/View;ZLkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;)V"
    );
    /** Equal to HostDexScanner's SHARE_NOTE_CALLBACK role, the callback noteShare constructs. */
    static final HostDexScanner.MethodId CALLBACK = new HostDexScanner.MethodId(
        "ndc.v0", "invoke", "(Ljava/lang/Object;)Ljava/lang/Object;");

    private static final String TAG = "RedCatNoteMedia";
    /**
     * ACTION is both the injected item's key and the value the dispatch hook compares against to
     * recognise its click.
     */
    private static final String ACTION = "REDCAT_NOTE_MEDIA";
    private static final String LABEL = "无水印下载";

    static void install(XhsModule module, ClassLoader loader) {
        try {
            var compatibility = module.compat();
            var sources = new NoteMediaSources(compatibility, loader);
            var bindings = NativeShareBindings.resolve(compatibility, loader);
            var share = compatibility.method(SHARE);
            var callback = compatibility.method(CALLBACK);
            // The callback is constructed with the note and the activity and keeps both in fields.
            var callbackNote = field(callback.getDeclaringClass(), sources.noteType);
            var callbackActivity = field(callback.getDeclaringClass(), Activity.class);

            SharedPreferences prefs = module.getRemotePreferences(GROUP);
            var pendingRequest = new ThreadLocal<Request>();

            bindings.addItem(module, TAG, "笔记菜单", pendingRequest, ACTION, LABEL,
                request -> request.media().video() ? "TYPE_DOWNLOAD_VIDEO" : "TYPE_DOWNLOAD_IMAGE",
                // The remote list is merged in on the download worker.
                request -> {
                    if (enabled(prefs)) NoteMediaDownload.start(request.app(), request.photo(),
                        request.media(), () -> sources.complete(request.id(), request.media()));
                });

            // Capture the note's media for the duration of the share call, and again while the
            // callback it built runs, since that may open the sheet later.
            module.hook(share).intercept(chain -> {
                var request = request(module, sources, loader, prefs, chain.getArg(0), chain.getArg(1));
                return NativeShareBindings.within(pendingRequest, request, chain);
            });
            module.hook(callback).intercept(chain -> {
                Object owner = chain.getThisObject();
                var request = request(module, sources, loader, prefs,
                    callbackActivity.get(owner), callbackNote.get(owner));
                return NativeShareBindings.within(pendingRequest, request, chain);
            });

            // The feature is marked only after all four hooks are installed.
            compatibility.mark(ENABLED);
            module.log(Log.INFO, TAG, "笔记无水印下载入口已挂载");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            module.log(Log.WARN, TAG, "笔记无水印下载入口未挂载", exception);
        }
    }

    /**
     * Returns null off the main thread, without an activity, with the toggle off, for a note
     * NoteMediaSources.read turns down (saving disabled, or a video without a URL), or when reading
     * fails; no item is shown then.
     */
    private static Request request(XhsModule module, NoteMediaSources sources, ClassLoader loader,
                                   SharedPreferences prefs, Object activity, Object note) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper() || !(activity instanceof Activity host) ||
                !enabled(prefs)) return null;
            var media = sources.read(note);
            return media == null ? null : new Request(host.getApplicationContext(),
                MotionPhoto.resolve(host, loader), sources.id(note), media);
        } catch (Exception | LinkageError exception) {
            module.log(Log.WARN, TAG, "读取笔记媒体信息失败");
            return null;
        }
    }

    private static Field field(Class<?> owner, Class<?> type) throws NoSuchFieldException {
        var field = Arrays.stream(owner.getDeclaredFields())
            .filter(candidate -> candidate.getType() == type).findFirst()
            .orElseThrow(() -> new NoSuchFieldException(owner.getName() + ":" + type.getName()));
        field.setAccessible(true);
        return field;
    }

    private static boolean enabled(SharedPreferences prefs) {
        return prefs.getBoolean(ENABLED, false);
    }

    private NoteMediaMenu() {}

    /** id and media come from the note when its sheet opened; complete refreshes them on a click. */
    private record Request(Context app, MotionPhoto photo, String id, NoteMediaSources.Media media) {}
}
