/*
 * Decodes images from URIs or app resources into bitmaps bounded by a maximum resolution, applying
 * the image's rotation. The URI loaders first read orientation: from EXIF for file URIs, through
 * BitmapDecoder for content URIs. Each loader then reads the image bounds into options with
 * BitmapDecoder and opens the source again to decode a sampled bitmap. rotateAndScale then rotates
 * the result and shrinks it so its longer side fits maxRes. loadSquareThumbnail also crops the
 * centred square, and cropToAspect fills an exact target size. An intermediate bitmap is recycled
 * once a distinct replacement exists.
 */
package com.galrivo.musicplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

public class BitmapUtils {

    public static Bitmap loadScaledBitmap(Context context, Uri uri, int maxRes) {
        // -1 means the orientation is unknown; rotateAndScale skips rotation for -1 and for 0.
        int rotation = -1;
        String scheme = uri.getScheme();
        if (scheme != null) {
            if (scheme.equalsIgnoreCase("file")) {
                try {
                    ExifInterface exif = new ExifInterface(uri.getPath());
                    int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    rotation = (int)BitmapDecoder.exifToDegrees(rot);
                }
                catch (Exception e){}
            }
            else if (scheme.equalsIgnoreCase("content")) {
                try {
                    rotation = BitmapDecoder.getOrientation(context, uri);
                }
                catch (Exception e) {
                    try {
                        ExifInterface exif = new ExifInterface(BitmapDecoder.getPath(context, uri));
                        int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        rotation = (int)BitmapDecoder.exifToDegrees(rot);
                    }
                    catch (Exception e2){}
                }
            }
        }

        Bitmap bitmap = null;
        InputStream stream;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = BitmapDecoder.decodeBounds(context.getContentResolver().openInputStream(uri));
            stream.close();

            // The earlier stream was closed, so a fresh one is opened for the actual decode.
            stream = context.getContentResolver().openInputStream(uri);
            Bitmap decoded = BitmapDecoder.decodeSampled(stream, opts, maxRes, maxRes);
            stream.close();
            bitmap = rotateAndScale(decoded, rotation, maxRes);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Null if any step throws; the error is only printed.
        return bitmap;
    }

    /**
     * Unlike loadScaledBitmap, an exception from getOrientation for a content URI is not caught
     * here and reaches the caller.
     */
    public static Bitmap loadSquareThumbnail(Context context, Uri uri, int maxRes) {
        Bitmap bitmap = null;

        Bitmap cropped = null;
        int rotation = -1;

        String scheme = uri.getScheme();
        if (scheme != null)
            if (scheme.equalsIgnoreCase("file")) {
                try {
                    ExifInterface exif = new ExifInterface(uri.getPath());
                    int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    rotation = (int)BitmapDecoder.exifToDegrees(rot);
                }
                catch (Exception e){}
            }
            else if (scheme.equalsIgnoreCase("content")) {
                rotation = BitmapDecoder.getOrientation(context, uri);
            }

        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = BitmapDecoder.decodeBounds(context.getContentResolver().openInputStream(uri));
            stream.close();

            int origHeight = opts.outHeight;
            int origWidth = opts.outWidth;

            // Scaling the target by the aspect ratio keeps the short side near maxRes. For
            // example, a 1000x500 image with maxRes 200 gives devScale 2 and scaledRes 400, so it
            // is scaled to 400x200 and then cropped to 200x200.
            float devScale = origHeight > origWidth ? (float)origHeight/(float)origWidth : (float)origWidth/(float)origHeight;
            int scaledRes = (int)(devScale*maxRes);

            stream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapDecoder.decodeSampled(stream, opts, scaledRes, scaledRes);
            stream.close();
            bitmap = rotateAndScale(bitmap, rotation, scaledRes);

            // crop the centered square
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // For a landscape 400x200, cx is 100 and the crop is 200x200. For a portrait 200x400,
            // cy is 100 and the crop is also 200x200.
            int cx = 0, cy = 0, cw = w, ch = w;

            if (w > h) {
                cx = (w - h)/2;
                cw = h;
                ch = h;
            } else if (w <= h) {
                cy = (h - w)/2;
                ch = w;
            }
            cropped = Bitmap.createBitmap(bitmap, cx, cy, cw, ch, null, false);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null, including a failed decode that reaches getWidth.
            return null;
        }

