/*
 * Renders plugin Markdown, with GFM tables, to HTML and shows it in a WebView inside a settings
 * panel. The renderer escapes raw HTML in the source and sanitizes link URLs, while the WebView
 * runs without JavaScript, file, content or network access, under a content security policy that
 * permits only inline styles. The WebView is removed from its column and destroyed when the panel
 * is dismissed.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.List;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/** Shows plugin usage docs through CommonMark's safe HTML renderer. */
final class PluginMarkdown {
    /**
     * Parser and renderer share one extension list so tables both parse and render; both are built
     * once and reused for every call.
     */
    private static final List<Extension> EXTENSIONS = List.of(TablesExtension.create());
    private static final Parser PARSER = Parser.builder().extensions(EXTENSIONS).build();
    private static final HtmlRenderer RENDERER = HtmlRenderer.builder()
            .extensions(EXTENSIONS)
            .escapeHtml(true)
            .sanitizeUrls(true)
            .build();

    static void show(Activity activity, String markdown) {
        var web = new WebView(activity);
        web.setBackgroundColor(0x00000000);
        var settings = web.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        // Returning true swallows every navigation, so tapping a link leaves the page unchanged.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });
        var column = SettingsUi.column(activity);
        // Height is the smaller of 440dp and half the screen: 440dp at density 2.0 is 880px, so on
        // a 1600px-high screen the view is 800px tall.
        int maxHeight = Math.min(SettingsUi.dp(activity, 440),
                activity.getResources().getDisplayMetrics().heightPixels / 2);
        column.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                maxHeight));
        // With a null base URL and network loads blocked, only the inlined document renders;
        // images are hidden by CSS as well.
        web.loadDataWithBaseURL(null, "<!doctype html><html lang=\"zh\"><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; "
                + "style-src 'unsafe-inline'\">\n<style>\n"
                + "body{margin:0;color:#332320;font:15px/1.6 sans-serif;overflow-wrap:anywhere}"
                + "\nh1,h2,h3{line-height:1.25;margin:.8em 0 .4em}h1{font-size:22px}"
                + "h2{font-size:19px}h3{font-size:17px}\np,ul,ol,pre,table,blockquote{margin:.65em 0}"
                + "ul,ol{padding-left:1.4em}\nblockquote{border-left:3px solid #bb3838;padding-left:10px;"
                + "color:#745c54}\npre,code{background:#f4e8de;border-radius:4px}pre{overflow:auto;"
                + "padding:8px}code{padding:1px 3px}\ntable{display:block;overflow:auto;"
                + "border-collapse:collapse}td,th{border:1px solid #eedcd2;padding:4px 8px}"
                + "\na{color:#a92e31}img{display:none}\n</style></head><body>\n"
                + RENDERER.render(PARSER.parse(markdown)) + "</body></html>", "text/html", "UTF-8", null);
        SettingsPanel.show(activity, "使用说明", column, null, false).setOnDismissListener(dialog -> {
            column.removeView(web);
            web.destroy();
        });
    }

    private PluginMarkdown() {
    }
}
