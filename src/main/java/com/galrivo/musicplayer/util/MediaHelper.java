/*
 * Reads songs, albums, artists and playlists from the device MediaStore through the
 * ContentResolver and turns each cursor row into a model object, giving empty titles and artists a
 * default text and dropping rows with no file path. Favorites and history are stored in the
 * default preferences as id strings ending in a comma, and are resolved with an SQL IN query.
 * restorePlayback and the enqueue and play methods write to the static PlaybackState, where
 * shuffleOrder holds indices into playlist, so any insert or removal in playlist must shift those
 * indices to match. Playlist edits go through the Playlists and Members URIs. The methods that
 * take an Activity cast it to MainActivity.
 */
package com.galrivo.musicplayer.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.model.Album;
import com.galrivo.musicplayer.model.Artist;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.model.Genre;
import com.galrivo.musicplayer.player.PlaybackController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own; the state it changes lives in PlaybackState, in AudioFile's static
 * sort fields and in two preference files.
 */
public class MediaHelper {

    /**
     * Returns null when the context is null, the id is 0, no row matches, or the matching row has
     * an empty path. The id is a long concatenated into the selection, so the clause holds only
     * digits, e.g. 42 gives "_id=42".
     */
    public static AudioFile getSong(Context context, long songId) {
        if (context == null || songId == 0) return null;
        AudioFile song = null;
        String[] mediaColumns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATE_ADDED};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mediaColumns,
                MediaStore.Audio.Media._ID + "=" + songId,
                null,
                null);
        // moveToFirst is false on an empty cursor, so an id with no row leaves song null.
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            long id = cursor.getLong(idColumn);
            String title = cursor.getString(titleColumn);
            String album = cursor.getString(albumColumn);
            String artist = cursor.getString(artistColumn);
            String path = cursor.getString(dataColumn);
            long albumId = cursor.getLong(albumIdColumn);
            long artistId = cursor.getLong(artistIdColumn);
            long dateAdded = cursor.getLong(dateAddedColumn);
            // A row with no path is treated as a missing song rather than given a placeholder.
            if (!TextUtils.isEmpty(path)) {
                if (TextUtils.isEmpty(title)) {
                    title = "Song Unknown";
                }
                if (TextUtils.isEmpty(artist)) {
                    artist = "Unknown";
                }
                song = new AudioFile(id, title, album, artist, path, albumId, artistId, dateAdded);
            }
        }
        // Closed on every path, whether or not a row was found.
        if (cursor != null) cursor.close();
        return song;
    }

    /**
     * Rebuilds the play queue from the list id, list type, song id and position saved in the
     * default preferences. Returns false when either saved id or type is 0, or when the list
     * resolves to null or empty. PlaybackState.songListId and songListType are set before the list
     * is loaded, so they stay set even when this later returns false.
     */
    public static boolean restorePlayback(Context context) {
        if (context == null) return false;
        SharedPreferences preferences = PreferenceHelper.getDefaultPreferences(context);
        long currentListId = preferences.getLong("song_list_id", 0);
        int currentListType = preferences.getInt("song_type", 0);
        if (currentListId == 0 || currentListType == 0) {
            return false;
        }
        PlaybackState.songListId = currentListId;
        PlaybackState.songListType = currentListType;
        List<AudioFile> songList;
        long lastSongId = preferences.getLong("song_id", 0);
        int lastSongIndex = preferences.getInt("song_pos", -1);
        // Type 1 is favorites, 2 history, 3 a playlist id, 4 an artist id, 5 an album id, and 8
        // the folder path saved under "path_folder". Any other nonzero type, such as 6 or 7, loads
        // every song.
        switch (currentListType) {
            case 1:
                songList = getFavoriteSongs(context);
                break;
            case 2:
                songList = getHistorySongs(context);
                break;
            case 3:
                songList = getPlaylistSongs(context, currentListId);
                break;
            case 4:
                songList = querySongs(context, MediaStore.Audio.Media.ARTIST_ID + " = " + currentListId);
                break;
            case 5:
                songList = querySongs(context, MediaStore.Audio.Media.ALBUM_ID + " = " + currentListId);
                break;
            case 8:
                songList = searchSongsByPath(context, preferences.getString("path_folder", null));
                break;
            default:
                songList = querySongs(context, null);
                break;
        }
        // getFavoriteSongs and getHistorySongs return null rather than an empty list when nothing
        // is stored, so both cases are checked.
        if (songList == null || songList.isEmpty()) return false;
        PlaybackState.isLoading = true;
        // Appends to whatever the queue already holds; it is not cleared here.
        PlaybackState.playlist.addAll(songList);
        boolean error = false;
        int i = -1;
        // After the loop, i is either the index of the saved song or songList.size() when the song
        // is not found, so i is never -1 at the check below.
        for (i = 0; i < songList.size(); i++) {
            if (lastSongId == songList.get(i).getId()) {
                break;
            }
        }
        if (i != -1) {
            PlaybackState.playingSongId = lastSongId;
            // The saved position is only trusted if it still points at the saved song. Example:
            // list ids [3,5,7], saved id 7 at position 2, loop gives i=2, so currentIndex is 2. If
            // the saved position were 1, or 7 were no longer in the list (i=3), error is set.
            if (lastSongIndex >= 0 && lastSongIndex < songList.size() && lastSongIndex == i) {
                PlaybackState.currentIndex = lastSongIndex;
            } else {
                error = true;
            }
        } else {
            error = true;
        }
        // Fallback: start from the first song, overwriting any playingSongId set above.
        if (error) {
            PlaybackState.currentIndex = 0;
            PlaybackState.playingSongId = songList.get(0).getId();
        }
        return true;
    }

    /**
     * A null where loads every song and also rebuilds the per-folder counts in querySongsLimited;
     * the result is sorted by the user's sort preferences.
     */
    public static List<AudioFile> querySongs(Context context, String where) {
        if (context == null) return new ArrayList<>();
        return querySongsLimited(context, 0, where);
    }

    /**
     * The stored string lists song ids, each followed by a comma, e.g. "12,7,30,". Returns null,
     * not an empty list, when nothing is stored. The string must end with a comma, because the
     * last character is always cut off before it is used.
     */
    public static List<AudioFile> getHistorySongs(Context context) {
        if (context == null) return new ArrayList<>();
        List<AudioFile> historySongs = new ArrayList<>();
        SharedPreferences preferences = PreferenceHelper.getDefaultPreferences(context);
        String ids = preferences.getString("pref_list_history", "");
        if ("".equals(ids)) {
            return null;
        }
        // Defaults to keeping 50 entries.
        int limit = preferences.getInt("pref_num_of_song_history", 50);
        ids = ids.substring(0, ids.length() - 1);
        // The query result comes back in the user's sort order, not history order, so the loop
        // below rebuilds the stored order.
        List<AudioFile> songs = querySongs(context, MediaStore.Audio.Media._ID + " IN (" + ids + ")");
        String[] mediaIds = ids.split(",");
        // When more ids are stored than the limit, only the first limit ids are kept, and they are
        // written back with a trailing comma so the format stays the same. Example: limit 2 and
        // "12,7,30" store "12,7,". The query above still ran on all ids, but only the kept ones
        // are matched.
        if (mediaIds.length > limit) {
            ids = "";
            for (int i = 0; i < limit; i++) {
                ids += mediaIds[i] + ",";
            }
            mediaIds = ids.split(",");
            preferences.edit()
                    .putString("pref_list_history", ids)
                    .apply();
        }
        // Walks the ids in stored order and takes the matching song. Removing it from songs means
        // each row is used once, so an id stored twice gives only one entry. A stored entry that
        // is not a number makes parseLong throw.
        for (String s : mediaIds) {
            for (int j = 0; j < songs.size(); j++) {
                if (songs.get(j).getId() == Long.parseLong(s)) {
                    historySongs.add(songs.get(j));
                    songs.remove(j);
                    break;
                }
            }
        }
        return historySongs;
    }

    /**
     * Uses the same comma-terminated id format as history and returns null when nothing is stored.
     * The result follows the user's sort order, not the order in which favorites were added.
     */
    public static List<AudioFile> getFavoriteSongs(Context context) {
        if (context == null) return new ArrayList<>();
        SharedPreferences preferences = PreferenceHelper.getDefaultPreferences(context);
        String ids = preferences.getString("pref_list_favorites", "");
        if ("".equals(ids)) {
            return null;
        }
        ids = ids.substring(0, ids.length() - 1);
        return querySongs(context, MediaStore.Audio.Media._ID + " IN (" + ids + ")");
    }

    /**
     * Builds songs from the media table, newest first. A limit of 0 means no limit; any other
     * value is appended to the ORDER BY text as "LIMIT n". When where is null (a full scan), it
     * also recounts how many songs each folder holds in the music preferences.
     */
    public static List<AudioFile> querySongsLimited(Context context, int limit, String where) {
        List<AudioFile> songs = new ArrayList<>();
        if (context == null) return songs;
        String[] mediaColumns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATE_ADDED};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        if (limit == 0) {
            cursor = contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mediaColumns,
                    where,
                    null,
                    MediaStore.Audio.Media.DATE_ADDED + " DESC");
        } else {
            cursor = contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mediaColumns,
                    where,
                    null,
                    MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT " + limit);
        }
        // Seeds every folder already in the music preferences with a count of 0, so folders that
        // no longer contain songs can be dropped below.
        HashMap<String, Integer> playFolderMap = new HashMap<>();
        SharedPreferences playFolderPref = PreferenceHelper.getMusicPreferences(context);
        if (where == null) {
            Map<String, ?> pathMap = playFolderPref.getAll();
            for (Map.Entry<String, ?> entry : pathMap.entrySet()) {
                playFolderMap.put(entry.getKey(), 0);
            }
        }
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            do {
                long id = cursor.getLong(idColumn);
                String title = cursor.getString(titleColumn);
                String album = cursor.getString(albumColumn);
                String artist = cursor.getString(artistColumn);
                String data = cursor.getString(dataColumn);
                long albumId = cursor.getLong(albumIdColumn);
                long artistId = cursor.getLong(artistIdColumn);
                long dateAdded = cursor.getLong(dateAddedColumn);
                if (!TextUtils.isEmpty(data)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    songs.add(new AudioFile(id, title, album, artist, data, albumId, artistId, dateAdded));
                    if (where == null) {
                        // The folder is the path up to its last slash, e.g. "/sdcard/Music/a.mp3"
                        // counts toward "/sdcard/Music".
                        String folder = data.substring(0, data.lastIndexOf("/"));
                        if (playFolderMap.containsKey(folder)) {
                            int numberSong = playFolderMap.get(folder);
                            playFolderMap.put(folder, ++numberSong);
                        } else {
                            playFolderMap.put(folder, 1);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // Clears the music preferences and writes back only folders with at least one song, keyed
        // by path with the song count as the value.
        if (where == null) {
            SharedPreferences.Editor playFolderEditor = playFolderPref.edit();
            playFolderEditor.clear();
            for (Map.Entry<String, Integer> entry : playFolderMap.entrySet()) {
                if (entry.getValue() > 0) {
                    playFolderEditor.putInt(entry.getKey(), entry.getValue())
                            .apply();
                }
            }
        }
        // Only unlimited queries are re-sorted. A limited query keeps DATE_ADDED DESC, so it
        // returns the newest n songs. The sort fields are static on AudioFile and must be set
        // before Collections.sort, because they steer AudioFile's compareTo and stay in force for
        // later sorts.
        if (limit == 0) {
            SharedPreferences preferences = PreferenceHelper.getDefaultPreferences(context);
            AudioFile.sortField = preferences.getInt("pref_sort_by", 0);
            AudioFile.sortDirection = preferences.getInt("pref_sort_order", 0);
            Collections.sort(songs);
        }
        return songs;
    }

    /**
     * Returns songs whose file path contains query anywhere, e.g. "Music/Rock" also matches files
     * in its subfolders. A null or empty query gives an empty list. The text is passed as a bound
     * argument, but a % or _ in it still acts as a LIKE wildcard.
     */
    public static List<AudioFile> searchSongsByPath(Context context, String query) {
        List<AudioFile> songs = new ArrayList<>();
        if (context == null || TextUtils.isEmpty(query)) return songs;
        String[] mediaColumns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATE_ADDED};
        // Wrapping in % makes the match a substring match instead of an exact path match.
        String[] queryStr = new String[]{"%" + query + "%"};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mediaColumns,
                MediaStore.Audio.Media.DATA + " LIKE ?",
                queryStr,
                MediaStore.Audio.Media.DATE_ADDED);
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            do {
                long id = cursor.getLong(idColumn);
                String title = cursor.getString(titleColumn);
                String album = cursor.getString(albumColumn);
                String artist = cursor.getString(artistColumn);
                String data = cursor.getString(dataColumn);
                long albumId = cursor.getLong(albumIdColumn);
                long artistId = cursor.getLong(artistIdColumn);
                long dateAdded = cursor.getLong(dateAddedColumn);
                if (!TextUtils.isEmpty(data)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    songs.add(new AudioFile(id, title, album, artist, data, albumId, artistId, dateAdded));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // The ascending DATE_ADDED order from the query is replaced by the user's sort
        // preferences, set the same way as in querySongsLimited.
        SharedPreferences preferences = PreferenceHelper.getDefaultPreferences(context);
        AudioFile.sortField = preferences.getInt("pref_sort_by", 0);
        AudioFile.sortDirection = preferences.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        return songs;
    }

    /**
     * Returns the number of playlist rows deleted, which is 0 when the context is null or no
     * playlist has that id.
     */
    public static int deletePlaylist(Context context, long playlistId) {
        if (context == null) return 0;
        return context.getContentResolver().delete(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?",
                new String[]{String.valueOf(playlistId)});
    }

    /**
     * Returns the number of rows updated, which is 0 when the context is null or the id is
     * unknown.
     */
    public static int renamePlaylist(Context context, long playlistId, String newName) {
        int result = 0;
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, newName);
            result = contentResolver.update(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.Audio.Playlists._ID + "=?",
                    new String[]{String.valueOf(playlistId)});
        }
        return result;
    }

    /**
     * Playlists are returned as Genre objects, newest first and with no limit.
     */
    public static List<Genre> getPlaylists(Context context) {
        return queryPlaylists(context, 0);
    }

    /**
     * Runs one extra count(*) query on each playlist's Members URI to fill in its song count. A
     * count cursor that is null or empty leaves the size at 0. A limit of 0 means all playlists;
     * any other value is appended to the ORDER BY text.
     */
    public static List<Genre> queryPlaylists(Context context, int limit) {
        List<Genre> playlists = new ArrayList<>();
        if (context == null) return playlists;
        String[] columns = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATE_ADDED
        };
        String sortOrder = MediaStore.Audio.Playlists.DATE_ADDED + " DESC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        if (limit == 0) {
            cursor = contentResolver.query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    columns,
                    null,
                    null,
                    sortOrder);
        } else {
            cursor = contentResolver.query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    columns,
                    null,
                    null,
                    sortOrder + " LIMIT " + limit);
        }
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);
            do {
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                if (TextUtils.isEmpty(name)) {
                    name = "Unknown";
                }
                long createTime = cursor.getLong(dateAddedColumn);
                // Projecting count(*) returns one row with the member total in column 0.
                String[] mediaColumns = new String[]{"count(*)"};
                Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                Cursor songCursor = contentResolver.query(membersUri, mediaColumns, null, null, null);
                int size = 0;
                if (songCursor != null && songCursor.moveToFirst()) {
                    size = songCursor.getInt(0);
                    songCursor.close();
                }
                playlists.add(new Genre(id, name, size, createTime));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return playlists;
    }

    /**
     * Returns an empty list when the context is null or the id is not positive. Members are
     * ordered by the song's DATE_ADDED, newest first, not by play order, and are not re-sorted by
     * the user's preferences.
     */
    public static List<AudioFile> getPlaylistSongs(Context context, long playlistId) {
        List<AudioFile> songs;
        if (context == null || playlistId <= 0) {
            songs = new ArrayList<>();
            return songs;
        }
        songs = new ArrayList<>();
        String[] mediaColumns = new String[]{
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATE_ADDED};
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = context.getContentResolver().query(membersUri, mediaColumns, null, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            // AUDIO_ID holds the song's media id, not the membership row's id, so these AudioFile
            // ids match the ones the other queries return.
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int dateAddedColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            do {
                long id = cursor.getLong(idColumn);
                String title = cursor.getString(titleColumn);
                String album = cursor.getString(albumColumn);
                String artist = cursor.getString(artistColumn);
                String data = cursor.getString(dataColumn);
                long albumId = cursor.getLong(albumIdColumn);
                long artistId = cursor.getLong(artistIdColumn);
                long dateAdded = cursor.getLong(dateAddedColumn);
                if (!TextUtils.isEmpty(data)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    songs.add(new AudioFile(id, title, album, artist, data, albumId, artistId, dateAdded));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return songs;
    }

    /**
     * Albums come sorted by name in ascending order. A missing name or artist becomes "Unknown",
     * and ALBUM_ART is passed through as-is, so it may be null.
     */
    public static List<Album> getAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        if (context == null) return albums;
        String[] projection = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        String sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
        );
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            int artColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
            do {
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                if (TextUtils.isEmpty(name)) {
                    name = "Unknown";
                }
                String artist = cursor.getString(artistColumn);
                if (TextUtils.isEmpty(artist)) {
                    artist = "Unknown";
                }
                String thumb = cursor.getString(artColumn);
                int size = cursor.getInt(sizeColumn);
                albums.add(new Album(id, name, artist, thumb, size, 0L));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return albums;
    }

    /**
     * Artists come sorted by name in ascending order, with NUMBER_OF_TRACKS as the size and
     * "Unknown" for an empty name.
     */
    public static List<Artist> getArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        if (context == null) return artists;
        String[] projection = new String[]{
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
        String sortOrder = MediaStore.Audio.Artists.ARTIST + " ASC";
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
        );
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
            int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
            int trackColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
            do {
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                if (TextUtils.isEmpty(name)) {
                    name = "Unknown";
                }
                int size = cursor.getInt(trackColumn);
                artists.add(new Artist(id, name, size, 0L));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return artists;
    }

    /**
     * Opens the album-art content URI for the album id read-only and decodes it at full size with
     * default options. Any Exception or Error, such as a FileNotFoundException when the album has
     * no art or an OutOfMemoryError on a large image, is swallowed and gives null.
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        Bitmap albumArt = null;
        if (context != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                Uri albumCoverUri = ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"), albumId);
                ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(albumCoverUri, "r");
                if (descriptor != null) {
                    albumArt = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                    // Closed only after decoding, because the bitmap is read from the descriptor's
                    // file.
                    descriptor.close();
                }
            } catch (Error | Exception ignored) {
            }
        }
        return albumArt;
    }

    /**
     * Builds the same album-art URI as getAlbumArt without opening it, so a caller can load the
     * image itself.
     */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Adds a song to the playlist whose name matches playlistName case-insensitively, and creates
     * the playlist if no name matches. A toast reports each outcome: song id 0, song already in
     * the playlist, success, or failure. The context is used without a null check.
     */
    public static void addSongToPlaylist(Context context, String playlistName, long songId) {
        if (songId == 0) {
            ToastUtils.showToastById(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        long playlistId = 0;
        String[] projection = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor playlistCursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        // Scans every playlist and keeps the first name that matches while ignoring case.
        if (playlistCursor != null && playlistCursor.moveToFirst()) {
            for (; ; ) {
                String name = playlistCursor.getString(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (name.equalsIgnoreCase(playlistName)) {
                    playlistId = playlistCursor.getLong(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    break;
                } else if (!playlistCursor.moveToNext()) {
                    break;
                }
            }
        }
        if (playlistCursor != null) playlistCursor.close();
        Uri playlistUri;
        // The URI returned by insert is not used; the new playlist's id is found again by name.
        // DATE_MODIFIED is stored in seconds.
        if (playlistId == 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", getPlaylistIdByName(context, playlistName));
            Logger.log("Added Playlist: " + playlistUri);
        } else {
            playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        }
        if (playlistUri != null) {
            // Stops early when the song is already a member, so a song is never added twice to the
            // same playlist.
            Cursor cursor = contentResolver.query(playlistUri, null, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
                    new String[]{String.valueOf(songId)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ToastUtils.showToastById(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                cursor.close();
                return;
            }
            if (cursor != null) cursor.close();
            // The new member's PLAY_ORDER is the current member count, so a playlist with 3
            // members gives the new song order 3 and puts it last.
            Cursor countCursor = contentResolver.query(playlistUri, new String[]{"count(*)"}, null, null, null);
            if (countCursor != null && countCursor.moveToFirst()) {
                int playOrder = countCursor.getInt(0);
                countCursor.close();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                contentResolver.insert(playlistUri, values);
                ToastUtils.showToast(context, context.getString(R.string.add_to_playlist_success, playlistName), Toast.LENGTH_SHORT);
                return;
            }
        }
        // Reached when the count query returns a null or empty cursor.
        ToastUtils.showToastById(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
    }

    /**
     * Returns the id of the first playlist whose name matches while ignoring case, in provider
     * order. Returns 0 when the context is null or no name matches.
     */
    public static long getPlaylistIdByName(Context context, String playlistName) {
        long playlistId = 0;
        if (context == null) return playlistId;
        String[] projection = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor playlistCursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (playlistCursor != null && playlistCursor.moveToFirst()) {
            for (; ; ) {
                String name = playlistCursor.getString(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (name.equalsIgnoreCase(playlistName)) {
                    playlistId = playlistCursor.getLong(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    break;
                } else if (!playlistCursor.moveToNext()) {
                    break;
                }
            }
        }
        if (playlistCursor != null) playlistCursor.close();
        return playlistId;
    }

    /**
     * Deletes every member row of the playlist but leaves the playlist itself. Does nothing for a
     * null context or an id of 0.
     */
    public static void clearPlaylist(Context context, long playlistId) {
        if (context == null || playlistId == 0) return;
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Appends each song whose id is not already in the queue and adds its new index to the end of
     * shuffleOrder, so both lists stay the same length. The duplicate check scans the whole queue
     * for each song. The toast tells whether anything was added. The activity must be a
     * MainActivity or the cast throws.
     */
    public static void enqueueSongs(Activity context, List<AudioFile> songList) {
        boolean isSongAdded = false;
        for (AudioFile song : songList) {
            boolean isContained = false;
            for (AudioFile audioFile : PlaybackState.playlist) {
                if (audioFile.getId() == song.getId()) {
                    isContained = true;
                    break;
                }
            }
            if (!isContained) {
                isSongAdded = true;
                PlaybackState.playlist.add(song);
                PlaybackState.shuffleOrder.add(PlaybackState.playlist.size() - 1);
            }
        }
        if (isSongAdded) {
            ((MainActivity) context).refreshPlayer();
            ToastUtils.showToastById(context, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToastById(context, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Places the given songs right after the current one, in the order given. The song that is
     * playing now is skipped. Each other song has any existing copy removed first, so it ends up
     * in the queue only once. Example: queue [A,B,C,D] with C at index 2, moving A removes index
     * 0, currentIndex drops to 1, and A goes in at 1+1+0=2, giving [B,C,A,D].
     */
    public static void playNextSongs(Activity context, List<AudioFile> songList) {
        int added = 0;
        for (AudioFile song : songList) {
            if (song.getId() != PlaybackState.playingSongId) {
                for (int i = 0; i < PlaybackState.playlist.size(); i++) {
                    if (PlaybackState.playlist.get(i).getId() == song.getId()) {
                        // Removing an entry before the current one shifts the playing song down
                        // one place, so currentIndex follows it.
                        if (i < PlaybackState.currentIndex) {
                            PlaybackState.currentIndex--;
                        }
                        // Integer.valueOf makes this remove the value i, not the element at
                        // position i. The indices above i are then lowered by one to match the
                        // shortened playlist.
                        PlaybackState.shuffleOrder.remove(Integer.valueOf(i));
                        PlaybackState.playlist.remove(i);
                        for (int j = 0; j < PlaybackState.shuffleOrder.size(); j++) {
                            if (PlaybackState.shuffleOrder.get(j) > i)
                                PlaybackState.shuffleOrder.set(j, PlaybackState.shuffleOrder.get(j) - 1);
                        }
                    }
                }
                // added counts the songs already inserted in this call, so the second song goes
                // one place after the first instead of in front of it.
                int position = PlaybackState.currentIndex + 1 + added++;
                PlaybackState.playlist.add(position, song);
                // Indices at or after the insert point move up one place. The new index is then
                // put at the head of shuffleOrder, so in shuffle mode the inserted song comes
                // first.
                for (int i = 0; i < PlaybackState.shuffleOrder.size(); i++) {
                    Integer order = PlaybackState.shuffleOrder.get(i);
                    if (order >= position) {
                        PlaybackState.shuffleOrder.set(i, order + 1);
                    }
                }
                PlaybackState.shuffleOrder.add(0, position);
            }
        }
        ((MainActivity) context).refreshPlayer();
        ToastUtils.showToastById(context, R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Replaces the queue with songList, turns shuffle on in both PlaybackState and the
     * "pref_shuffle" preference, and starts playback through PlaybackController. The existing
     * shuffleOrder is kept only when songListId equals the list already in PlaybackState;
     * otherwise it is cleared. The panel is then expanded, so the activity must be a MainActivity.
     */
    public static void playShuffled(Activity context, List<AudioFile> songList, long songListId, int songListType) {
        PlaybackState.songListType = songListType;
        PlaybackState.shuffleEnabled = true;
        PreferenceHelper.getDefaultPreferences(context).edit()
                .putBoolean("pref_shuffle", true)
                .apply();
        PlaybackState.playlist.clear();
        PlaybackState.playlist.addAll(songList);
        if (PlaybackState.songListId != songListId) {
            PlaybackState.shuffleOrder.clear();
        }
        PlaybackController.play(context, songListId);
        ((MainActivity) context).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Works like playShuffled but also stores folderPath in PlaybackState and starts playback with
     * playShuffleInFolder for that folder.
     */
    public static void playShuffledFromSource(Activity context,
                                              List<AudioFile> songList, long songListId,
                                              int songListType, String folderPath) {
        PlaybackState.folderPath = folderPath;
        PlaybackState.songListType = songListType;
        PlaybackState.shuffleEnabled = true;
        PreferenceHelper.getDefaultPreferences(context).edit()
                .putBoolean("pref_shuffle", true)
                .apply();
        PlaybackState.playlist.clear();
        PlaybackState.playlist.addAll(songList);
        // Compares against the previous list id before playback starts, so a reshuffle of the same
        // list keeps its order.
        if (PlaybackState.songListId != songListId) {
            PlaybackState.shuffleOrder.clear();
        }
        PlaybackController.playShuffleInFolder(context, songListId, folderPath);
        ((MainActivity) context).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
