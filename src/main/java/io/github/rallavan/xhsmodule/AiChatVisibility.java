/*
 * Lets the host see this module under Android 11+ package-visibility rules, so that it can bind
 * AiChatService: granting the host read access to a URI of this provider (declared unexported,
 * with grantUriPermissions) makes the system count the module as visible to the host. The
 * provider itself serves nothing. grant is cheap, can be repeated and never throws, since it runs
 * inside every route sync.
 */
package io.github.rallavan.xhsmodule;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public final class AiChatVisibility extends ContentProvider {
    private static final Uri URI = Uri.parse("content://io.github.rallavan.xhsmodule.visibility");

    static void grant(Context app) {
        try {
            app.grantUriPermission(XhsModule.HOST_PACKAGE, URI,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException ignored) {
            // The host stays unable to bind; the routes are still written.
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) { return null; }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
