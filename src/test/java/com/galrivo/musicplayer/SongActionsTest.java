/*
 * Tests open each song's menu from the songs list, the search page and the player's queue page,
 * tap one action, then check the outcome in the playback queue, media provider rows, files on
 * disk, toasts, dialogs and started intents. Before each test, start writes two WAV files and one
 * MP3 made of silent frames, scans the folder, registers all three with the media provider, and
 * launches MainActivity. The user's steps are composed from small helpers. list lays out a
 * RecyclerView large enough to create every row, row finds a row by its text, menu opens that
 * row's more-action dialog, choose taps one action in it, and ok fills and confirms the latest
 * dialog. Each tap ends with phone.run. queue, id, column and members read back PlaybackState and
 * the media provider.
 */
package com.galrivo.musicplayer;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.ringdroid.RingdroidEditActivity;
import com.zigmabu.mp3musical.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import media.standin.MediaStoreProvider;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;

/** Issue 5: the song menu (SongActionDialog) from the songs list, the queue and search. */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Phone phone;
    private MainActivity activity;
    private ContentResolver resolver;
    /**
     * alpha and beta are WAV files, gamma is an MP3. Rename and delete tests move or remove them.
     */
    private File alpha, beta, gamma;

    @Before
    public void start() throws Exception {
        File dir = temp.newFolder("Music");
        alpha = AppStartTest.wav(new File(dir, "Alpha.wav"), 2);
        beta = AppStartTest.wav(new File(dir, "Beta.wav"), 2);
        // 100 frames of 417 bytes each, written by mp3 below.
        gamma = mp3(new File(dir, "Gamma.mp3"), 100);
        phone = new Phone();
        resolver = phone.app.getContentResolver();
        phone.scan(dir);
        // Registered after the scan with a shared artist and album, which the details dialog later
        // shows.
        for (File f : new File[]{alpha, beta, gamma}) MediaStoreProvider.addAudioFile(resolver, f, "Ann", "Blue Album");
        activity = phone.start();
    }

    @Test
    public void playNextAndAddToQueueRefuseThePlayingAndQueuedSong() {
        // Playing from search leaves Alpha alone in the queue.
        tap(search(), "Alpha"); // search plays just this song
        choose(songs(), "Beta", R.id.btn_add_to_queue);
        assertEquals(List.of("Alpha", "Beta"), queue());
        choose(songs(), "Beta", R.id.btn_add_to_queue);
        // Beta is already queued, so a second add is refused with a toast.
        assertToast(R.string.msg_song_in_queue);
        choose(songs(), "Alpha", R.id.btn_add_to_queue);
        // The playing song is refused by both add to queue and play next.
        assertToast(R.string.msg_not_add_play_next);
        choose(songs(), "Alpha", R.id.btn_play_next);
        assertToast(R.string.msg_not_add_play_next);
        choose(songs(), "Gamma", R.id.btn_add_to_queue);
        // Play next on an already queued song moves it right after the playing one: Alpha, Beta,
        // Gamma becomes Alpha, Gamma, Beta.
        choose(songs(), "Gamma", R.id.btn_play_next); // a queued song moves up
        assertEquals(List.of("Alpha", "Gamma", "Beta"), queue());
    }

    @Test
    public void addToPlaylistNewExistingAskedOverwriteAndRefusedTwice() {
        choose(songs(), "Alpha", R.id.btn_add_to_playlist);
        // create_new opens the name dialog, which ok fills with "Road".
        tapView(latest().findViewById(R.id.create_new));
        ok("Road");
        assertEquals(List.of(id(alpha)), members("Road"));
        // Beta is added to Road twice. The second add only toasts, so Road holds Beta once.
        for (int i = 0; i < 2; i++) {
            choose(songs(), "Beta", R.id.btn_add_to_playlist);
            tapView(row(list(latest().getWindow().getDecorView()), "Road"));
        }
        assertToast(R.string.song_available_in_playlist);
        assertEquals(List.of(id(alpha), id(beta)), members("Road"));
        choose(songs(), "Gamma", R.id.btn_add_to_playlist);
        tapView(latest().findViewById(R.id.create_new));
        // A name differing only in case counts as existing, so the overwrite question follows.
        ok("road");
        assertEquals(activity.getString(R.string.msg_overwrite), message());
        ok(null);
        // Confirming the overwrite replaces the playlist's members with Gamma alone.
        assertEquals(List.of(id(gamma)), members("Road"));
    }

    @Test
    public void setAsRingtoneMakesTheSongTheDefaultRingtone() {
        choose(songs(), "Beta", R.id.btn_set_as_ringtone);
        // The default ringtone must be Beta's media content URI, not a file path.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id(beta)),
                RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheSongsMediaEntryThroughAChooser() {
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure"); // as for targetSdk 24+
        choose(songs(), "Beta", R.id.btn_send);
        ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        Intent chooser = phone.shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id(beta)),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void detailsShowArtistAlbumAndPath() {
        choose(songs(), "Alpha", R.id.btn_details);
        assertEquals("Artist: Ann\nAlbum: Blue Album\nPath: " + alpha.getAbsolutePath(), message());
    }

    @Test
    public void renameMovesTheFileAndRowAndRefusesAnEmptyName() {
        choose(songs(), "Beta", R.id.btn_rename);
        // Only the title is typed; the file keeps its .wav extension.
        ok("Bravo");
        File bravo = new File(beta.getParentFile(), "Bravo.wav");
        assertTrue(bravo.exists() && !beta.exists());
        // The row is looked up by the new path and must carry the new title.
        assertEquals("Bravo", column("_id", id(bravo), MediaStore.Audio.Media.TITLE));
        assertTrue(Phone.texts(list(songs().getView())).contains("Bravo"));
        choose(songs(), "Bravo", R.id.btn_rename);
        // A name of spaces only is refused and leaves the file in place.
        ok("  ");
        assertToast(R.string.msg_song_title_empty);
        assertTrue(bravo.exists());
    }

    @Test
    public void deleteRemovesFileRowListItemAndQueuedCopyButNotThePlayingSong() {
        tap(search(), "Alpha");
        Fragment search = search();
        // Beta is queued from search, so its deletion must reach a queue entry that was not added
        // from the songs list.
        choose(search, "Beta", R.id.btn_add_to_queue); // queued from another list than the one it is deleted from
        // The first ImageButton in the search toolbar is the back control.
        tapView(find(search.getView().findViewById(R.id.toolbar), ImageButton.class)); // back from search
        choose(songs(), "Alpha", R.id.btn_delete);
        // The playing song cannot be deleted.
        assertToast(R.string.msg_delete_playing_song);
        assertTrue(alpha.exists());
        // Read before deletion, because id looks rows up by path and the row is about to go.
        long betaId = id(beta);
        choose(songs(), "Beta", R.id.btn_delete);
        ok(null);
        assertFalse(beta.exists());
        assertNull(column("_id", betaId, MediaStore.Audio.Media.DATA));
        assertFalse(Phone.texts(list(songs().getView())).contains("Beta"));
        // Deleting Beta also removes its queue entry and leaves only the playing song.
        assertEquals(List.of("Alpha"), queue());
    }

    @Test
    public void cutRefusesAnEndNotAfterTheStartThenWritesTheWavPartBySamples() {
        RingdroidEditActivity editor = cut("Alpha", alpha);
        // An end equal to the start is refused: the editor stays open and writes no file.
        save(editor, "1.5", "1.5");
        assertToast(R.string.msg_cut_invalid_range);
        File out = new File(alpha.getParentFile(), "Alpha-cut.wav");
        assertFalse(editor.isFinishing() || out.exists());
        save(editor, "0.5", "1.5");
        // A 44-byte header plus the part from 0.5 to 1.5 seconds: 1.0 × 8000 one-byte samples =
        // 8000 bytes.
        assertEquals(44 + 8000, out.length()); // 8000 samples of 8 kHz mono 8 bit
        assertTrue(id(out) > 0 && editor.isFinishing());
    }

    @Test
    public void cutWritesTheMp3PartByWholeFrames() throws Exception {
        RingdroidEditActivity editor = cut("Gamma", gamma);
        save(editor, "1", "2");
        File out = new File(gamma.getParentFile(), "Gamma-cut.mp3");
        // The cut is made of whole 417-byte frames.
        assertEquals(0, out.length() % 417);
        // Frames × 1152 samples ÷ 44100 Hz must be about one second. For example, 38 frames give
        // 38 × 1152 ÷ 44100 ≈ 0.993 s, within the 0.03 tolerance.
        assertEquals(1.0, out.length() / 417 * 1152 / 44100.0, 0.03);
        try (RandomAccessFile in = new RandomAccessFile(out, "r")) {
            // The first four bytes equal the header that mp3 writes, so the output starts on a
            // frame boundary.
            assertEquals(0xFFFB9064, in.readInt());
        }
        assertTrue(id(out) > 0 && editor.isFinishing());
    }

    @Test
    public void theQueueMenuHidesQueueingAndDeletesASong() {
        // Playing from the songs list queues the whole list: Alpha, Beta, Gamma.
        tap(songs(), "Alpha");
        Fragment player = activity.getSupportFragmentManager().findFragmentById(R.id.dragView);
        ((ViewPager) player.getView().findViewById(R.id.view_pager)).setCurrentItem(2); // swipe to the queue
        phone.run();
        Fragment queue = page(player, R.id.view_pager, 2);
        Dialog menu = menu(queue, "Beta");
        // A song already in the queue offers neither play next nor add to queue.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_play_next).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_add_to_queue).getVisibility());
        tapView(menu.findViewById(R.id.btn_delete));
        ok(null);
        assertFalse(beta.exists());
        // Deleting from the queue page removes the file, the queue entry, and the rows in both
        // lists.
        assertEquals(List.of("Alpha", "Gamma"), queue());
        assertFalse(Phone.texts(list(queue.getView())).contains("Beta"));
        assertFalse(Phone.texts(list(songs().getView())).contains("Beta"));
        tapView(menu(queue, "Gamma").findViewById(R.id.btn_rename));
        ok("Delta");
        // A rename made from the queue shows in the songs list too.
        assertTrue(Phone.texts(list(songs().getView())).contains("Delta"));
    }

    @Test
    public void theSearchMenuHidesRenameAndDeleteAndActsOnTheSongsFile() {
        Fragment search = search();
        Dialog menu = menu(search, "Beta");
        // The search page's menu hides rename and delete.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_rename).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_delete).getVisibility());
        tapView(menu.findViewById(R.id.btn_details));
        assertEquals("Artist: Ann\nAlbum: Blue Album\nPath: " + beta.getAbsolutePath(), message());
        choose(search, "Beta", R.id.btn_cut);
        // Cut from search passes the song's file path in the editor intent's file_name extra.
        assertEquals(beta.getAbsolutePath(), phone.shadowApp.getNextStartedActivity().getStringExtra("file_name"));
    }

    // --- the user's steps ---

    private Fragment songs() {
        // The songs page is page 0 of the home fragment's main pager.
        return page(activity.getSupportFragmentManager().findFragmentById(R.id.content_layout), R.id.main_view_pager, 0);
    }

    private static Fragment page(Fragment parent, int pager, int position) {
        // Finds a pager page by the tag FragmentPagerAdapter gives it: "android:switcher:" plus
        // the pager id, a colon and the position.
        return parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position);
    }

    private Fragment search() {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        ((Toolbar) home.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        phone.run();
        // The search fragment replaces the home fragment in content_layout.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /** The editor as the songs list's menu opens it. */
    private RingdroidEditActivity cut(String title, File file) {
        choose(songs(), title, R.id.btn_cut);
        Intent intent = phone.shadowApp.getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), intent.getStringExtra("file_name"));
        // Robolectric only records started activities and does not launch them, so the editor is
        // built from the captured intent.
        return Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
    }

    private void save(RingdroidEditActivity editor, String start, String end) {
        ((EditText) editor.findViewById(R.id.start_time)).setText(start);
        ((EditText) editor.findViewById(R.id.end_time)).setText(end);
        tapView(editor.findViewById(R.id.save));
    }

    private void tap(Fragment page, String title) {
        tapView(row(list(page.getView()), title));
    }

    private Dialog menu(Fragment page, String title) {
        tapView(row(list(page.getView()), title).findViewById(R.id.more_action));
        return latest();
    }

    private void choose(Fragment page, String title, int action) {
        tapView(menu(page, title).findViewById(action));
    }

    private void tapView(View view) {
        // performClick returns true only when a click listener ran, so a tap on an inert view
        // fails here.
        assertTrue(view.performClick());
        phone.run();
    }

    /** Types the text (if any) into the latest dialog and presses its OK. */
    private void ok(String text) {
        Dialog dialog = latest();
        // Types into the first EditText found in the dialog.
        if (text != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        tapView(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) latest().findViewById(android.R.id.message)).getText().toString();
    }

    private void assertToast(int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** The list under root, laid out on a screen that shows all its rows. */
    private static RecyclerView list(View root) {
        RecyclerView list = find(root, RecyclerView.class);
        // 480 × 1600 is tall enough for the RecyclerView to create a child for every row; before
        // layout it has no children to search.
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(1600, EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static View row(RecyclerView list, String text) {
        // Only laid-out children are searched, which is why callers pass the list through list
        // first.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Phone.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not listed in " + Phone.texts(list));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, parent before children, and returns the first match or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    // --- what the phone holds ---

    private static List<String> queue() {
        // The titles of PlaybackState.playlist, in queue order.
        return PlaybackState.playlist.stream().map(AudioFile::getName).collect(Collectors.toList());
    }

    private long id(File file) {
        String id = column(MediaStore.Audio.Media.DATA, file.getAbsolutePath(), MediaStore.Audio.Media._ID);
        // -1 when no media row has this path.
        return id == null ? -1 : Long.parseLong(id);
    }

    /** The column of the media row whose key is value. */
    private String column(String key, Object value, String column) {
        // Matches rows where key equals value as a string, and reads the one requested column from
        // the first match.
        try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{column}, key + "=?",
                new String[]{String.valueOf(value)}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private List<Long> members(String playlist) {
        List<Long> ids = new ArrayList<>();
        // Looks up the playlist's id by name, then reads the audio ids of its members in row
        // order.
        long list = MediaHelper.getPlaylistIdByName(phone.app, playlist);
        try (Cursor c = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", list),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    /** Silent MPEG1 layer III frames, 128 kbit/s at 44.1 kHz: a 4-byte header and a zero payload, 417 bytes each. */
    private static File mp3(File file, int frames) throws Exception {
        // Each frame is a 4-byte header followed by 413 zero bytes.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < frames; i++) out.write(frame);
        }
        return file;
    }
}
