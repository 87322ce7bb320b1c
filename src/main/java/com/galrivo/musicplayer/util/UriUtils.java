/*
 * Resolves a uri to a file path by one of three routes chosen from its scheme and authority,
 * falling back on a content resolver query of the _data column.
 */
package com.galrivo.musicplayer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriUtils {

    /**
     * The file path behind a uri: a file uri's path, or the _data column of a content uri
     * (picker documents of the media and external storage providers included). Null if unknown.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        String selection = null;
        String[] args = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // A picker document id splits at colons. For example, primary:Music/a.mp3 from the
            // external storage provider becomes the storage root plus /Music/a.mp3, and image:42
            // from the media provider becomes a query for _id 42 in the image table.
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && parts.length > 1)
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            // Document uris from any other provider give null without a query.
            if (!"com.android.providers.media.documents".equals(uri.getAuthority()) || parts.length < 2)
                return null;
            // Any type other than audio or video falls to the image table.
            uri = "audio".equals(parts[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : "video".equals(parts[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = "_id=?";
            args = new String[]{parts[1]};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            Logger.error("getPath " + uri + ": " + e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
