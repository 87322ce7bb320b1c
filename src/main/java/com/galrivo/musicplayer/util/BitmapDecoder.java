package com.galrivo.musicplayer.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding helpers for BitmapUtils: bounds first, then a sampled decode, and the picture's rotation.
 */
public class BitmapDecoder {

    /** Reads only the size of the picture in the stream, and closes it. */
    public static BitmapFactory.Options decodeBounds(InputStream stream) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(stream, null, opts);
        } finally {
            stream.close();
        }
        return opts;
    }

    public static BitmapFactory.Options decodeResourceBounds(Resources resources, int drawableId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, opts);
        return opts;
    }

    /** Decodes the stream with the largest power-of-two sample size that keeps it above maxWidth x maxHeight. */
    public static Bitmap decodeSampled(InputStream stream, BitmapFactory.Options bounds, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        maxWidth = Math.max(1, maxWidth);
        maxHeight = Math.max(1, maxHeight);
        while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight)
            sampleSize *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(stream, null, opts);
    }

    public static float exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The rotation the media database holds for a picture, -1 if it has none. */
    public static int getOrientation(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor == null) return -1;
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public static String getPath(Context context, Uri uri) {
        return UriUtils.getPath(context, uri);
    }
}
