/*
 * Turns a Uri picked by the user into a java.io.File that the app can read by path.
 */
package com.tormeto.mct.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * A local file holding the picked document: a file Uri as it is, a content Uri copied into the
     * cache folder under its display name. Null when the Uri cannot be read.
     */
    public static File getFile(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try {
            String name = uri.getLastPathSegment();
            // The provider's DISPLAY_NAME is preferred, and the Uri's last path segment is the
            // fallback when the query gives no row or a null name.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
                cursor.close();
            }
            if (name == null) return null;
            // new File(name).getName() strips any directory parts from the name, so the copy stays
            // directly in the cache folder. An earlier copy with the same name is overwritten.
            File file = new File(context.getCacheDir(), new File(name).getName());
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
