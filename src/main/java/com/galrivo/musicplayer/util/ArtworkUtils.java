/*
 * Writes and removes album cover art kept by the Android media store. saveArtwork first writes a
 * JPEG straight to the album's art URI from MediaHelper, creating the backing file when UriUtils
 * can resolve a path. If that throws an IOException, it writes the JPEG into the media provider's
 * thumbnail folder on external storage and inserts a row linking the album id to that file.
 * Deletion removes both the file on disk and the provider row.
 */
package com.galrivo.musicplayer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.galrivo.musicplayer.model.Album;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class ArtworkUtils {
    private static final String TAG = ArtworkUtils.class.getName();
    /**
     * Media store table of album-art rows; the fallback path inserts its row here.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inDither = false;
    }

    public static boolean saveArtwork(Context context, Bitmap bitmap, long albumId) {
        Logger.log(TAG, "Writing artwork for " + albumId);
        // A null bitmap returns false before any file or stream is touched.
        if (bitmap == null)
            return false;

        boolean success = false;
        ContentResolver resolver = context.getContentResolver();
        OutputStream stream;

        try {
            Uri uri = MediaHelper.getAlbumArtUri(albumId);
            String filePath = UriUtils.getPath(context, uri);
            // When the URI maps to a local path, the file and its folders are created before the
            // stream is opened.
            if (!TextUtils.isEmpty(filePath))
                ensureFileExists(filePath);
            stream = resolver.openOutputStream(uri);
            // JPEG at quality 75 on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            stream.close();
            success = true;
        }
        catch (IOException e) {
            e.printStackTrace();
            Logger.log(TAG,"Unable to save bitmap for " + albumId + " - file probably doesnt exist yet");
            // fall back to writing the file into the media provider's thumbnail folder and registering it
            String albumArtDir = Environment.getExternalStorageDirectory() + "/Android/data/com.android.providers.media/albumthumbs/";
            // Named by the current time in milliseconds, so each fallback save creates a new file
            // rather than overwriting an old one.
            String savedFile = albumArtDir + String.valueOf(System.currentTimeMillis());
            if (ensureFileExists(savedFile)){
                try {
                    stream = new FileOutputStream(savedFile);
                    // A bitmap whose getConfig is null is first copied to RGB_565 before it is
                    // compressed.
                    if (bitmap.getConfig() == null)
                        bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
                    boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    stream.close();
                    // Only a successful compress gets registered; otherwise the file is deleted,
                    // so no row points at it.
                    if (compressed) {
                        ContentValues values = new ContentValues();
                        values.put("album_id", albumId);
                        values.put("_data", savedFile);
                        resolver.insert(ALBUM_ART_URI, values);
                        success = true;
                    } else {
                        new File(savedFile).delete();
                    }
                }
                catch (IOException e2) {
                    e2.printStackTrace();
                    Logger.error(TAG, "error creating file " + e2);
                }
            }
        }

        return success;
    }

    /**
     * Returns true if the file already exists or was just created. Missing parent folders are made
     * first. It returns false when createNewFile returns false or throws; the exception is logged.
     */
    private static boolean ensureFileExists(String path) {
        File file = new File(path);
        boolean result = false;
        if (file.exists())
            result = true;
        else {
            // try to make it
            File parent = file.getParentFile();
            parent.mkdirs();
            try {
                result = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error(TAG, "File creation failed " + e);
            }
        }
        return result;
    }

    public static void deleteAlbumArtwork(Context context, Album album) {
        // The art file is removed from disk if it exists, and the provider row is then deleted
        // whether or not a file was found.
        String albumArt = UriUtils.getPath(context, MediaHelper.getAlbumArtUri(album.getId()));
        File f = new File(albumArt);
        if (f.exists()) {
            f.delete();
        }
        context.getContentResolver().delete(MediaHelper.getAlbumArtUri(album.getId()), null, null);
    }

    /**
     * Deletes the art for each album in list order.
     */
    public static void deleteAlbumArtworks(Context context, List<Album> albums) {
        for (Album album : albums) {
            deleteAlbumArtwork(context, album);
        }
    }
}
