// Stand-in for the phone's media database (Android's MediaProvider behind MediaStore, authority "media"),
// which Robolectric does not have. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class,
// "media"). SQLite answers what this app asks of MediaStore.Audio: media (any volume, so also the uris of
// Media.getContentUriForPath), albums and artists (views over the songs), playlists, playlist members (joined
// with their songs) and album art. addAudioFile adds a file as the phone's media scanner would.
package media.standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    // even codes are tables or views, odd codes one of their rows
    private static final int AUDIO = 0, AUDIO_ID = 1, ALBUMS = 2, ALBUM_ID = 3, ARTISTS = 4, ARTIST_ID = 5,
            PLAYLISTS = 6, PLAYLIST_ID = 7, MEMBERS = 8, MEMBER_ID = 9, ALBUMART = 10, ALBUMART_ID = 11;
    private static final String[] TABLES = {"audio", "albums", "artists", "playlists", "members", "album_art"};
    private static final String[] PATHS = {"media", "albums", "artists", "playlists", "playlists/#/members", "albumart"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] AUDIO_COLUMNS = {"_data TEXT", "_display_name TEXT", "_size INTEGER",
            "mime_type TEXT", "title TEXT", "date_added INTEGER", "date_modified INTEGER", "duration INTEGER",
            "artist TEXT", "artist_id INTEGER", "album TEXT", "album_id INTEGER", "composer TEXT", "track INTEGER",
            "year INTEGER", "bookmark INTEGER", "is_music INTEGER DEFAULT 1", "is_ringtone INTEGER DEFAULT 0",
            "is_notification INTEGER DEFAULT 0", "is_alarm INTEGER DEFAULT 0", "is_podcast INTEGER DEFAULT 0"};

    static {
        for (int i = 0; i < PATHS.length; i++) {
            // Any volume name matches, so internal and external uris all reach this one database,
            // whereas Android's MediaProvider keeps the internal and external volumes in separate
            // databases.
            MATCHER.addURI("media", "*/audio/" + PATHS[i], 2 * i);
            MATCHER.addURI("media", "*/audio/" + PATHS[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new Database(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (sortOrder == null && match == MEMBERS) {
            sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        }
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match / 2], projection,
                where(uri, match, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        if (match == ALBUMART_ID) {
            return "image/jpeg";
        }
        return (match % 2 == 1 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + TABLES[match / 2];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match % 2 == 1 || match == ALBUMS || match == ARTISTS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        if ((match == AUDIO || match == PLAYLISTS) && !v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        if (match == AUDIO) {
            String path = v.getAsString(MediaStore.MediaColumns.DATA);
            if (v.getAsString(MediaStore.MediaColumns.TITLE) == null && path != null) {
                String name = new File(path).getName();
                v.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            }
            fillKeys(db, v, true);
        }
        if (match == MEMBERS) {
            v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        long id = db.insertWithOnConflict(writeTable(match), null, v,
                match == ALBUMART ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        if (match == AUDIO || match == AUDIO_ID) {
            fillKeys(db, v, false);
        }
        int count = db.update(writeTable(match), v, where(uri, match, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().delete(writeTable(match), where(uri, match, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Album art: the file stored for the album (content://media/external/audio/albumart/<albumId>). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (match(uri) == ALBUMART_ID) {
            Cursor cursor = helper.getReadableDatabase().query("album_art", new String[]{"_data"},
                    where(uri, ALBUMART_ID, null), null, null, null, null);
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Closes the database: for the start or a test to call once it is done with the provider. */
    @Override
    public void shutdown() {
        helper.close();
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** Members are read through the view that joins them with their songs, and written to their own table. */
    private static String writeTable(int match) {
        return match / 2 == MEMBERS / 2 ? "playlist_map" : TABLES[match / 2];
    }

    private static String where(Uri uri, int match, String selection) {
        List<String> where = new ArrayList<>();
        if (match == MEMBERS || match == MEMBER_ID) {
            where.add("playlist_id = " + Long.parseLong(uri.getPathSegments().get(3)));
        }
        if (match % 2 == 1) {
            where.add((match == ALBUMART_ID ? "album_id" : "_id") + " = " + ContentUris.parseId(uri));
        }
        if (!TextUtils.isEmpty(selection)) {
            where.add("(" + selection + ")");
        }
        return where.isEmpty() ? null : TextUtils.join(" AND ", where);
    }

    /** Gives album and artist names their ids, one per distinct name, as the media scanner does. */
    private static void fillKeys(SQLiteDatabase db, ContentValues v, boolean insert) {
        for (String key : new String[]{"album", "artist"}) {
            if (!insert && !v.containsKey(key)) {
                continue;
            }
            if (TextUtils.isEmpty(v.getAsString(key))) {
                v.put(key, MediaStore.UNKNOWN_STRING);
            }
            ContentValues name = new ContentValues();
            name.put("name", v.getAsString(key));
            db.insertWithOnConflict(key + "_keys", null, name, SQLiteDatabase.CONFLICT_IGNORE);
            v.put(key + "_id", DatabaseUtils.longForQuery(db,
                    "SELECT _id FROM " + key + "_keys WHERE name = ?", new String[]{v.getAsString(key)}));
        }
    }

    public static Uri addAudioFile(ContentResolver resolver, File file) {
        return addAudioFile(resolver, file, null, null);
    }

    /** Adds (or, for a path already there, updates) an audio file as the phone's media scanner would. */
    public static Uri addAudioFile(ContentResolver resolver, File file, String artist, String album) {
        // Unlike the phone's media scanner, this reads nothing from the file itself: duration,
        // track, year and composer stay empty, and artist and album come only from the arguments,
        // defaulting to MediaStore.UNKNOWN_STRING.
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        String mimeType = "mp3".equals(extension) ? "audio/mpeg" : "wav".equals(extension) ? "audio/x-wav"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Audio.Media.TITLE, dot < 0 ? name : name.substring(0, dot));
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        v.put(MediaStore.Audio.Media.SIZE, file.length());
        v.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        v.put(MediaStore.Audio.Media.ARTIST, artist == null ? MediaStore.UNKNOWN_STRING : artist);
        v.put(MediaStore.Audio.Media.ALBUM, album == null ? MediaStore.UNKNOWN_STRING : album);
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getAbsolutePath()}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                Uri item = ContentUris.withAppendedId(uri, cursor.getLong(0));
                resolver.update(item, v, null, null);
                return item;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        v.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        return resolver.insert(uri, v);
    }

    private static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "external.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder columns = new StringBuilder();
            StringBuilder songColumns = new StringBuilder();
            for (String column : AUDIO_COLUMNS) {
                String name = column.split(" ")[0];
                columns.append(", ").append(column);
                songColumns.append(", a.").append(name).append(" AS ").append(name);
            }
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT" + columns + ")");
            db.execSQL("CREATE TABLE album_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE COLLATE NOCASE)");
            db.execSQL("CREATE TABLE artist_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE COLLATE NOCASE)");
            db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                    + " audio_id INTEGER, play_order INTEGER)");
            db.execSQL("CREATE VIEW albums AS SELECT a.album_id AS _id, a.album_id AS album_id, a.album AS album,"
                    + " MIN(a.artist) AS artist, MIN(a.artist_id) AS artist_id, COUNT(*) AS numsongs,"
                    + " MIN(a.year) AS minyear, MAX(a.year) AS maxyear, art._data AS album_art"
                    + " FROM audio a LEFT JOIN album_art art ON art.album_id = a.album_id GROUP BY a.album_id");
            db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id)"
                    + " AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
            db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                    + " m.audio_id AS audio_id, m.play_order AS play_order" + songColumns
                    + " FROM playlist_map m JOIN audio a ON a._id = m.audio_id");
            db.execSQL("CREATE TRIGGER audio_deleted AFTER DELETE ON audio BEGIN"
                    + " DELETE FROM playlist_map WHERE audio_id = old._id; END");
            db.execSQL("CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists BEGIN"
                    + " DELETE FROM playlist_map WHERE playlist_id = old._id; END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // there is only one version of this database
        }
    }
}
