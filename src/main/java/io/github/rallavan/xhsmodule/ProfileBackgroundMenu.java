/*
 * Hooks three host methods so a profile's share sheet gains an item that downloads that profile's
 * banner image. The share-sheet hook reads the banner URL from the user object and keeps a Request
 * in a thread-local only while the host call runs. The adapter hook runs inside that call on the
 * same thread, finds the Request, inserts the extra item before the linked item and records the
 * Request against the call's third argument. The dispatch hook later looks that object up and, on
 * a matching click, starts the download instead of letting the host handle it. If any lookup fails
 * during install, nothing is marked and a warning is logged.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.net.URI;

/** Adds profile background download entry to native profile action sheet. */
final class ProfileBackgroundMenu {
    /**
     * GROUP is the remote preference group shared with the settings page; ENABLED is both the
     * toggle key and the name passed to compat().mark.
     */
    static final String GROUP = "profile";
    static final String ENABLED = "download_background";
    /**
     * SHARE is only used when host9572902() is false; otherwise showShareUser is looked up
     * directly with a different callback parameter type.
     */
    static final HostDexScanner.MethodId SHARE = new HostDexScanner.MethodId(
        "com.xingin.sharesdk.spi.ShareSpiProxyImpl",
        "showShareUser",
        "(Landroid/app/Activity;Ljava/lang/Object;ZZLd4/a;Lkotlin/jvm/functions/Function0;" +
            "Ljava/lang/Object;Landroid/view/View;ZLjava/lang/String;)V"
    );

    private static final String TAG = "RedCatProfile";
    /**
     * ACTION is both the injected item's key and the value the dispatch hook compares against to
     * recognise its click.
     */
    private static final String ACTION = "REDCAT_PROFILE_BACKGROUND";
    private static final String LABEL = "下载背景图";

    static void install(XhsModule module, ClassLoader loader) {
        try {
            boolean newHost = module.compat().host9572902();
            Class<?> spi = loader.loadClass("com.xingin.sharesdk.spi.ShareSpiProxyImpl");
            Class<?> userInfo = loader.loadClass("com.xingin.account.entities.UserInfo");
            var bannerInfo = userInfo.getMethod("getBannerInfo");
            var bannerImage = bannerInfo.getReturnType().getMethod("getImage");
            var compatibility = module.compat();
            var bindings = NativeShareBindings.resolve(compatibility, loader);
            Method method = newHost ? spi.getMethod("showShareUser",
                Activity.class, Object.class, boolean.class, boolean.class,
                loader.loadClass("k4.a"), loader.loadClass("kotlin.jvm.functions.Function0"),
                Object.class, View.class, boolean.class, String.class
            ) : compatibility.method(SHARE);

            SharedPreferences prefs = module.getRemotePreferences(GROUP);
            // Keeping pendingRequest per thread means the adapter hook only sees a Request set by
            // a share-sheet call on the same thread.
            var pendingRequest = new ThreadLocal<Request>();

            bindings.addItem(module, TAG, "主页菜单", pendingRequest, ACTION, LABEL,
                request -> "TYPE_DOWNLOAD_IMAGE", request -> {
                    // If the toggle was turned off after the sheet opened, the click is still
                    // consumed but nothing downloads.
                    if (enabled(prefs)) ProfileImageDownload.start(request.app(), request.url());
                });

            // Capture the banner URL for the duration of the share sheet call.
            module.hook(method).intercept(chain -> {
                // request stays null when the call is off the main thread, the activity is
                // missing, the user is not a UserInfo, the toggle is off or reading fails. Null is
                // still set below, which hides any outer Request from this call.
                Request request = null;
                try {
                    var activity = (Activity) chain.getArg(0);
                    Object user = chain.getArg(1);
                    if (Looper.myLooper() == Looper.getMainLooper() && activity != null &&
                        userInfo.isInstance(user) && enabled(prefs)) {
                        Object banner = bannerInfo.invoke(user);
                        String url = banner == null ? null : (String) bannerImage.invoke(banner);
                        // The application context is kept rather than the activity. normalize may
                        // return null, which start reports as a profile with no background.
                        request = new Request(activity.getApplicationContext(), normalize(url));
                    }
                } catch (Exception | LinkageError exception) {
                    module.log(Log.WARN, TAG, "读取主页背景图信息失败");
                }

                return NativeShareBindings.within(pendingRequest, request, chain);
            });

            // The feature is marked only after all three hooks are installed.
            module.compat().mark(ENABLED);
            module.log(Log.INFO, TAG, "主页背景图菜单入口已挂载");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            module.log(Log.WARN, TAG, "主页背景图菜单入口未挂载", exception);
        }
    }

    private static boolean enabled(SharedPreferences prefs) {
        return prefs.getBoolean(ENABLED, false);
    }

    static String normalize(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            String url = value.strip();
            if (url.startsWith("//")) url = "https:" + url;
            if (url.regionMatches(true, 0, "http://", 0, 7)) url = "https://" + url.substring(7);
            URI uri = URI.create(url);
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                uri.getHost() != null &&
                uri.getUserInfo() == null ? url : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private ProfileBackgroundMenu() {}

    /**
     * Pairs the application context with the normalized URL; url may be null.
     */
    private record Request(Context app, String url) {}
}
