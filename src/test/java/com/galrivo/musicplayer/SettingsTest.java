/*
 * Robolectric tests drive the app's settings screen with clicks on a simulated phone, then check
 * the stored preferences, the visible views, toasts, started intents and window-manager overlays.
 * Each test begins with start, which builds a fresh Phone, registers the requested number of
 * generated songs with the media provider and launches MainActivity. restart destroys that
 * activity and launches a new one on the same Phone, so choices that should persist can be
 * checked. The helpers openSettings, openBackgrounds, pick and choose click through the menus and
 * call phone.run after each step, so that posted work finishes before anything is asserted. The
 * nested PhoneWindowManager shadow, installed through the class's Config, can refuse overlay
 * windows of the system-error type; a static flag controls this, and freshState clears it before
 * every test.
 */
package com.galrivo.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.util.PlaybackState;
import com.zigmabu.mp3musical.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import media.standin.MediaStoreProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the settings screen, the backgrounds and the lock screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SettingsTest.PhoneWindowManager.class)
public class SettingsTest {
    /**
     * Holds the generated songs and the user's photo, so no file outlives a test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by start; restart replaces activity, so it always refers to the MainActivity instance
     * now in front.
     */
    private Phone phone;
    private MainActivity activity;

    @Before
    public void freshState() {
        // The flag is static and outlives a test, so without this reset the refusing test would
        // also break every test that runs after it.
        PhoneWindowManager.deniesOverlays = false;
    }

