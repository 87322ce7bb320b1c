/*
 * Drives the library screens of MainActivity through the Phone harness under Robolectric. setUp
 * fills the media database with four generated wav songs and a two-song playlist before launching
 * the app, so the first load already sees them. Each test moves the home pager with page(), taps
 * or long-presses rows with touch(), and uses toolbar menus and option dialogs. It then checks the
 * visible views, the media database or the static PlaybackState that the app and these assertions
 * share. Every action ends in settle(), which delivers the intents sent to services and runs the
 * main looper, so each check sees the screen after the action.
 */
package com.galrivo.musicplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.service.PlaybackService;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaybackState;
import com.zigmabu.mp3musical.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import media.standin.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 3, browsing the library: four songs in two folders (Rock, Jazz), on two albums (North by Ann, South by
 * Bob), and a playlist (Mix) of two of them. A tall screen, so that every row of a list is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class LibraryTest {
    /**
     * Positions in the home pager; page() builds the fragment tag from them, so each must equal
     * the position of that page in the pager.
     */
    private static final int SONGS = 0, PLAYLISTS = 1, ALBUMS = 2, ARTISTS = 3, FOLDERS = 4, FAVOURITES = 5, HISTORY = 6;
    /**
     * A fresh folder per test; the absolute paths of its Rock and Jazz subfolders appear in the
     * folder page and in PlaybackState.folderPath.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Built anew per test; its main controller holds the activity that tests destroy and replace.
     */
    private Phone phone;
    private ContentResolver resolver;
    private MainActivity activity;
    /**
     * Row id the provider returned for the playlist; the shuffle check compares
     * PlaybackState.songListId against it.
     */
    private long playlistId;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        resolver = phone.app.getContentResolver();
        File rock = temp.newFolder("Rock"), jazz = temp.newFolder("Jazz");
        // The added times 100, 200, 300, 400 give the time order Morning Light, River Song, Late
        // Train, Blue Hour, while the titles sort as Blue Hour, Late Train, Morning Light, River
        // Song; the sort assertions need the two orders to differ.
        long morning = song(new File(rock, "Morning Light.wav"), "Ann", "North", 100);
        song(new File(rock, "River Song.wav"), "Bob", "South", 200);
        song(new File(jazz, "Late Train.wav"), "Ann", "North", 300);
        long blue = song(new File(jazz, "Blue Hour.wav"), "Bob", "South", 400);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Mix");
        // parseId takes the new playlist's id from the last segment of the returned Uri.
        playlistId = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        for (long id : new long[]{morning, blue}) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
            // The play order reuses the song's id, which differs for each member.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, id);
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), values);
        }
        // Launched last, so its first query already finds every song and the playlist.
        activity = phone.start();
    }

    @Test
    public void songsPageSortsAndSwitchesGridAndList() {
        // Default order: by title from A to Z.
        assertEquals(Arrays.asList("Blue Hour", "Late Train", "Morning Light", "River Song"), titles(page(SONGS)));
        menu(R.id.menu_sort_by_za);
        assertEquals(Arrays.asList("River Song", "Morning Light", "Late Train", "Blue Hour"), titles(page(SONGS)));
        menu(R.id.menu_sort_order_time_desc);
        // Newest added first: 400, 300, 200, 100.
        assertEquals(Arrays.asList("Blue Hour", "Late Train", "River Song", "Morning Light"), titles(page(SONGS)));
        menu(R.id.menu_sort_order_time_asc);
        assertEquals(Arrays.asList("Morning Light", "River Song", "Late Train", "Blue Hour"), titles(page(SONGS)));

        menu(R.id.menu_view_grid);
        assertTrue(((RecyclerView) page(SONGS).findViewById(R.id.rv_list_songs)).getLayoutManager() instanceof GridLayoutManager);
        menu(R.id.menu_view_list);
        assertFalse(((RecyclerView) page(SONGS).findViewById(R.id.rv_list_songs)).getLayoutManager() instanceof GridLayoutManager);

        // The last chosen order, oldest first, must outlive the destroyed activity and show again
        // in the new one.
        phone.main.pause().stop().destroy();
        activity = phone.start();
        assertEquals(Arrays.asList("Morning Light", "River Song", "Late Train", "Blue Hour"), titles(page(SONGS)));
    }

    @Test
    public void sortingByTimeAgainKeepsTheOrderOfSongsAddedTogether() {
        // Every song gets the same added time 100, so sorting by time meets only ties.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATE_ADDED, 100);
        // A null selection updates every row of the audio table.
        resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, null, null);
        // Restarted so the app loads the changed times.
        phone.main.pause().stop().destroy();
        activity = phone.start();
        menu(R.id.menu_sort_order_time_asc);
        List<String> sorted = titles(page(SONGS));
        // Choosing the same sort again must keep the tie order of the first sort, neither
        // reversing nor reshuffling it.
        menu(R.id.menu_sort_order_time_asc);
        assertEquals(sorted, titles(page(SONGS)));
    }

    @Test
    public void searchFiltersByTitleAsTheUserTypes() {
        page(SONGS);
        menu(R.id.action_search);
        SearchView search = (SearchView) activity.findViewById(R.id.search);
        // The SearchView's grandparent holds the result list as well as the box, so titles() over
        // it reads the results.
        View results = (View) search.getParent().getParent();
        // "ight" sits inside "Morning Light" and no other title, so the filter matches anywhere in
        // a title, not only at its start.
        search.setQuery("ight", false);
        settle();
        assertEquals(Arrays.asList("Morning Light"), titles(results));
        search.setQuery("zebra", false);
        settle();
        assertTrue(titles(results).isEmpty());
        // With no match the empty label is shown in place of the list.
        assertTrue(Phone.texts(results).contains(activity.getString(R.string.label_no_song)));
    }

    @Test
    public void playlistOpensItsSongsShufflesAndIsRenamedAndDeleted() {
        // A playlist row shows its name and its song count.
        assertTrue(Phone.texts(page(PLAYLISTS)).containsAll(Arrays.asList("Mix", "2 songs")));
        touch(text(page(PLAYLISTS), "Mix"), false);
        // A tap opens the playlist in content_layout with its two members listed by title.
        assertEquals(Arrays.asList("Blue Hour", "Morning Light"), titles(content()));
        ((Toolbar) content().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_shuffle, 0);
        settle();
        // Shuffling from the playlist records its id as the current song list; which member plays
        // first is random, so either one passes.
        assertEquals(playlistId, PlaybackState.songListId);
        assertTrue(Arrays.asList("Blue Hour", "Morning Light").contains(playing()));
        // Pops the playlist screen so the home pager is found again.
        back();

        // A long press opens the option dialog for the row.
        touch(text(page(PLAYLISTS), "Mix"), true);
        // The rename button opens a dialog whose first EditText takes the new name.
        clickInDialog(R.id.btn_rename);
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("Road Trip");
        ok();
        // Read from the media database, not the screen, so the rename must have been stored.
        assertEquals(Arrays.asList("Road Trip"), playlistNames());
        touch(text(page(PLAYLISTS), "Road Trip"), true);
        clickInDialog(R.id.btn_delete);
        ok();
        assertTrue(playlistNames().isEmpty());
        // The deleted playlist also leaves the visible list.
        assertFalse(Phone.texts(page(PLAYLISTS)).contains("Road Trip"));
    }

    @Test
    public void albumListsItsSongsAndShuffles() {
        assertTrue(Phone.texts(page(ALBUMS)).containsAll(Arrays.asList("North", "South")));
        touch(text(page(ALBUMS), "North"), false);
        // Album North holds the two songs of the first artist, listed by title.
        assertEquals(Arrays.asList("Late Train", "Morning Light"), titles(content()));
        click(text(content(), "Late Train"));
        assertEquals("Late Train", marked(content()));
        // The service's player is private; its completion listener is fired by hand, as when the
        // song ends.
        MediaPlayer player = ReflectionHelpers.getField(phone.service(PlaybackService.class), "mediaPlayer");
        shadowOf(player).invokeCompletionListener(); // the song ends
        settle();
        // After Late Train comes Morning Light in the album list, so both the playing song and the
        // marked row move on to it.
        assertEquals("Morning Light", playing());
        assertEquals("Morning Light", marked(content()));
        back();

        touch(text(page(ALBUMS), "South"), true);
        clickInDialog(R.id.btn_shuffle);
        // Shuffle from the album dialog turns on the shared shuffle flag.
        assertTrue(PlaybackState.shuffleEnabled);
        assertTrue(Arrays.asList("Blue Hour", "River Song").contains(playing()));
    }

    @Test
    public void newAlbumArtIsStoredAndShown() throws Exception {
        File picture = temp.newFile("cover.png");
        // A 64 by 48 RGB image, all black, written as PNG to hand to the app as the picked
        // picture.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        touch(text(page(ALBUMS), "South"), true);
        clickInDialog(R.id.btn_change_album_art);
        // The app asks for a picture with startActivityForResult; the chooser intent is answered
        // with the file's Uri as if the user picked it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();

        try (Cursor album = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID}, MediaStore.Audio.Albums.ALBUM + "='South'", null, null)) {
            album.moveToFirst();
            // The art must be stored under the album's id, not only shown.
            assertNotNull(MediaHelper.getAlbumArt(activity, album.getLong(0)));
        }
        // the image loader reads the art on its own threads and shows it on the main one
        ImageView art = null;
        // Up to 100 waits of 50 ms of real time, about 5 seconds; the thumbnail is looked up again
        // each time because the list may bind a new row view.
        for (int i = 0; i < 100 && (art == null || !art.isShown()); i++) {
            Thread.sleep(50);
            settle();
            art = (ImageView) ((View) text(page(ALBUMS), "South").getParent().getParent()).findViewById(R.id.album_thumbnail);
        }
        assertTrue(art.isShown());
        assertNotNull(art.getDrawable());
    }

    @Test
    public void artistListsItsSongsAndQueuesThem() {
        assertTrue(Phone.texts(page(ARTISTS)).containsAll(Arrays.asList("Ann", "Bob")));
        touch(text(page(ARTISTS), "Ann"), false);
        // The first artist's songs, listed by title.
        assertEquals(Arrays.asList("Late Train", "Morning Light"), titles(content()));
        click(text(content(), "Late Train"));
        assertEquals("Late Train", playing());
        back();

        // Adding the second artist's songs appends them after the current queue, which holds the
        // first artist's two songs.
        touch(text(page(ARTISTS), "Bob"), true);
        clickInDialog(R.id.btn_add_to_queue);
        assertEquals(Arrays.asList("Late Train", "Morning Light", "Blue Hour", "River Song"), queue());
        touch(text(page(ARTISTS), "Bob"), true);
        // Play next moves those songs to just after the playing one: from Late Train, Morning
        // Light, Blue Hour, River Song to Late Train, Blue Hour, River Song, Morning Light, with
        // no song listed twice, while playback stays on Late Train.
        clickInDialog(R.id.btn_play_next);
        assertEquals(Arrays.asList("Late Train", "Blue Hour", "River Song", "Morning Light"), queue());
        assertEquals("Late Train", playing());
    }

    @Test
    public void folderOpensItsSongsAndShuffles() {
        List<String> folders = Phone.texts(page(FOLDERS));
        // A folder row shows its name and, in one text, the count followed by the folder's
        // absolute path.
        assertTrue(folders.containsAll(Arrays.asList("Jazz", "Rock", "2 songs " + new File(temp.getRoot(), "Rock"))));
        touch(text(page(FOLDERS), "Rock"), false);
        assertEquals(Arrays.asList("Morning Light", "River Song"), titles(content()));
        // The next page() lookup must work from the rebuilt home screen.
        turn(); // the rebuilt screen opens at home

        touch(text(page(FOLDERS), "Jazz"), true);
        clickInDialog(R.id.btn_shuffle);
        // Shuffling a folder stores its absolute path as the current folder.
        assertEquals(new File(temp.getRoot(), "Jazz").getPath(), PlaybackState.folderPath);
        assertTrue(Arrays.asList("Blue Hour", "Late Train").contains(playing()));
    }

    @Test
    public void recentSongsPlayAndHistoryAndFavouritesListThem() {
        page(SONGS);
        // The recent songs row lists the newest added first: 400, 300, 200, 100.
        assertEquals(Arrays.asList("Blue Hour", "Late Train", "River Song", "Morning Light"),
                titles(activity.findViewById(R.id.rv_recent_songs)));
        // A recent playlist shows its name and count in one text.
        assertTrue(Phone.texts(activity.findViewById(R.id.rv_recent_playlists)).contains("Mix - 2 songs"));
        click(text(activity.findViewById(R.id.rv_recent_songs), "Late Train"));
        assertEquals("Late Train", playing());
        // The songs page marks the playing row with its selected icon.
        assertTrue(((View) text(page(SONGS), "Late Train").getParent().getParent()).findViewById(R.id.ic_selected).isShown());
        // The like button puts the playing song in favourites.
        activity.findViewById(R.id.btn_like).performClick();
        settle();

        assertEquals(Arrays.asList("Late Train"), titles(page(FAVOURITES)));
        assertEquals(Arrays.asList("Late Train"), titles(page(HISTORY)));
        // On the history page, delete asks for confirmation; after OK the list is empty and the
        // empty label shows.
        menu(R.id.action_delete);
        ok();
        assertTrue(titles(page(HISTORY)).isEmpty());
        assertTrue(Phone.texts(page(HISTORY)).contains(activity.getString(R.string.label_no_song)));
    }

    /**
     * Writes a wav file, registers it with its artist and album, then overwrites its added time so
     * the time order is fixed; returns the row id for playlist members.
     */
    private long song(File file, String artist, String album, long added) throws Exception {
        AppStartTest.wav(file, 60);
        Uri uri = MediaStoreProvider.addAudioFile(resolver, file, artist, album);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATE_ADDED, added);
        resolver.update(uri, values, null, null);
        return ContentUris.parseId(uri);
    }

    /**
     * Playlist names straight from the media database, in the provider's order.
     */
    private List<String> playlistNames() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, null, null, null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }

    /** Swipes the home pager to a page: what that page shows. */
    private View page(int index) {
        ((ViewPager) activity.findViewById(R.id.main_view_pager)).setCurrentItem(index, false);
        // setCurrentItem without smooth scroll jumps at once; settle lets the pager create and lay
        // out the page before its fragment is looked up by the FragmentPagerAdapter tag.
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_view_pager + ":" + index).getView();
    }

    /**
     * Detail screens opened from a row replace the home screen here, so lists found under it are
     * the open ones.
     */
    private View content() {
        return activity.findViewById(R.id.content_layout);
    }

    /**
     * Runs a toolbar menu item as if the user chose it.
     */
    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** The services get their intents and the screen draws what is due. */
    private void settle() {
        // Runs twice around a 200 ms idle: work done on the looper can start services again, and
        // the second run delivers those intents.
        phone.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        phone.run();
    }

    /** The phone turns: the activity is built anew from its saved state. */
    private void turn() {
        Bundle saved = new Bundle();
        phone.main.pause().stop().saveInstanceState(saved).destroy();
        // Built with the same intent and restored from the bundle, as the system does after a
        // rotation.
        phone.main = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup(saved);
        activity = phone.main.get();
        settle();
    }

    private void back() {
        activity.getSupportFragmentManager().popBackStack();
        settle();
    }

    /** The song titles shown under a view, in their order. */
    private static List<String> titles(View root) {
        List<String> out = new ArrayList<>();
        // Hidden views and their children are skipped, so a list behind another screen adds
        // nothing.
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root.getId() == R.id.song_title) out.add(((TextView) root).getText().toString());
        // Depth first in child order, which is the order the rows are laid out.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(titles(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    private static View find(View root, Predicate<View> match) {
        // Depth first; the root itself may match; null if no view matches.
        if (match.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    private static View text(View root, String text) {
        // Only shown views with exactly this text; isShown also needs every ancestor visible.
        return find(root, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** The title of the row that marks the playing song. */
    private static String marked(View root) {
        // Takes the first shown selected icon, climbs to the row that is a direct child of a
        // RecyclerView, and returns that row's first title.
        View row = find(root, v -> v.getId() == R.id.ic_selected && v.isShown());
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return titles(row).get(0);
    }

    /** A finger on a list row: a tap, or held for a long press. */
    private void touch(View view, boolean hold) {
        // The finger goes on the centre of the row, the list's direct child, that holds the view.
        View row = view;
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // The row's centre in the list's coordinates, which touch events sent to the list use.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View list = (View) row.getParent();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second on the main looper passes the long-press timeout, so the long click fires
        // before the finger lifts.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A tap on the clickable view that holds this one. */
    private void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The view reached is the first one, itself or an ancestor, that has a click listener,
        // such as the row of a text.
        view.performClick();
        settle();
    }

    private void clickInDialog(int id) {
        // The latest dialog is the one the last action opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle();
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String playing() {
        // The queue entry whose id equals the playing song's id; null if the queue lacks it.
        for (AudioFile song : PlaybackState.playlist)
            if (song.getId() == PlaybackState.playingSongId) return song.getName();
        return null;
    }

    private static List<String> queue() {
        List<String> names = new ArrayList<>();
        // Names in queue order.
        for (AudioFile song : PlaybackState.playlist) names.add(song.getName());
        return names;
    }
}
