/*
 * Loads an image file from a path and returns a bitmap scaled to a requested height, with the
 * width following the source aspect ratio, then rotated by the file's EXIF orientation. loadScaled
 * runs the steps in order: readExifRotation stores the angle in rotation, computeTargetSize stores
 * targetWidth and targetHeight, and decodeSampledBitmap reads those fields. The fields hold
 * per-call state, so overlapping calls on one instance would share them. The file is read for
 * EXIF, for bounds twice, and once more for pixels. An IOException while decoding shows a toast
 * and returns null.
 */
package com.galrivo.musicplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The bitmap loader is used to load image from storage
 */
public class BitmapLoader {

    /**
     * Angle in degrees (0, 90, 180 or 270). loadScaled sets it and decodeSampledBitmap applies it.
     */
    float rotation;
    private Context context;
    private int targetHeight;
    private int targetWidth;

    /**
     * Constructor
     */
    public BitmapLoader(Context context) {
        this.context = context;
    }

    /**
     * Load image from a file path, scaled to the requested height
     */
    public Bitmap loadScaled(String url, int reqHeight) {
        // Order matters: decodeSampledBitmap reads the rotation and target-size fields, so both
        // must be stored first.
        rotation = readExifRotation(url);
        computeTargetSize(url, reqHeight);
        return decodeSampledBitmap(url, targetWidth, targetHeight);
    }

    //Compute target size of bitmap after decoding
    private void computeTargetSize(String url, int reqHeight) {
        //compute size
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);

        // The width follows the aspect ratio of the stored, unrotated image. A 1200x800 file with
        // reqHeight 180 gives ratio 1.5 and targetWidth 270.
        float ratio = ((float) options.outWidth) / ((float) options.outHeight);
        targetWidth = (int) (ratio * reqHeight);
        targetHeight = reqHeight;
    }

    //Decode bitmap buffer with sample size to reduce memory size
    private Bitmap decodeSampledBitmap(String url, int reqWidth, int reqHeight) {
        Bitmap resizedBitmap;

        try {
            //decode the options to determine the sampling size
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(url);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();

            int width = options.outWidth;
            int height = options.outHeight;
            int sampleSize = 1;

            // Halves the size while the next halving would still exceed reqWidth, so the sampled
            // width never drops below it. For 1200 and 270: 600 > 270, then 300 > 270, then 150 is
            // not, so sampleSize ends at 4 and width at 300.
            while (width / 2 > reqWidth) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }

            // These factors close the gap from the sampled size to the target. Continuing the
            // example: 270 / 300 = 0.9, and with height 800 / 4 = 200, 180 / 200 = 0.9.
            float scaleWidth = ((float) reqWidth) / width;
            float scaleHeight = ((float) reqHeight) / height;

            // The second pass decodes real pixels at the chosen sample size. inScaled is off so
            // density scaling cannot change the size the scale factors were computed for.
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = sampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            //decode buffer with the sampling size
            FileInputStream sampledStream = new FileInputStream(url);
            Bitmap sampledSrcBitmap = BitmapFactory.decodeStream(sampledStream, null, options);
            sampledStream.close();
            // decodeStream returns null for undecodable data. This path returns null without the
            // toast that an IOException shows.
            if (sampledSrcBitmap == null) {
                return null;
            }

            // Scale is applied before rotation, so a 90 or 270 degree turn swaps the final width
            // and height. The true filter flag smooths the scaling.
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            matrix.postRotate(rotation);
            resizedBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);

        } catch (IOException e) {
            // A missing file also lands here, because FileNotFoundException is an IOException.
            ToastUtils.showToast(context, "Image format not supported...please choose other image...", Toast.LENGTH_SHORT);
            return null;
        }

        return resizedBitmap;
    }

    /**
     * Retrieve rotation factor from the EXIF header of the picture
     */
    private float readExifRotation(String url) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(url);
            int t = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            // Only the three plain rotations map to angles. The default 1 and every other
            // orientation value, including mirrored ones, give 0.
            return (t == ExifInterface.ORIENTATION_ROTATE_90) ? 90 :
                    (t == ExifInterface.ORIENTATION_ROTATE_180) ? 180 :
                            (t == ExifInterface.ORIENTATION_ROTATE_270) ? 270 : 0;

        } catch (IOException e) {
            // On a read failure the method falls through to return 0, so the image loads
            // unrotated.
            e.printStackTrace();
        }
        return 0;
    }
}