    @Test
    public void theChosenLanguageIsKeptShownAndTakesEffectAtTheNextStart() throws Exception {
        start(0);
        View settings = openSettings();
        settings.findViewById(R.id.language).performClick();
        List<Object> offered = new ArrayList<>();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The adapter's items are read rather than its row views, so every offered entry counts
        // even if it has no laid-out row.
        for (int i = 0; i < languages.getAdapter().getCount(); i++) offered.add(languages.getAdapter().getItem(i));
        assertEquals(List.of("English", "Spanish"), offered); // the languages whose strings the app ships
        choose("Spanish");
        // The dialog shows the language's display name, but the preference stores its code.
        assertEquals("es", prefs().getString("pref_language", null));
        assertEquals("Spanish", text(settings, R.id.language_summary));
        assertEquals(activity.getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());
        // The running activity keeps its locale after the choice; the toast above says the change
        // applies only after a restart.
        assertEquals("en", language());
        restart();
        assertEquals("es", language());
        // After the restart, the tab titles of the home pager must be the Spanish strings.
        assertTrue(Phone.texts(activity.findViewById(R.id.main_view_pager)).containsAll(List.of("Canciones", "Listas")));
        assertEquals("Ajustes", ((Toolbar) openSettings().findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void theHistoryIsCutToTheChosenNumberOfSongs() throws Exception {
        // Eleven songs allow ten plays before the limit is set and one more after it, so the
        // history then holds more entries than the limit allows.
        start(11);
        List<Long> played = new ArrayList<>();
        EqualizerTest.click(activity.findViewById(R.id.main_view_pager), "Song 01");
        for (int i = 0; i < 10; i++) {
            if (i > 0) activity.findViewById(R.id.btn_next_song_playback).performClick();
            phone.run();
            // Newest first, the same order the history preference is expected to use.
            played.add(0, PlaybackState.playingSongId);
        }
        View settings = openSettings();
        settings.findViewById(R.id.num_of_song_history).performClick();
        choose("10");
        assertEquals(10, prefs().getInt("pref_num_of_song_history", 0));
        assertEquals("10", text(settings, R.id.num_of_song));

        activity.findViewById(R.id.btn_next_song_playback).performClick();
        phone.run();
        played.add(0, PlaybackState.playingSongId);
        // The expected value holds the ten most recent ids, each followed by a comma. For ids a
        // and b this would be "a,b,". The first song played falls off the end.
        assertEquals(TextUtils.join(",", played.subList(0, 10)) + ",", prefs().getString("pref_list_history", ""));
    }

    @Test
    public void feedbackWritesAnEmailAndAboutShowsTheVersion() throws Exception {
        start(0);
        View settings = openSettings();
        settings.findViewById(R.id.feedback).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        // Action, scheme and subject are joined into one string, so a failure shows all three at
        // once.
        assertEquals(Intent.ACTION_SENDTO + " mailto " + activity.getString(R.string.app_name),
                email.getAction() + " " + email.getData().getScheme() + " " + email.getStringExtra(Intent.EXTRA_SUBJECT));

        settings.findViewById(R.id.about).performClick();
        phone.run();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Only the suffix is checked: a colon and space, then the build's version name.
        assertTrue(message.getText().toString().endsWith(": " + BuildConfig.VERSION_NAME));
    }

    @Test
    public void aWallpaperOrAColourIsShownOnTheAppAndThePlayerAndSurvivesARestart() throws Exception {
        start(0);
        // Opens the wallpaper grid and taps position 1, which the test expects to show the bg1
        // drawable.
        pick(R.id.choose_wallpaper, R.id.rv_wallpaper, 1);
        Bitmap bg1 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg1);
        // sameAs compares pixels, so a separately decoded copy of the same resource matches.
        assertTrue(bg1.sameAs(picture(R.id.app_background)));
        assertTrue(bg1.sameAs(picture(R.id.play_song_background)));
        restart();
        assertTrue(bg1.sameAs(picture(R.id.app_background)));

        pick(R.id.choose_color, R.id.rv_color, 3);
        // The expected colour comes from the same listColors array the grid shows, at index 3,
        // which is the tapped position.
        int swatch = activity.getResources().getIntArray(R.array.listColors)[3];
        // A colour replaces the picture, so the image view no longer holds a bitmap and picture
        // returns null.
        assertNull(picture(R.id.app_background));
        assertEquals(swatch, colour(R.id.app_background));
        assertEquals(swatch, colour(R.id.play_song_background));

        openBackgrounds(R.id.choose_color).findViewById(R.id.btn_create_new).performClick();
        phone.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView wheel = EqualizerTest.find(dialog.getWindow().getDecorView(), ColorPickerView.class).get(0);
        // The touch lands on the wheel's right edge at mid-height, away from its centre, so the
        // selection moves to a new colour.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() - 1, wheel.getHeight() / 2);
        touch(wheel, MotionEvent.ACTION_UP, wheel.getWidth() - 1, wheel.getHeight() / 2);
        int chosen = wheel.getSelectedColor();
        // The chosen colour must differ from this one, so the asserts below prove that the picked
        // colour is applied.
        assertNotEquals(Color.parseColor("#E96E7B"), chosen);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run();
        assertEquals(chosen, colour(R.id.app_background));
        assertEquals(chosen, colour(R.id.play_song_background));
    }

    @Test
    public void theUsersOwnPictureIsSavedAndShownPlainOrBlurred() throws Exception {
        start(0);
        File photo = temp.newFile("photo.png");
        // 40 by 80 pixels: the top half is red and the bottom half blue, with a sharp edge at row
        // 40.
        Bitmap halves = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        for (int y = 40; y < 80; y++) for (int x = 0; x < 40; x++) halves.setPixel(x, y, Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG at quality 100 is lossless and keeps the edge sharp, so any mixed rows come from
            // the app's own processing.
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Applied without an effect, only rows near the edge may mix.
        int plain = mixedRows(ownPicture(photo, "Original"));
        // The chosen picture is stored as a file in the app's private files directory.
        assertTrue(new File(activity.getFilesDir(), "wallpaper.jpg").exists());
        int blurred = mixedRows(ownPicture(photo, "Blur"));
        // At most five mixed rows plain, and more than twice as many blurred. For example, plain 3
        // needs blurred 7 or more.
        assertTrue("plain " + plain + " rows mixed, blurred " + blurred, plain < 6 && blurred > 2 * plain);
        restart();
        // After the restart, the blurred picture is loaded again and must mix exactly as many
        // rows.
        assertEquals(blurred, mixedRows(picture(R.id.app_background)));
    }

    @Test
    public void whileMusicPlaysTheScreenGoingOffShowsTheLockScreenWhoseControlsWorkAndASlideRemovesIt() throws Exception {
        // Two songs, so that the lock screen's next button has a song to move to.
        start(2);
        EqualizerTest.click(activity.findViewById(R.id.main_view_pager), "Song 01");
        phone.run();
        // The lock screen is enabled only after playback has started.
        openSettings().findViewById(R.id.enable_lock_screen).performClick();
        phone.run();
        assertTrue(prefs().getBoolean("pref_enable_lock_screen", false));

        View lock = screenOff();
        assertNotNull("the overlay is added", lock);
        // FLAG_SHOW_WHEN_LOCKED must be set, so that the overlay is shown over the system lock
        // screen.
        assertTrue("over the keyguard", (((WindowManager.LayoutParams) lock.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertEquals("Song 01", text(lock, R.id.song_title));
        assertEquals("Ann Lee", text(lock, R.id.song_artist));
        // The time and date depend on the clock, so they are only checked to be non-empty.
        assertFalse(text(lock, R.id.text_time).isEmpty() || text(lock, R.id.text_date).isEmpty());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ic_headphone).getVisibility());

        lock.findViewById(R.id.btn_play_pause).performClick();
        phone.run();
        assertTrue("paused", PlaybackState.isPaused);
        lock.findViewById(R.id.btn_next_song).performClick();
        phone.run();
        assertFalse("playing", PlaybackState.isPaused);
        assertEquals("Song 02", text(lock, R.id.song_title));
        lock.findViewById(R.id.btn_shuffle).performClick();
        lock.findViewById(R.id.btn_repeat).performClick();
        // Both toggles write their own preference; this checks that each is now true.
        assertTrue(prefs().getBoolean("pref_shuffle", false) && prefs().getBoolean("pref_repeat_all", false));

        View slide = lock.findViewById(R.id.lockscreen_forground_layout);
        // The drag covers half the screen width. On a 480-pixel display it runs from x 0 to x 240.
        int half = activity.getResources().getDisplayMetrics().widthPixels / 2;
        touch(slide, MotionEvent.ACTION_DOWN, 0, 100);
        touch(slide, MotionEvent.ACTION_MOVE, half, 100);
        touch(slide, MotionEvent.ACTION_UP, half, 100);
        // Lets the main looper run one second of posted work, so the slide can finish removing the
        // overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("the overlay is gone", overlay());
    }

    @Test
    public void whenThePhoneRefusedTheOverlayTheLockScreenCannotBeEnabledAgain() throws Exception {
        // Set before start, so the first attempt to add the overlay already throws.
        PhoneWindowManager.deniesOverlays = true;
        start(2);
        EqualizerTest.click(activity.findViewById(R.id.main_view_pager), "Song 01");
        phone.run();
        openSettings().findViewById(R.id.enable_lock_screen).performClick();
        phone.run();
        // addView threw, so the shadow holds no lock-screen view.
        assertNull(screenOff());
        // The app records the refusal in its own preference.
        assertTrue(prefs().getBoolean("pref_cancel_enable_lock_screen", false));
        activity.findViewById(R.id.btn_next_song_playback).performClick();
        phone.run();
        // Playing the next song checks that the refused overlay did not stop playback.
        assertFalse("the music goes on", PlaybackState.isPaused);

        View settings = openSettings();
        // The default passed is true, so a false result proves the preference is stored as false.
        assertFalse(prefs().getBoolean("pref_enable_lock_screen", true));
        settings.findViewById(R.id.enable_lock_screen).performClick();
        assertEquals(activity.getString(R.string.msg_cannot_enable_lock_screen), ShadowToast.getTextOfLatestToast());
        // The switch stays unchecked after the tap; the toast above gives the reason.
        assertFalse(((android.widget.Checkable) settings.findViewById(R.id.switch_enable_lock_screen)).isChecked());
        assertFalse(prefs().getBoolean("pref_enable_lock_screen", true));
    }

    /**
     * Songs are named "Song 01", "Song 02", and so on by %02d. Each has the same artist and album,
     * so titles differ only by number.
     */
    private void start(int songs) throws Exception {
        phone = new Phone();
        File folder = temp.newFolder("Music");
        for (int i = 1; i <= songs; i++)
            MediaStoreProvider.addAudioFile(phone.app.getContentResolver(),
                    AppStartTest.wav(new File(folder, String.format("Song %02d.wav", i)), 30), "Ann Lee", "Rivers");
        activity = phone.start();
    }

    private void restart() {
        // The old controller runs pause, stop and destroy in lifecycle order. Preferences and
        // files stay, because the same Phone is reused.
        phone.main.pause().stop().destroy();
        activity = phone.start();
    }

    private View openSettings() {
        // phone.run lets the fragment transaction commit, so the settings fragment is attached
        // before its view is read.
        activity.findViewById(R.id.nav_setting).performClick();
        phone.run();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView();
    }

    /**
     * kind is the id of the wallpapers or colours entry on the change-background page.
     */
    private View openBackgrounds(int kind) {
        openSettings().findViewById(R.id.change_background).performClick();
        phone.run();
        activity.findViewById(kind).performClick();
        phone.run();
        // The backgrounds page replaces the content of content_layout, so its views are found
        // under it.
        return activity.findViewById(R.id.content_layout);
    }

    /** Settings > change background > wallpapers or colours, then the item at position. */
    private void pick(int kind, int grid, int position) {
        // findViewHolderForAdapterPosition works only for rows that are laid out; the positions
        // used here are small.
        RecyclerView items = (RecyclerView) openBackgrounds(kind).findViewById(grid);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        phone.run();
    }

    /** Settings > change background > wallpapers > create new, the picture from the phone's picker, then the effect. */
    private Bitmap ownPicture(File photo, String effect) {
        openBackgrounds(R.id.choose_wallpaper).findViewById(R.id.btn_create_new).performClick();
        phone.run();
        // The first activity started for a result must be a chooser, meaning the app asked for a
        // picture through the system picker.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Answers the chooser as a picker would, with a file URI to the photo.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        phone.run();
        // The effect dialog offers the names passed in by the tests, "Original" or "Blur".
        choose(effect);
        phone.run();
        return picture(R.id.app_background);
    }

    /** The screen goes off; the lock screen overlay, if one was added. */
    private View screenOff() {
        // Sent through the application, so receivers the app registered at runtime get the
        // broadcast.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.run();
        return overlay();
    }

    private View overlay() {
        // Checks every view the shadow window manager holds; the lock-screen overlay is the one
        // that contains its sliding layout.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews())
            if (view.findViewById(R.id.lockscreen_forground_layout) != null) return view;
        return null;
    }

    /** Picks the item showing text in the dialog's list. */
    private void choose(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Both position and id are passed as i; the child view is taken from the same
                // index.
                list.performItemClick(list.getChildAt(i), i, i);
                phone.run();
                return;
            }
        throw new AssertionError(text + " is not offered");
    }

    private String language() {
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    private SharedPreferences prefs() {
        // The app's default shared preferences are the store every preference assert above reads.
        return PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    private Bitmap picture(int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        // Returns null when the view holds no bitmap, for example after a colour was chosen.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private int colour(int id) {
        // Throws ClassCastException if the background is not a plain colour.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Rows of the picture's middle column that are neither mostly red nor mostly blue. */
    private static int mixedRows(Bitmap picture) {
        int mixed = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            // Samples the middle column: x is 20 for the 40-pixel test picture.
            int pixel = picture.getPixel(picture.getWidth() / 2, y);
            // Pure red or pure blue gives a difference of 255. An even blend gives roughly 128
            // minus 127, which is 1. Any difference under 200 counts the row as mixed.
            if (Math.abs(Color.red(pixel) - Color.blue(pixel)) < 200) mixed++;
        }
        return mixed;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, which is enough for a single tap or drag
        // step.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A phone that may refuse apps the system-error window type, as Android 8 and later do. */
    @Implements(className = "android.view.WindowManagerImpl")
    public static class PhoneWindowManager extends ShadowWindowManagerImpl {
        /**
         * Static because Robolectric creates the shadow instances itself, so the tests cannot
         * reach them to set a field.
         */
        static boolean deniesOverlays;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only windows of the system-error type are refused, and only while the flag is set.
            // Every other window goes to the base shadow, which records it.
            if (deniesOverlays && ((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)
                throw new WindowManager.BadTokenException("permission denied for window type 2010");
            super.addView(view, params);
        }
    }
}
