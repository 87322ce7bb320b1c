/*
 * Shows the playback service's audio equalizer as a preset spinner plus one seek bar per band, and
 * hosts a waveform visualizer fed through a static Handler. onAttach captures the MainActivity,
 * then onViewCreated reads the saved enable flag, wires the enable switch and builds the
 * visualizer and the bands. setupBands fills presetNames and bandBars, which the switch listener
 * reads later. The enable flag and the chosen spinner position live in the default
 * SharedPreferences, and the last spinner entry stands for a user-defined setting. Band seek bars
 * are editable only while the equalizer is enabled and that last entry is saved as the position.
 */
package com.galrivo.musicplayer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.Logger;
import com.galrivo.musicplayer.view.MySwitch;
import com.galrivo.musicplayer.view.VisualizerView;

public class EqualizerFragment extends Fragment {

    /**
     * Height in density-independent pixels; setupVisualizer multiplies it by the display density,
     * so 50 at density 2.0 gives 100 px.
     */
    private static final float VISUALIZER_HEIGHT_DP = 50f;

    public static EqualizerFragment newInstance() {
        return new EqualizerFragment();
    }

    private LinearLayout equalizerLayout;
    private FrameLayout visualizerLayout;
    private AppCompatSpinner styleSpinner;
    private String[] presetNames;
    private SharedPreferences prefs;
    private boolean equalizerEnabled;
    private MySwitch enableSwitch;
    private VisualizerView visualizerView;
    private AppCompatCheckBox checkBox;
    private AppCompatSeekBar[] bandBars;
    /**
     * Static so other components can post waveform bytes here without a reference to this
     * fragment; it is null before onCreate and again after onDestroy.
     */
    public static Handler visualizerHandler;
    /**
     * The what value handleMessage treats as waveform data; any other what is ignored.
     */
    public static final int MSG_VISUALIZER_DATA = 12;
    private MainActivity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler made with no Looper argument binds to the thread running onCreate, the main
        // thread, so updateWaveform runs on the UI thread.
        visualizerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_VISUALIZER_DATA:
                        // msg.obj must be a byte array or this cast throws.
                        visualizerView.updateWaveform((byte[]) msg.obj);
                        break;
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_equalizer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = AppUtils.getDefaultPreferences(getActivity());
        // Defaults to disabled when the preference has never been written.
        equalizerEnabled = prefs.getBoolean("pref_enable_equalizer", false);
        // Lets the hardware volume keys adjust the music stream while the host activity is in
        // front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        equalizerLayout = (LinearLayout) view.findViewById(R.id.equalizer_layout);
        visualizerLayout = (FrameLayout) view.findViewById(R.id.visualizer_layout);
        enableSwitch = (MySwitch) view.findViewById(R.id.enable_equalizer);
        styleSpinner = (AppCompatSpinner) view.findViewById(R.id.spinner_music_styles);
        styleSpinner.setEnabled(equalizerEnabled);
        // The check state is set before the listener is attached, so restoring the saved value
        // neither runs the listener nor rewrites the preference.
        enableSwitch.setChecked(equalizerEnabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fetched on each toggle through the activity captured in onAttach.
                Equalizer equalizer = activity.getPlaybackService().getEqualizer();
                prefs.edit().putBoolean("pref_enable_equalizer", isChecked).apply();
                if (isChecked) {
                    // Turning on re-enables the bars only when the saved position is the last
                    // entry, the user-defined setting; with a named preset they stay locked.
                    if (prefs.getInt("pref_style_position", 0) == presetNames.length - 1) {
                        for (AppCompatSeekBar bar : bandBars) {
                            bar.setEnabled(true);
                        }
                    }
                } else {
                    for (AppCompatSeekBar bar : bandBars) {
                        bar.setEnabled(false);
                    }
                }

                // Besides the UI, the switch turns the audio effect itself on or off.
                equalizer.setEnabled(isChecked);
                styleSpinner.setEnabled(isChecked);
            }
        });
        setupVisualizer();
        setupBands();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must be MainActivity or this cast throws; onViewCreated and setupBands
        // use this field and run after attach.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the static field stops holding this fragment's handler, and the views it
        // reaches, once the fragment is destroyed.
        visualizerHandler = null;
    }

    /**
     * Builds the spinner from the equalizer's presets plus a trailing user-defined entry, then
     * adds a frequency label and a min/max-labelled seek bar row for each band to equalizerLayout.
     * Must run after onViewCreated has found equalizerLayout and styleSpinner.
     */
    private void setupBands() {
        final Equalizer equalizer = activity.getPlaybackService().getEqualizer();
        final short numberOfPresets = equalizer.getNumberOfPresets();
        // One slot more than the device's presets: with 5 presets, indices 0 to 4 hold preset
        // names and index 5 holds "Custom", which is why position == numberOfPresets and
        // presetNames.length - 1 both mean the custom entry.
        presetNames = new String[numberOfPresets + 1];
        for (int i = 0; i < numberOfPresets; i++) {
            presetNames[i] = equalizer.getPresetName((short) i);
        }
        presetNames[numberOfPresets] = "Custom";
        ArrayAdapter<String> spinnerArrayAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, presetNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        styleSpinner.setAdapter(spinnerArrayAdapter);
        // -1 is returned when no position has been saved yet.
        int selectedIndex = prefs.getInt("pref_style_position", -1);
        styleSpinner.setSelection(selectedIndex);
        styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Custom entry: the bars follow the switch, and the band levels stay as the user
                // last set them.
                if (position == numberOfPresets) {
                    for (AppCompatSeekBar bar : bandBars) {
                        bar.setEnabled(enableSwitch.isChecked());
                    }
                } else {
                    // A named preset overwrites the band levels; syncBandLevels then moves the
                    // bars to match, and they are locked against edits.
                    equalizer.usePreset((short) position);
                    syncBandLevels();
                    for (AppCompatSeekBar bar : bandBars) {
                        bar.setEnabled(false);
                    }
                }
                // Saved for every selection, preset or custom, so the switch listener and the next
                // setupBands can tell whether bars should be editable.
                prefs.edit().putInt("pref_style_position", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final short numberOfBands = equalizer.getNumberOfBands();

        // Band levels are in millibels; index 0 is the minimum and index 1 the maximum.
        final short minEQLevel = equalizer.getBandLevelRange()[0];
        final short maxEQLevel = equalizer.getBandLevelRange()[1];
        Logger.log("minEQLevel: " + minEQLevel);
        Logger.log("maxEQLevel: " + maxEQLevel);

        bandBars = new AppCompatSeekBar[numberOfBands];

        for (short i = 0; i < numberOfBands; i++) {
            // Set up centre frequency TextViews centered above the relevant SeekBar
            final TextView freqTextView = new TextView(getActivity());
            freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            freqTextView.setPadding(0, 10, 0, 0);
            // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz: 60000 is shown as
            // "60 Hz".
            freqTextView.setText(String.format("%d Hz", equalizer.getCenterFreq(i) / 1000));
            freqTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(0, getActivity().getResources().getDimensionPixelSize(R.dimen.xx_small), 0, 0);
            freqTextView.setLayoutParams(textParams);
            equalizerLayout.addView(freqTextView);

            // Set up SeekBar container layout
            final LinearLayout seekBarRowLayout = new LinearLayout(getActivity());
            seekBarRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            seekBarRowLayout.setGravity(Gravity.CENTER_VERTICAL);

            // Set up min text view
            final TextView minDbTextView = new TextView(getActivity());
            minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Millibels divided by 100 give whole dB, truncated by integer division: -1500 shows
            // as "-15 dB".
            minDbTextView.setText(String.format("%d dB", minEQLevel / 100));
            minDbTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            // Set up max text view
            final TextView maxDbTextView = new TextView(getActivity());
            maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            maxDbTextView.setText(String.format("%d dB", maxEQLevel / 100));
            maxDbTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

            // Set up SeekBar
            final LinearLayout.LayoutParams seekBarParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // Weight 1 gives the bar whatever width is left between the two dB labels.
            seekBarParams.weight = 1;

            bandBars[i] = new AppCompatSeekBar(getActivity());
            bandBars[i].setLayoutParams(seekBarParams);
            bandBars[i].setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.green_scrubber_progress_horizontal_holo_dark));
            bandBars[i].setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thumb_2));
            // Seek bar progress starts at 0, so the range is shifted: with -1500..1500 the bar
            // runs 0..3000 and a level of 0 sits at progress 1500.
            bandBars[i].setMax(maxEQLevel - minEQLevel);
            // Progress is set before the change listener is attached, so filling in the initial
            // value does not write back to the equalizer.
            bandBars[i].setProgress(equalizer.getBandLevel(i) - minEQLevel);

            // Final copy of the loop index for the anonymous listener.
            final short bandIndex = i;
            bandBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Undoes the shift from setMax, so progress 0 writes minEQLevel. fromUser is
                    // not checked, so the setProgress calls in syncBandLevels also write the
                    // preset's levels back to the equalizer.
                    equalizer.setBandLevel(bandIndex, (short) (progress + minEQLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Same rule as the switch listener: editable only when enabled and the saved position
            // is the custom entry.
            if (equalizerEnabled) {
                if (prefs.getInt("pref_style_position", 0) == presetNames.length - 1) {
                    bandBars[i].setEnabled(true);
                }
            } else {
                bandBars[i].setEnabled(false);
            }

            seekBarRowLayout.addView(minDbTextView);
            seekBarRowLayout.addView(bandBars[i]);
            seekBarRowLayout.addView(maxDbTextView);

            equalizerLayout.addView(seekBarRowLayout);
        }
    }

    private void setupVisualizer() {
        visualizerView = new VisualizerView(getActivity());
        visualizerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (VISUALIZER_HEIGHT_DP * getResources().getDisplayMetrics().density)));
        visualizerLayout.addView(visualizerView);
    }

    /**
     * Reads each band's current level and shifts it by the range minimum into seek bar progress;
     * needs bandBars from setupBands and indexes it by the equalizer's band count.
     */
    private void syncBandLevels() {
        Equalizer equalizer = activity.getPlaybackService().getEqualizer();
        final short minEQLevel = equalizer.getBandLevelRange()[0];
        final short numberOfBands = equalizer.getNumberOfBands();
        for (short i = 0; i < numberOfBands; i++) {
            Logger.log(i + "", equalizer.getBandLevel(i) + "");
            bandBars[i].setProgress(equalizer.getBandLevel(i) - minEQLevel);
        }
    }}
