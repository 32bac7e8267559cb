/*
 * Resolves an image Uri to a path, checking in order: a file Uri gives its own path; a
 * media-provider document Uri is looked up by id in the external images table; any other content
 * Uri is queried directly. Each query reads the DATA column of the first row.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path behind a picked image's Uri: a file Uri, a media document or a media content Uri.
 * Null when the Uri names no file.
 */
public class UriUtils {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // "image:<id>"
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            // The part after the colon is matched against _ID, so document id "image:42" reads the
            // row whose _ID is 42.
            return dataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{id});
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return dataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, args, null);
            // A null cursor or an empty result gives null, and the finally block closes the cursor
            // on every path, including after an exception.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
