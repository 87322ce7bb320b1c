/*
 * Robolectric tests drive MainActivity and PlaybackService through the ways the system reaches the
 * app: the drawer's intents, the cached cross-app list, the home-screen widget, the foreground
 * notification's actions, headset presses, unplugging, phone calls and the back button's dialogs.
 * Each test calls start() first, which scans three songs into a temporary Music folder and starts
 * the activity. Playback tests then tap the first song and check the static PlaybackState fields
 * that the activity, service, widget and receivers share. Every simulated action is followed by
 * phone.run() before anything is asserted.
 */
package com.galrivo.musicplayer;

import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.b.a.e;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.fragment.SettingFragment;
import com.galrivo.musicplayer.receiver.MusicWidgetProvider;
import com.galrivo.musicplayer.service.PlaybackService;
import com.galrivo.musicplayer.util.PlaybackState;
import com.zigmabu.mp3musical.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the drawer, the widget, the notification, headset and calls, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the songs written by
     * start() never carry over to another test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Phone phone;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Only the Phone is made here; the activity waits for start(), so a test can write files
        // first, as the cross-app test does with its cache.
        phone = new Phone();
    }

    /**
     * Every helper that reads activity needs this to have run first; before it, activity is null.
     */
    private void start() throws Exception {
        phone.scan(AppStartTest.songs(temp.newFolder("Music"), "Morning Light", "River Song", "Late Train"));
        activity = phone.start();
    }

    /** Taps the first song of the home screen's songs page and returns its title. */
    private String playFirstSong() {
        RecyclerView songs = (RecyclerView) activity.findViewById(R.id.main_view_pager).findViewById(R.id.rv_list_songs);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // depends on the songs page having been laid out during start().
        View item = songs.findViewHolderForAdapterPosition(0).itemView;
        item.findViewById(R.id.item_song).performClick();
        phone.run();
        // Checking that playback began here keeps later pause assertions from passing only because
        // nothing was playing.
        assertFalse("playing", PlaybackState.isPaused);
        return ((TextView) item.findViewById(R.id.song_title)).getText().toString();
    }

    private String playingTitle() {
        // This reads the shared state, not a view, so it shows the index the service moved to,
        // whichever path changed it.
        return PlaybackState.playlist.get(PlaybackState.currentIndex).getName();
    }

    private Notification notification() {
        // Robolectric keeps the notification last passed to startForeground; this is null if the
        // service never went to the foreground.
        return shadowOf(phone.service(PlaybackService.class)).getLastForegroundNotification();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        phone.run();
        // getNextStartedActivity takes the oldest intent from Robolectric's queue of started
        // activities and returns null if the click started none, as with the about and settings
        // items.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void waitMs(long ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs every delayed
        // message that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        phone.run();
    }

    @Test
    public void drawerOpensTheMarketMailAboutPromotionAndSettings() throws Exception {
        start();
        String pkg = activity.getPackageName();

        Intent rate = click(R.id.nav_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + pkg, rate.getDataString());

        Intent mail = click(R.id.nav_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent more = click(R.id.nav_more_app);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString(), more.getDataString().startsWith("market://search?q="));

        click(R.id.nav_info);
        Dialog about = ShadowDialog.getLatestDialog();
        // The dialog's texts are joined and searched so the version can sit in any of its views;
        // it is read from PackageManager, so no version is fixed in the test.
        assertTrue(String.join("|", Phone.texts(about.getWindow().getDecorView())).contains(
                activity.getPackageManager().getPackageInfo(pkg, 0).versionName));
        about.dismiss();

        click(R.id.nav_our_apps);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CrsDialogFragment") instanceof e);

        click(R.id.nav_setting);
        // Settings replaces the fragment in content_layout instead of starting an activity, so
        // click's returned intent is ignored here.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof SettingFragment);
    }

    @Test
    public void cachedCrossAppsAreListedAndOpenTheirMarketPage() throws Exception {
        // The cache is written before start() so the activity finds it at startup; it holds one
        // JSON object per line.
        File cache = new File(phone.app.getFilesDir(), "moreApp.txt");
        // Alpha has prio 5 and comes first, Beta has 3 and comes second, so slot 1 should show
        // Alpha and slot 2 Beta; since file order and falling prio agree, these asserts can't tell
        // which of the two sets the order.
        String list = "{\"title\":\"Alpha Radio\",\"id\":\"com.example.alpha\",\"icon_url\":\"http://apps.example/a.png\",\"prio\":5}\n"
                + "{\"title\":\"Beta Notes\",\"id\":\"com.example.beta\",\"icon_url\":\"http://apps.example/b.png\",\"prio\":3}";
        Files.write(cache.toPath(), list.getBytes("UTF-8"));
        start();

        assertEquals("Alpha Radio", ((TextView) activity.findViewById(R.id.title_app_1)).getText().toString());
        assertEquals("Beta Notes", ((TextView) activity.findViewById(R.id.title_app_2)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_2).getVisibility());
        // Two entries fill slots 1 and 2, so slot 3 must be hidden, not left empty.
        assertEquals(View.GONE, activity.findViewById(R.id.app_3).getVisibility());
        assertEquals("market://details?id=com.example.beta", click(R.id.app_2).getDataString());
        // the network list could not be fetched: the cache is kept for the next start
        assertEquals(list, new String(Files.readAllBytes(cache.toPath()), "UTF-8"));
    }

    @Test
    public void widgetShowsThePlayingSongAndItsNextButtonPlaysTheNext() throws Exception {
        start();
        String first = playFirstSong();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(phone.app));
        // createWidget adds a widget for this provider and layout, and getViewFor gives the view
        // built from the RemoteViews the provider set, so the asserts read what the provider drew
        // at that moment.
        int id = widgets.createWidget(MusicWidgetProvider.class, R.layout.music_widget_provider_layout);
        View widget = widgets.getViewFor(id);
        assertEquals(first, ((TextView) widget.findViewById(R.id.song_title)).getText().toString());
        // While playing, the pause button is shown; compare btn_play on the later widget, when
        // nothing plays.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btn_pause).getVisibility());

        // The expected title is taken before the click; it needs a song after the current one,
        // which the three scanned songs provide.
        String next = PlaybackState.playlist.get(PlaybackState.currentIndex + 1).getName();
        widget.findViewById(R.id.btn_next_song).performClick();
        phone.run();
        assertEquals(next, playingTitle());
        assertFalse(PlaybackState.isPaused);

        // after the app is gone, a new widget shows the last saved song
        PlaybackState.playlist.clear();
        // With the playlist empty and the index at -1, the provider can't take the title from
        // PlaybackState, so the title checked below must come from what was stored when the next
        // song began.
        PlaybackState.currentIndex = -1;
        View later = widgets.getViewFor(widgets.createWidget(MusicWidgetProvider.class, R.layout.music_widget_provider_layout));
        assertEquals(next, ((TextView) later.findViewById(R.id.song_title)).getText().toString());
        assertEquals(View.VISIBLE, later.findViewById(R.id.btn_play).getVisibility());
    }

    @Test
    public void notificationShowsTheSongAndItsPauseActionPauses() throws Exception {
        start();
        String title = playFirstSong();
        Notification playing = notification();
        assertEquals(title, playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Three actions are expected, and index 1 is the play/pause toggle: the same action first
        // pauses, then resumes.
        assertEquals(3, playing.actions.length);

        playing.actions[1].actionIntent.send();
        phone.run();
        assertTrue("paused", PlaybackState.isPaused);
        // The notification is read again so the action comes from the latest one posted after the
        // pause.
        notification().actions[1].actionIntent.send();
        phone.run();
        assertFalse("resumed", PlaybackState.isPaused);

        // swiping the notification away stops the music
        notification().deleteIntent.send();
        phone.run();
        // Robolectric sets this flag when the service calls stopForeground with removal of the
        // notification.
        assertTrue(shadowOf(phone.service(PlaybackService.class)).getNotificationShouldRemoved());
        assertFalse(PlaybackState.playbackActive);
    }

    @Test
    public void headsetPressTogglesAndTwoQuickPressesSkip() throws Exception {
        start();
        playFirstSong();
        // One press toggles play and pause; two presses 100 ms apart skip to the next song.
        pressHeadset(1);
        assertTrue("paused", PlaybackState.isPaused);
        pressHeadset(1);
        assertFalse("playing", PlaybackState.isPaused);
        String next = PlaybackState.playlist.get(PlaybackState.currentIndex + 1).getName();
        pressHeadset(2);
        assertEquals(next, playingTitle());

        // where the media session does not take the button, the media button receiver does the same
        phone.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, headsetHook()));
        // The 600 ms wait lets any delay for a possible second press run out before the single
        // press is checked.
        waitMs(600);
        assertTrue("paused by the receiver", PlaybackState.isPaused);
    }

    private static KeyEvent headsetHook() {
        // Only a down event is built; no matching up event is sent.
        return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
    }

    /** The phone hands quick headset presses to the service's active media session, as the system does. */
    private void pressHeadset(int times) throws Exception {
        // The private field name mediaSession is read by reflection, so renaming that field in
        // PlaybackService breaks this test.
        Field field = PlaybackService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(phone.service(PlaybackService.class))).getMediaSession();
        // mCbStub is the framework session's internal callback stub; calling its onMediaButton
        // hands the press to the session's callback the way the system does.
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(session);
        Method onMediaButton = stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class,
                Intent.class, int.class, ResultReceiver.class);
        for (int i = 0; i < times; i++) {
            // The arguments are the sending package, pid, uid, the media-button intent, a sequence
            // number (the loop index) and no result receiver.
            onMediaButton.invoke(stub, "com.android.systemui", 0, 0,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, headsetHook()), i, null);
            // With times 2, presses arrive at 0 and 100 ms, close enough to count as a double
            // press.
            waitMs(100);
        }
        // The final 600 ms lets a lone press settle into a toggle before the caller checks the
        // state.
        waitMs(600);
    }

    @Test
    public void unpluggingPausesAndACallPausesUntilItEnds() throws Exception {
        start();
        playFirstSong();
        // ACTION_AUDIO_BECOMING_NOISY is the broadcast the system sends when audio is about to
        // leave the headphones.
        phone.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        phone.run();
        assertTrue("paused on unplug", PlaybackState.isPaused);

        // Playback is resumed first so the call's pause is tested from a playing state.
        notification().actions[1].actionIntent.send();
        phone.run();
        assertFalse(PlaybackState.isPaused);
        TelephonyManager telephony = phone.app.getSystemService(TelephonyManager.class);
        // Robolectric's setCallState tells the registered call-state listeners; the number is only
        // passed along.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        phone.run();
        assertTrue("paused while ringing", PlaybackState.isPaused);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        phone.run();
        // Going back to idle must undo only the pause the call caused.
        assertFalse("resumed after the call", PlaybackState.isPaused);
    }

    @Test
    public void onlineBackAtHomeLetsTheUserStayOrEndTheApp() throws Exception {
        start();
        activity.onBackPressed();
        phone.run();
        // With a network, back at home shows the cross-apps dialog first; its negative button is
        // the way to stay.
        Button stay = crossApps().getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, stay.getVisibility());
        stay.performClick(); // closes it only
        // After closing the cross-apps dialog, the exit dialog must be showing; its negative
        // button keeps the activity running.
        exitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.run();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        phone.run();
        // On the second back, the cross-apps dialog's positive button is expected to finish the
        // activity on its own.
        crossApps().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkBackStillAsksBeforeEnding() throws Exception {
        start();
        // With no active network, back skips the cross-apps dialog and goes straight to the exit
        // dialog.
        shadowOf(phone.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.onBackPressed();
        phone.run();
        assertFalse("asks first", activity.isFinishing());
        exitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run();
        assertTrue(activity.isFinishing());
    }

    private AlertDialog exitDialog() {
        // getShownDialogs also holds dialogs already dismissed, so only the one still showing with
        // the exit message is taken.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && Phone.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.msg_exit)))
                return (AlertDialog) dialog;
        throw new AssertionError("no exit dialog");
    }

    private AlertDialog crossApps() {
        // This throws NullPointerException when no fragment with that tag is added.
        return (AlertDialog) ((e) activity.getSupportFragmentManager().findFragmentByTag("CrsDialogFragment")).getDialog();
    }
}