        // createBitmap may return the same object when the crop covers the whole bitmap, and in
        // that case it must not be recycled.
        if (bitmap == cropped)
            return cropped;
        try {
            bitmap.recycle();
        }
        catch (Exception e) { e.printStackTrace(); }
        return cropped;
    }

    /**
     * Resources get rotation 0, so they are only scaled.
     */
    public static Bitmap loadResourceBitmap(Context context, int drawableId, int maxRes) {
        BitmapFactory.Options opts = BitmapDecoder.decodeResourceBounds(context.getResources(), drawableId);

        Bitmap bitmap = null;
        try {
            InputStream stream = context.getResources().openRawResource(drawableId);
            Bitmap decoded = BitmapDecoder.decodeSampled(stream, opts, maxRes, maxRes);
            stream.close();
            bitmap = rotateAndScale(decoded, 0, maxRes);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Rotation of -1 or 0 leaves the image unturned, and the unrotated source is recycled once a
     * distinct rotated copy exists. Scaling happens only when the longer side is at least maxRes
     * and keeps the aspect ratio. For example, 600x900 with maxRes 300 has ratio about 0.667, so
     * the height becomes 300 and the width 200. The input bitmap is recycled unless it is returned
     * itself.
     */
    protected static Bitmap rotateAndScale(Bitmap bitmap, int rotation, int maxRes)
            throws Exception {
        if (rotation != -1 && rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, (float) bitmap.getWidth(), (float) bitmap.getHeight());
            Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if ((tmp != bitmap)  && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = tmp;
        }

        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();
        if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) >= maxRes) {
            float ratio = ((float)bitmap.getWidth()/(float)bitmap.getHeight());
            if (ratio > 1) {
                newWidth =newWidth > maxRes ? maxRes : newWidth;
                newHeight = (int)(newWidth / ratio);
            }
            else {
                newHeight = newHeight > maxRes ? maxRes : newHeight;
                newWidth = (int)(newHeight * ratio);
            }
        }

        // on OutOfMemoryError retry with other sizes
        Bitmap resized = null;
        try {
            resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        catch (OutOfMemoryError e) {
            // The retries use 90%, 80% and then 60% of the target size; if the last one also runs
            // out of memory, the OutOfMemoryError reaches the caller.
            int curWidth = (int)(newWidth * 0.9f);
            int curHeight = (int)(newHeight * 0.9f);
            try {
                resized = Bitmap.createScaledBitmap(bitmap, curWidth, curHeight, true);
            }
            catch (OutOfMemoryError e2) {
                curWidth = (int)(newWidth * 0.8f);
                curHeight = (int)(newHeight * 0.8f);
                try {
                    resized = Bitmap.createScaledBitmap(bitmap, curWidth, curHeight, true);
                }
                catch (OutOfMemoryError e3) {
                    curWidth = (int)(newWidth * 0.6f);
                    curHeight = (int)(newHeight * 0.6f);
                    resized = Bitmap.createScaledBitmap(bitmap, curWidth, curHeight, true);
                }
            }
        }

        // createScaledBitmap may hand back the same object when the size is unchanged, so only a
        // distinct input is recycled.
        if (bitmap != resized)
            bitmap.recycle();
        return resized;
    }

    /**
     * Returns the input itself when it is null or recycled, or when w or h is not positive.
     * Otherwise it returns a new w x h ARGB_8888 bitmap drawn from the centred region of matching
     * aspect, and the input is left as it is.
     */
    public static Bitmap cropToAspect(Bitmap image, int w, int h) {
        Bitmap output = image;

        if (image != null && !image.isRecycled() && w > 0 && h > 0) {
            int oW = image.getWidth();
            int oH = image.getHeight();

            float targetAspect = (float)w/(float)h;
            float srcAspect = (float)oW/(float)oH;

            Rect srcRect = new Rect(0, 0, oW, oH);
            Rect destRect = new Rect(0, 0, w, h);
            // For example, 400x200 into 100x100 has a target aspect of 1 and a source aspect of 2,
            // so the centred 200x200 region from left 100 to right 300 is drawn scaled to 100x100.
            // Equal aspects draw the whole source.
            if (targetAspect > srcAspect) {
                int newH = (int)(oW * (1 / targetAspect));
                srcRect.top = (oH - newH) / 2;
                srcRect.bottom = srcRect.top + newH;

            } else if (targetAspect < srcAspect) {
                int newW = (int)(oH * targetAspect);
                srcRect.left = (oW - newW) / 2;
                srcRect.right = srcRect.left + newW;
            }

            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawBitmap(image, srcRect, destRect, new Paint());
        }

        return output;
    }
}
