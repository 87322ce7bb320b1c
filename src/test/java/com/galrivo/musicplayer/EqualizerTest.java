/*
 * Robolectric tests of the equalizer button and the in-app equalizer. Before each test the app
 * starts on one generated song and plays it. The tests check that the button sends the system
 * effect panel the playing session when such a panel resolves, that without one it opens
 * EqualizerFragment only while playing, that the fragment's switch, preset spinner and band bars
 * drive the service's Equalizer and its state survives a restart, and that captured waveforms
 * reach the view. PhoneEqualizer replaces the platform Equalizer with a fixed model, so expected
 * levels come from its tables.
 */
package com.galrivo.musicplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.fragment.EqualizerFragment;
import com.galrivo.musicplayer.service.PlaybackService;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.view.MySwitch;
import com.galrivo.musicplayer.view.VisualizerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zigmabu.mp3musical.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the panel's equalizer button, the in-app equalizer and its waveform. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.PhoneEqualizer.class)
public class EqualizerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Phone phone;
    private MainActivity activity;
    private PlaybackService service;

    @Before
    public void playASong() throws Exception {
        // A 60-second silent song (480000 data bytes at 8000 a second) is scanned, the app is
        // started and the song is clicked by its title; PlaybackState.isPaused is a static flag
        // read to confirm that playback began.
        phone = new Phone();
        File folder = temp.newFolder("Music");
        AppStartTest.wav(new File(folder, "Morning Light.wav"), 60);
        phone.scan(folder);
        activity = phone.start();
        service = phone.service(PlaybackService.class);
        click(activity.findViewById(R.id.main_view_pager), "Morning Light");
        phone.run();
        assertFalse("Morning Light plays", PlaybackState.isPaused);
    }

    @Test
    public void theButtonOpensTheSystemPanelWithTheSessionWhereThePhoneHasOne() {
        ComponentName panel = new ComponentName("com.android.musicfx", "com.android.musicfx.ControlPanelPicker");
        // Registers an activity that answers ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL in the
        // default category. With checkActivities(true), Robolectric throws
        // ActivityNotFoundException for intents that no activity matches, so this registration is
        // the difference between this test and the next.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(panel);
        IntentFilter filter = new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(panel, filter);
        phone.shadowApp.checkActivities(true);

        activity.findViewById(R.id.btn_equalizer).performClick();
        phone.run();

        ShadowActivity.IntentForResult sent;
        // Other activities may have been started for a result earlier, so started intents are
        // drained until the panel intent turns up; null at the end means it was never sent.
        do sent = shadowOf(activity).getNextStartedActivityForResult();
        while (sent != null && !AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL.equals(sent.intent.getAction()));
        assertNotNull("the system panel is asked for", sent);
        assertEquals(service.getAudioSessionId(), sent.intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        assertFalse(equalizerShown() instanceof EqualizerFragment);
    }

    @Test
    public void withoutASystemPanelTheButtonCollapsesThePanelAndOpensTheAppsEqualizerWhilePlaying() {
        // No panel activity is registered here, so with activity checking on the panel intent
        // fails and the app has to fall back.
        phone.shadowApp.checkActivities(true);
        activity.findViewById(R.id.btn_play_pause_playback).performClick();
        phone.run();
        assertTrue("paused", PlaybackState.isPaused);
        // While paused, the fallback only shows the not-supported toast and does not open the
        // in-app equalizer.
        activity.findViewById(R.id.btn_equalizer).performClick();
        phone.run();
        assertEquals(activity.getString(R.string.msg_not_support_default_equalizer), ShadowToast.getTextOfLatestToast());
        assertFalse(equalizerShown() instanceof EqualizerFragment);

        activity.findViewById(R.id.btn_play_pause_playback).performClick();
        phone.run();
        // The panel is expanded first so that the collapse caused by opening the equalizer can be
        // seen.
        activity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        openEqualizer();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED,
                ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState());
    }

    @Test
    public void theSwitchThePresetsAndTheBandBarsDriveTheServicesEqualizer() {
        View screen = openEqualizer().getView();
        Equalizer equalizer = service.getEqualizer();
        MySwitch enable = (MySwitch) screen.findViewById(R.id.enable_equalizer);
        AppCompatSpinner presets = (AppCompatSpinner) screen.findViewById(R.id.spinner_music_styles);
        List<AppCompatSeekBar> bars = find(screen.findViewById(R.id.equalizer_layout), AppCompatSeekBar.class);
        // One bar per PhoneEqualizer band; the preset spinner stays disabled until the switch
        // turns the equalizer on.
        assertEquals(5, bars.size());
        assertFalse(presets.isEnabled());

        enable.performClick();
        phone.run();
        assertTrue("the service's equalizer is on", equalizer.getEnabled());
        assertTrue(presets.isEnabled());

        // Preset 1 is Rock: the bands must equal LEVELS[1], and each bar shows the level plus
        // 1500, mapping -1500..1500 onto 0..3000, so band 0 at 500 shows 2000. While a preset is
        // in use the bars are locked.
        presets.setSelection(1);
        phone.run();
        for (short band = 0; band < 5; band++)
            assertEquals(PhoneEqualizer.LEVELS[1][band], equalizer.getBandLevel(band));
        assertEquals(PhoneEqualizer.LEVELS[1][0] + 1500, bars.get(0).getProgress());
        assertFalse(bars.get(2).isEnabled());

        // Position 2, one past the two phone presets, is expected to be Custom, which unlocks the
        // bars.
        presets.setSelection(2); // Custom
        phone.run();
        assertEquals("Custom", presets.getSelectedItem());
        assertTrue(bars.get(2).isEnabled());
        // Progress 2100 minus the 1500 offset gives a band level of 600.
        bars.get(2).setProgress(2100);
        assertEquals(600, equalizer.getBandLevel((short) 2));

        enable.performClick();
        phone.run();
        assertFalse(equalizer.getEnabled());
        assertFalse(bars.get(2).isEnabled());
        // Turning the equalizer off locks the bars and leaves spinner position 2 stored under
        // pref_style_position.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("pref_style_position", -1));

        // Switching on and choosing Rock again gives the restart a non-default state to restore.
        enable.performClick();
        presets.setSelection(1);
        phone.run();
        // The activity is destroyed and a new Phone is built; the new service's Equalizer must
        // come back on with Rock's levels.
        phone.main.pause().stop().destroy(); // the app and its service start anew
        phone = new Phone();
        activity = phone.start();
        equalizer = phone.service(PlaybackService.class).getEqualizer();
        assertTrue(equalizer.getEnabled());
        for (short band = 0; band < 5; band++)
            assertEquals(PhoneEqualizer.LEVELS[1][band], equalizer.getBandLevel(band));
    }

    @Test
    public void theWaveformViewReceivesWhatTheVisualizerCaptures() {
        View screen = openEqualizer().getView();
        final byte[] heard = new byte[1024];
        // A sine wave swinging 100 either side of 128, the unsigned 8-bit midpoint, so every byte
        // stays within 28..228, with a period of about 50 samples.
        for (int i = 0; i < heard.length; i++) heard[i] = (byte) (128 + 100 * Math.sin(i / 8.0));
        // The service's Visualizer is in a private field named visualizer, read by reflection to
        // reach its shadow.
        ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.getField(service, "visualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                System.arraycopy(heard, 0, waveform, 0, waveform.length);
                return Visualizer.SUCCESS;
            }
        });
        // Fires one capture; the test expects the VisualizerView on screen to end up holding
        // exactly these bytes.
        visualizer.triggerDataCapture();
        phone.run();

        VisualizerView view = find(screen, VisualizerView.class).get(0);
        assertArrayEquals(heard, (byte[]) ReflectionHelpers.getField(view, "waveform"));
    }

    /**
     * With activity checking on and no panel registered, the button falls back to the in-app
     * equalizer. This fails if content_layout holds any other fragment.
     */
    private EqualizerFragment openEqualizer() {
        phone.shadowApp.checkActivities(true);
        activity.findViewById(R.id.btn_equalizer).performClick();
        phone.run();
        Fragment shown = equalizerShown();
        assertTrue("EqualizerFragment is shown, not " + shown, shown instanceof EqualizerFragment);
        return (EqualizerFragment) shown;
    }

    private Fragment equalizerShown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add((T) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    /** Clicks the row showing the text, as a finger would. */
    static void click(View root, String text) {
        // Takes the first TextView, in find's order, whose text matches exactly, then climbs the
        // parents to the nearest view that has a click listener and clicks it.
        for (TextView label : find(root, TextView.class)) {
            if (!text.contentEquals(label.getText())) continue;
            View row = label;
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            row.performClick();
            return;
        }
        throw new AssertionError(text + " is not shown");
    }

    /** The phone's equalizer: five bands from -15 dB to +15 dB and two presets. */
    @Implements(Equalizer.class)
    public static class PhoneEqualizer extends ShadowEqualizer {
        /**
         * Preset names and their band levels in millibels share one index: preset 1, Rock, sets
         * 500, 300, -100, 300, 500.
         */
        static final String[] PRESETS = {"Normal", "Rock"};
        static final short[][] LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -100, 300, 500}};
        /**
         * All bands start at zero until a preset or setBandLevel changes them.
         */
        private short[] levels = new short[5];

        @Implementation
        protected short getNumberOfPresets() {
            return (short) PRESETS.length;
        }

        @Implementation
        protected String getPresetName(short preset) {
            return PRESETS[preset];
        }

        @Implementation
        protected void usePreset(short preset) {
            // A copy, so later setBandLevel calls change this instance and not the shared LEVELS
            // table the tests compare against.
            levels = Arrays.copyOf(LEVELS[preset], 5);
        }

        @Implementation
        protected short[] getBandLevelRange() {
            // The level range in millibels, that is -15 dB to +15 dB.
            return new short[]{-1500, 1500};
        }

        @Implementation
        protected int getCenterFreq(short band) {
            // Centre frequencies in milliHertz, four times higher for each band: 60000 (60 Hz),
            // 240000, 960000, 3840000, 15360000.
            return 60000 << (2 * band);
        }

        @Implementation
        protected short getBandLevel(short band) {
            return levels[band];
        }

        @Implementation
        protected void setBandLevel(short band, short level) {
            levels[band] = level;
        }
    }
}
