/*
 * Tests playback through the player panel of MainActivity and the PlaybackService it drives. setUp
 * registers three generated wav songs, A, B and C, each with its own artist on one album, and
 * launches the app. Tests tap rows of the home song list or the panel's queue page and click panel
 * buttons. They then check the service's private MediaPlayer read by reflection, the drawables
 * shown, the stored preferences and MediaHelper's favourites and history. Each action is followed
 * by phone.run() so service intents are delivered and the main looper runs; a song's end is the
 * shadow player's completion listener fired by hand, and timers pass by idling the main looper.
 */
package com.galrivo.musicplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.service.PlaybackService;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.view.CircularSeekBar;
import com.galrivo.musicplayer.visualizer.VisualizerManager;
import com.zigmabu.mp3musical.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import media.standin.MediaStoreProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: playing music from the lists, the player panel and the playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Phone phone;
    private MainActivity activity;
    /**
     * Index i is song A, B or C and Artist i; assertPlaying(i) compares the player's path with
     * songs[i].
     */
    private final File[] songs = new File[3];

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        for (int i = 0; i < 3; i++) {
            // 180 is the length handed to the wav writer, which the seek test counts as 180
            // seconds: half way is 90,000 ms.
            songs[i] = AppStartTest.wav(new File(temp.getRoot(), "Song " + "ABC".charAt(i) + ".wav"), 180);
            MediaStoreProvider.addAudioFile(phone.app.getContentResolver(), songs[i], "Artist " + i, "Album");
        }
        activity = phone.start();
    }

    @Test
    public void tappingASongPlaysItShowsItMarksItAndKeepsItInHistory() throws Exception {
        // A history entry for an id with no song; after the tap only Song B is listed, so ids
        // without a song are dropped.
        prefs().edit().putString("pref_list_history", "12,").apply(); // played before, since deleted
        tapSong("Song B");
        assertPlaying(1);
        // Both pairs of title and artist views show Song B and Artist 1.
        assertEquals(Arrays.asList("Song B", "Artist 1", "Song B", "Artist 1"), Arrays.asList(text(R.id.song_title),
                text(R.id.song_artist), text(R.id.playback_song_title), text(R.id.playback_song_artist)));
        // Only the Song B row shows its selected icon.
        for (int i = 0; i < 3; i++) {
            View item = holder(songList(), i);
            boolean playing = ((TextView) item.findViewById(R.id.song_title)).getText().toString().equals("Song B");
            assertEquals(playing, item.findViewById(R.id.ic_selected).getVisibility() == View.VISIBLE);
        }
        List<AudioFile> history = MediaHelper.getHistorySongs(phone.app);
        assertEquals(1, history.size());
        assertEquals(songs[1].getAbsolutePath(), history.get(0).getFilePath());
    }

    @Test
    public void playPauseNextAndPreviousFromPanelAndMiniPlayer() throws Exception {
        tapSong("Song B");
        // Two play/pause buttons, each with the image that shows its state; both must pause,
        // resume and swap the icon.
        int[][] buttons = {{R.id.btn_play_pause, R.id.iv_play_pause}, {R.id.btn_play_pause_playback, R.id.iv_play_pause_playback}};
        for (int[] button : buttons) {
            click(button[0]);
            assertFalse(player().isPlaying());
            assertEquals(R.drawable.ic_play, resOf(button[1]));
            click(button[0]);
            assertPlaying(1);
            assertEquals(R.drawable.ic_pause, resOf(button[1]));
        }
        // From B, next plays C and previous returns to B; next then previous on the other set of
        // buttons lands on B again.
        click(R.id.btn_next_song_playback);
        assertPlaying(2);
        click(R.id.btn_pre_song);
        assertPlaying(1);
        click(R.id.btn_next_song);
        click(R.id.btn_pre_song_playback);
        assertPlaying(1);

        click(R.id.btn_next_song);
        click(R.id.btn_play_pause);
        // With repeat off, next at the last song does nothing and leaves the player paused on C,
        // which play then resumes.
        click(R.id.btn_next_song); // paused at the last song: nothing to go to
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play, resOf(R.id.iv_play_pause));
        click(R.id.btn_play_pause);
        assertPlaying(2);
    }

    @Test
    public void repeatGoesOffAllOneOffAndRulesTheEndOfASong() throws Exception {
        tapSong("Song C");
        // Each click steps repeat from off to all, then one, then off again, stored as two
        // preferences and one icon.
        click(R.id.btn_repeat);
        assertRepeat(true, false, R.drawable.ic_repeat_all);
        // Repeat all wraps the end of the last song, C, round to A.
        endSong();
        assertPlaying(0);

        click(R.id.btn_repeat);
        assertRepeat(true, true, R.drawable.ic_repeat_one);
        // Repeat one loops in the player itself; the completion fired by hand then keeps A
        // playing.
        assertTrue(player().isLooping());
        endSong();
        assertPlaying(0);

        click(R.id.btn_repeat);
        assertRepeat(false, false, R.drawable.ic_non_repeat);
        assertFalse(player().isLooping());
        tapSong("Song C");
        // With repeat off the end of C stops playback but keeps C loaded.
        endSong();
        assertFalse(player().isPlaying());
        assertEquals(songs[2].getAbsolutePath(), playingPath());
    }

    @Test
    public void shufflePlaysEverySongOnceInRandomOrderThenStops() throws Exception {
        tapSong("Song A");
        click(R.id.btn_shuffle);
        // The shuffle state is stored in preferences.
        assertTrue(prefs().getBoolean("pref_shuffle", false));
        assertEquals(R.drawable.ic_shuffle, resOf(R.id.iv_shuffle));
        // Starts with A; each later end must play a song not yet in the set, since add returns
        // false for a repeat.
        Set<String> played = new HashSet<>(Arrays.asList(playingPath()));
        for (int i = 0; i < 2; i++) {
            endSong();
            assertTrue(player().isPlaying());
            assertTrue("another song of the list", played.add(playingPath()));
        }
        assertTrue(played.contains(songs[1].getAbsolutePath()) && played.contains(songs[2].getAbsolutePath()));
        // After all three have played once, the next end stops playback.
        endSong();
        assertFalse(player().isPlaying());

        click(R.id.btn_shuffle);
        assertFalse(prefs().getBoolean("pref_shuffle", true));
    }

    @Test
    public void draggingTheCircularSeekBarSeeksAndTheTimeFollowsTheMusic() throws Exception {
        tapSong("Song B");
        View page = panelPage(1);
        CircularSeekBar bar = (CircularSeekBar) page.findViewById(R.id.seek_bar_duration);
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        // The radius the touches follow: half the smaller side less 8 dp.
        float r = Math.min(x, y) - 8 * bar.getResources().getDisplayMetrics().density;
        // Down at the top, then over the right to the bottom: half a turn clockwise, 50 % of the
        // 180,000 ms song.
        touch(bar, MotionEvent.ACTION_DOWN, x, y - r); // the top of the ring: 0 %
        touch(bar, MotionEvent.ACTION_MOVE, x + r, y);
        touch(bar, MotionEvent.ACTION_MOVE, x, y + r); // half way round
        touch(bar, MotionEvent.ACTION_UP, x, y + r);
        phone.run();

        int position = player().getCurrentPosition();
        // Half of 180,000 ms is 90,000; the check allows a 2 s margin.
        assertTrue("near half: " + position, Math.abs(position - 90_000) < 2_000);
        // Three seconds later the time reads 1:33, from about 90 s, and the bar shows 93/180 of
        // 100, which is 51.7, with the fraction dropped: 51.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("1:33", ((TextView) page.findViewById(R.id.text_current_duration)).getText().toString());
        assertEquals(51, bar.getProgress());
    }

    @Test
    public void volumeDialogChangesTheMusicVolume() {
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        // Starts at 5, so one up gives 6 and two downs give 4; the seek bar then sets 9 directly.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.btn_volume);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_volume_up).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.findViewById(R.id.btn_volume_down).performClick();
        dialog.findViewById(R.id.btn_volume_down).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) dialog.findViewById(R.id.seek_bar_volume)).setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sleepTimerStopsPlayingWhenItsMinutesHavePassedAndZeroCancelsIt() throws Exception {
        tapSong("Song B");
        // One minute: still playing at 55 s, stopped by 61 s.
        chooseSleepMinutes(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertTrue(player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(player().isPlaying());

        click(R.id.btn_play_pause);
        // Setting 1 then 0 cancels the timer, so 70 s later the song still plays.
        chooseSleepMinutes(1);
        chooseSleepMinutes(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertPlaying(1);

        // the system ends the service while it plays with a timer set: nothing of it runs on
        chooseSleepMinutes(1);
        // Passes if the 70 s idle after the service is destroyed throws nothing.
        phone.stop(PlaybackService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
    }

    @Test
    public void likeButtonPutsThePlayingSongInFavouritesAndTakesItOut() throws Exception {
        tapSong("Song B");
        click(R.id.btn_like);
        // The like image swaps to its enabled drawable and the song is stored in favourites.
        assertEquals(R.drawable.ic_btn_like_enable, resOf(R.id.iv_like));
        List<AudioFile> favourites = MediaHelper.getFavoriteSongs(phone.app);
        assertEquals(1, favourites.size());
        assertEquals(songs[1].getAbsolutePath(), favourites.get(0).getFilePath());

        click(R.id.btn_like);
        assertEquals(R.drawable.ic_btn_like, resOf(R.id.iv_like));
        // An empty favourites list comes back as null.
        assertNull("no favourites", MediaHelper.getFavoriteSongs(phone.app));
    }

    @Test
    public void tappingASongOfTheQueuePagePlaysIt() throws Exception {
        tapSong("Song B");
        // Page 2 of the panel is the queue; tapping A there plays it.
        tapItem((RecyclerView) panelPage(2).findViewById(R.id.rv_list_songs), "Song A");
        assertPlaying(0);
    }

    @Test
    public void visualizerPageDrawsTheWaveformOfThePlayingSession() throws Exception {
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tapSong("Song B");
        View view = panelPage(0).findViewById(R.id.visualizer_full_view);
        // The visualizer is read from the manager and must be bound to the player's audio session.
        Visualizer visualizer = ReflectionHelpers.getField(VisualizerManager.getInstance(), "visualizer");
        assertEquals(player().getAudioSessionId(), (int) ReflectionHelpers.getField(VisualizerManager.getInstance(), "audioSessionId"));
        ShadowVisualizer shadow = shadowOf(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // (byte) 200 wraps to -56; the whole capture is filled with it.
                Arrays.fill(waveform, (byte) 200); // a loud capture
                return 0;
            }
        });
        shadow.triggerDataCapture();
        // The view keeps the last waveform it was given.
        assertEquals((byte) 200, waveformOf(view)[0]);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        shadow.triggerDataCapture();
        // At volume 0 the view holds no waveform at all.
        assertNull("flat while the music is muted", waveformOf(view));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The timer stops the music after 61 s; playing again must enable capture again.
        chooseSleepMinutes(1); // stops the music a minute later; play resumes it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        click(R.id.btn_play_pause);
        assertPlaying(1);
        assertTrue("capturing again", visualizer.getEnabled());
        shadow.triggerDataCapture();
        assertEquals((byte) 200, waveformOf(view)[0]);
    }

    @Test
    public void afterARestartPlayNextAndPreviousResumeTheSavedList() throws Exception {
        tapSong("Song B");
        // Each restart destroys the activity and builds a new Phone, clearing the app's static
        // state; playback must resume from what the app stored elsewhere.
        restart();
        click(R.id.btn_play_pause);
        // Play resumes Song B; next then goes to C; previous on the panel returns to B.
        assertPlaying(1);
        restart();
        click(R.id.btn_next_song);
        assertPlaying(2);
        restart();
        click(R.id.btn_pre_song_playback);
        assertPlaying(1);
    }

    // --- the user's hands and eyes ---

    private void tapSong(String title) {
        tapItem(songList(), title);
    }

    /**
     * The home song list: page 0 of the pager inside content_layout.
     */
    private RecyclerView songList() {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        Fragment page = home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_view_pager + ":0");
        return (RecyclerView) page.getView().findViewById(R.id.rv_list_songs);
    }

    private View holder(RecyclerView list, int position) {
        // Scrolling and running lay the row out, so findViewHolderForAdapterPosition has a holder
        // for it.
        list.scrollToPosition(position);
        phone.run();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls a song list to the song of that title and taps it. */
    private void tapItem(RecyclerView list, String title) {
        // Walks every position in order, stopping at the first row with that title; fails if none
        // matches.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = holder(list, i);
            if (title.equals(((TextView) item.findViewById(R.id.song_title)).getText().toString())) {
                // The click goes to the row's item_song view.
                item.findViewById(R.id.item_song).performClick();
                phone.run();
                return;
            }
        }
        fail(title + " not listed");
    }

    private View panel() {
        // The player panel is the fragment in dragView.
        return activity.getSupportFragmentManager().findFragmentById(R.id.dragView).getView();
    }

    /** A page of the expanded panel: 0 visualizer, 1 playback, 2 queue. */
    private View panelPage(int page) {
        ((ViewPager) panel().findViewById(R.id.view_pager)).setCurrentItem(page, false);
        // After the jump without animation, run lets the page's fragment be created so its pager
        // tag finds it.
        phone.run();
        Fragment player = activity.getSupportFragmentManager().findFragmentById(R.id.dragView);
        return player.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView();
    }

    private void click(int id) {
        panel().findViewById(id).performClick();
        phone.run();
    }

    private String text(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    private int resOf(int imageId) {
        // The resource id the shown drawable was made from.
        return shadowOf(((ImageView) panel().findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y) {
        // Each event's down time is its own time; coordinates are in the view's own space.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void chooseSleepMinutes(int minutes) {
        click(R.id.btn_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom area holds the minute picker as its first child.
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((NumberPicker) custom.getChildAt(0)).setValue(minutes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run();
    }

    private static byte[] waveformOf(View visualizerView) {
        return ReflectionHelpers.getField(visualizerView, "waveform");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    private void assertRepeat(boolean all, boolean one, int icon) {
        // The default is the opposite of the expected value, so a missing key fails.
        assertEquals(all, prefs().getBoolean("pref_repeat_all", !all));
        assertEquals(one, prefs().getBoolean("pref_repeat_one", !one));
        assertEquals(icon, resOf(R.id.iv_repeat));
    }

    // --- the service's player ---

    private MediaPlayer player() {
        return ReflectionHelpers.getField(phone.service(PlaybackService.class), "mediaPlayer");
    }

    /**
     * The shadow's data source holds the path the player was given.
     */
    private String playingPath() {
        return ReflectionHelpers.getField(shadowOf(player()).getDataSource(), "dataSource");
    }

    private void assertPlaying(int song) {
        assertEquals(songs[song].getAbsolutePath(), playingPath());
        assertTrue("playing", player().isPlaying());
    }

    /** The decoder reaches the end of the song. */
    private void endSong() {
        // Fires the completion listener as the decoder would at the end of the song, then lets the
        // service react.
        shadowOf(player()).invokeCompletionListener();
        phone.run();
    }

    /** The user pauses and leaves; the phone ends the app's process; the app starts anew. */
    private void restart() {
        // Pauses first, as the user leaves with the music stopped.
        click(R.id.btn_play_pause);
        phone.main.pause().stop().destroy();
        phone = new Phone();
        activity = phone.start();
    }
}
