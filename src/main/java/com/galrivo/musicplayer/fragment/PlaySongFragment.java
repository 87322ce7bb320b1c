/*
 * Drives the now-playing screen inside a sliding panel. It has a collapsed mini bar of controls
 * and an expanded full player, whose ViewPager holds three child pages: visualizer, playback and
 * song list. It reads and writes the static PlaybackState (playlist, currentIndex, isPaused,
 * shuffle and repeat flags) and sends commands through PlaybackController, PlaybackService intents
 * and the service handler. Preferences store the background choice, repeat and shuffle flags, and
 * a comma-terminated list of favorite ids. The public refresh, progress and panel methods touch
 * bound views, so onViewCreated must have run first.
 */
package com.galrivo.musicplayer.fragment;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.activity.MainActivity;
import com.galrivo.musicplayer.player.PlaybackController;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.receiver.MusicWidgetProvider;
import com.galrivo.musicplayer.service.PlaybackService;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.DialogUtils;
import com.galrivo.musicplayer.util.Logger;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.util.ToastUtils;
import com.galrivo.musicplayer.view.CircleImageView;

/**
 * Play song fragment.
 */
public class PlaySongFragment extends Fragment implements View.OnClickListener {

    /**
     * Stream used by the volume dialog for every read and adjustment.
     */
    public static final int STREAM_MUSIC = AudioManager.STREAM_MUSIC;

    /**
     * Page positions; they must match the cases in PlaySongPagerAdapter.getItem, and they also
     * form the last part of the tags the page getters look up.
     */
    public static final int PAGE_FIRST = 0;
    public static final int PAGE_SECOND = 1;
    public static final int PAGE_THIRD = 2;

    /**
     * Argument key written by newInstance(boolean) and read back in onCreate.
     */
    public static final String PANEL_EXPANDED_KEY = "panelExpanded";

    /**
     * When true, bindViews shows the expanded layout at once; otherwise the full player starts
     * fully transparent.
     */
    private boolean isPanelExpanded = false;

    private ImageView backgroundImage;
    private TextView songTitle;
    private TextView songArtist;
    private ImageView playPauseButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private ImageView likeButton;
    private TextView playbackSongTitle;
    private TextView playbackSongArtist;
    private ImageView playbackPlayPauseButton;
    private CircleImageView playbackSongThumbnail;
    private View playbackControlsLayout;
    private View songBackground;
    private View playSongLayout;

    /**
     * Set in onCreate, before any view exists, because bindViews reads it through applyWallpaper
     * and updateLikeIcon.
     */
    private SharedPreferences prefs;
    /**
     * Loaded in bindViews; updatePlayPauseIcons starts it on songBackground while playing and
     * clears it when paused.
     */
    private Animation rotateAnimation;

    /**
     * Has no arguments, so isPanelExpanded keeps its default of false.
     */
    public static PlaySongFragment newInstance() {
        return new PlaySongFragment();
    }

    /**
     * The flag goes into the fragment arguments, which the framework restores when it recreates
     * the fragment, so onCreate can read it again.
     */
    public static PlaySongFragment newInstance(boolean isPanelExpanded) {

        Bundle arguments = new Bundle();
        arguments.putBoolean(PANEL_EXPANDED_KEY, isPanelExpanded);

        PlaySongFragment fragment = new PlaySongFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Null when the instance came from newInstance() without arguments.
        if (getArguments() != null) {
            isPanelExpanded = getArguments().getBoolean(PANEL_EXPANDED_KEY);
        }

        prefs = AppUtils.getDefaultPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
    }

    /**
     * Order matters: views and rotateAnimation must be ready before refreshCurrentSong, because
     * updatePlayPauseIcons uses both. The panel state is applied after the song data.
     */
    private void bindViews(View baseView) {

        backgroundImage = (ImageView) baseView.findViewById(R.id.play_song_background);
        ViewPager viewPager = (ViewPager) baseView.findViewById(R.id.view_pager);

        // Pages live in the child fragment manager, which is the same manager the page getters
        // search by tag.
        PlaySongPagerAdapter pagerAdapter = new PlaySongPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator pageIndicator = (CirclePageIndicator) baseView.findViewById(R.id.circle_page_indicator);
        pageIndicator.setViewPager(viewPager);

        playPauseButton = (ImageView) baseView.findViewById(R.id.iv_play_pause);
        playbackPlayPauseButton = (ImageView) baseView.findViewById(R.id.iv_play_pause_playback);
        songTitle = (TextView) baseView.findViewById(R.id.song_title);
        playbackSongTitle = (TextView) baseView.findViewById(R.id.playback_song_title);
        songArtist = (TextView) baseView.findViewById(R.id.song_artist);
        playbackSongArtist = (TextView) baseView.findViewById(R.id.playback_song_artist);
        playbackSongThumbnail = (CircleImageView) baseView.findViewById(R.id.playback_song_thumbnail);
        playbackControlsLayout = baseView.findViewById(R.id.playback_controls_layout);
        playSongLayout = baseView.findViewById(R.id.play_song_layout);
        songBackground = baseView.findViewById(R.id.song_background);
        shuffleButton = (ImageView) baseView.findViewById(R.id.iv_shuffle);
        repeatButton = (ImageView) baseView.findViewById(R.id.iv_repeat);
        likeButton = (ImageView) baseView.findViewById(R.id.iv_like);

        // Every listed control routes to onClick, which dispatches on the view id.
        baseView.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        baseView.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        baseView.findViewById(R.id.btn_back).setOnClickListener(this);
        baseView.findViewById(R.id.btn_timer).setOnClickListener(this);
        baseView.findViewById(R.id.btn_next_song).setOnClickListener(this);
        baseView.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        baseView.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        baseView.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        baseView.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        baseView.findViewById(R.id.btn_repeat).setOnClickListener(this);
        baseView.findViewById(R.id.btn_like).setOnClickListener(this);
        baseView.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        baseView.findViewById(R.id.ll_playback_control).setOnClickListener(this);
        baseView.findViewById(R.id.btn_volume).setOnClickListener(this);

        // On API levels below KitKat, the status_bar view is removed from the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            baseView.findViewById(R.id.status_bar).setVisibility(View.GONE);
        }

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        applyWallpaper();

        // Child pages may not exist yet at this point; the page getters then return null and those
        // updates are skipped.
        refreshCurrentSong();

        // Expanded hides the mini bar right away. Collapsed leaves the mini bar visible and makes
        // the full player invisible until onPanelSlide raises its alpha.
        if (isPanelExpanded) {
            onPanelStateChanged(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            playSongLayout.setAlpha(0.0f);
        }

        updateLikeIcon();
    }

    /**
     * Three cases. In color mode, the image is cleared and the background colour comes from
     * pref_color_code, or from listColors at pref_color_position when that code is empty.
     * Otherwise pref_wallpaper above 0 is decoded as a drawable resource id, and 0 loads the
     * custom wallpaper from AppUtils. A negative value, the default -1, changes nothing.
     */
    public void applyWallpaper() {

        if (prefs.getBoolean("pref_use_wallpaper", false)) {

            backgroundImage.setImageBitmap(null);

            String colorCode = prefs.getString("pref_color_code", "");
            if ("".equals(colorCode)) {
                int[] colors = getResources().getIntArray(R.array.listColors);
                int colorPosition = prefs.getInt("pref_color_position", 0);
                // pref_color_position must be a valid index into listColors, or the lookup throws.
                backgroundImage.setBackgroundColor(colors[colorPosition]);
            } else {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                backgroundImage.setBackgroundColor(Color.parseColor(colorCode));
            }
        } else {
            int wallpaperPosition = prefs.getInt("pref_wallpaper", -1);

            if (wallpaperPosition > 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), wallpaperPosition);

                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(bitmap);
            } else if (wallpaperPosition == 0) {
                Bitmap bitmap = AppUtils.loadWallpaper(getActivity());

                if (bitmap != null) {
                    backgroundImage.setImageBitmap(null);
                    backgroundImage.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * A non-null bitmap always replaces the image. A null bitmap only re-applies the colour in
     * color mode, and in wallpaper mode nothing changes. The null check on backgroundImage covers
     * calls made before bindViews.
     */
    public void updateBackground(Bitmap bitmap) {

        if (backgroundImage != null) {
            if (bitmap != null) {
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(bitmap);
            } else if (prefs.getBoolean("pref_use_wallpaper", false)) {
                backgroundImage.setImageBitmap(null);

                String colorCode = prefs.getString("pref_color_code", "");
                if ("".equals(colorCode)) {
                    int[] colors = getResources().getIntArray(R.array.listColors);
                    int colorPosition = prefs.getInt("pref_color_position", 0);
                    backgroundImage.setBackgroundColor(colors[colorPosition]);
                } else {
                    backgroundImage.setBackgroundColor(Color.parseColor(colorCode));
                }
            }
        }
    }

    /**
     * Reload current song information after change.
     */
    public void refreshCurrentSong() {
        // Runs only with a non-empty playlist and an index below its size; a negative index passes
        // this check and is reset below.
        if (!PlaybackState.playlist.isEmpty() && PlaybackState.currentIndex < PlaybackState.playlist.size()) {

            // Example: with a playlist of 5 and currentIndex -1, the index becomes 0,
            // playingSongId takes the first song's id, and the service receives action_init_player
            // before the UI is filled.
            if (PlaybackState.currentIndex < 0) {
                PlaybackState.currentIndex = 0;
                PlaybackState.playingSongId = PlaybackState.playlist.get(0).getId();

                // Init player.
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");

                getActivity().startService(intent);
            }

            AudioFile song = PlaybackState.playlist.get(PlaybackState.currentIndex);

            songTitle.setText(song.getTitle());
            playbackSongTitle.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            playbackSongArtist.setText(song.getArtist());

            // Fetched before the image load so the same bitmap can be passed to the playback page
            // below.
            PlaybackFragment playbackFragment = getSecondPageFragment();

            Uri albumArtUri = MediaHelper.getAlbumArtUri(song.getAlbumId());
            // loadImageSync blocks the calling thread until the image loads or fails. A null
            // result hides the thumbnail and is still passed on to the playback page.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(albumArtUri.toString());
            if (bitmap != null) {
                playbackSongThumbnail.setVisibility(View.VISIBLE);
                playbackSongThumbnail.setImageBitmap(bitmap);
            } else {
                playbackSongThumbnail.setVisibility(View.GONE);
            }

            if (playbackFragment != null) {
                playbackFragment.showBitmap(bitmap, song.getTitle());
            }

            // Like and shuffle icons are refreshed with the song; the repeat icon is not.
            updatePlayPauseIcons();
            updateLikeIcon();
            updateShuffleIcon();
        }

        // The song list is notified even when the guard above failed, for example with an empty
        // playlist.
        SongListFragment2 songListFragment = getThirdPageFragment();
        if (songListFragment != null) {
            songListFragment.notifySongChanged();
        }
    }

    /**
     * Same steps as refreshCurrentSong except that the song list gets notifyPlayingChanged instead
     * of notifySongChanged; a change to the shared steps must be made in both methods.
     */
    public void refreshSongFromService() {

        if (!PlaybackState.playlist.isEmpty() && PlaybackState.currentIndex < PlaybackState.playlist.size()) {

            if (PlaybackState.currentIndex < 0) {
                PlaybackState.currentIndex = 0;
                PlaybackState.playingSongId = PlaybackState.playlist.get(0).getId();

                // Init player.
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");

                getActivity().startService(intent);
            }

            AudioFile song = PlaybackState.playlist.get(PlaybackState.currentIndex);

            songTitle.setText(song.getTitle());
            playbackSongTitle.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            playbackSongArtist.setText(song.getArtist());

            PlaybackFragment playbackFragment = getSecondPageFragment();

            Uri albumArtUri = MediaHelper.getAlbumArtUri(song.getAlbumId());
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(albumArtUri.toString());
            if (bitmap != null) {
                playbackSongThumbnail.setVisibility(View.VISIBLE);
                playbackSongThumbnail.setImageBitmap(bitmap);
            } else {
                playbackSongThumbnail.setVisibility(View.GONE);
            }

            if (playbackFragment != null) {
                playbackFragment.showBitmap(bitmap, song.getTitle());
            }

            updatePlayPauseIcons();
            updateLikeIcon();
            updateShuffleIcon();
        }

        SongListFragment2 songListFragment = getThirdPageFragment();
        if (songListFragment != null) {
            songListFragment.notifyPlayingChanged();
        }
    }

    /**
     * Leaves titles, artwork and the like icon untouched; it only scrolls the song list to the
     * playing item and re-reads the play/pause, shuffle and repeat state.
     */
    public void refreshAllControls() {
        SongListFragment2 songListFragment = getThirdPageFragment();
        if (songListFragment != null) {
            songListFragment.scrollToPlaying();
        }

        updatePlayPauseIcons();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * Pass the given values to the playback page, if it is available.
     */
    public void updateProgress(long[] progress) {
        // Skipped while the playback page is not created or this fragment is detached.
        PlaybackFragment playbackFragment = getSecondPageFragment();
        if (playbackFragment != null) {
            playbackFragment.updateProgress(progress);
        }
    }

    /**
     * Both the mini bar and the full player icons follow PlaybackState.isPaused. A call while
     * already playing restarts the rotation from its start.
     */
    private void updatePlayPauseIcons() {

        if (PlaybackState.isPaused) {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_play);

            songBackground.clearAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);

            songBackground.startAnimation(rotateAnimation);
        }

        PlaybackFragment playbackFragment = getSecondPageFragment();
        if (playbackFragment != null) {
            playbackFragment.setPaused(PlaybackState.isPaused);
        }
    }

    /**
     * Get instance of {@link VisualizerFragment} if available.
     */
    private VisualizerFragment getFirstPageFragment() {

        // getChildFragmentManager throws when the fragment is not attached, so the getter returns
        // null instead.
        if (!isAdded()) {
            return null;
        }

        // FragmentPagerAdapter tags each page "android:switcher:" + container id + ":" + position,
        // so page 0 is found under the view pager id with suffix ":0".
        String fragmentTagName = "android:switcher:" + R.id.view_pager + ":" + PAGE_FIRST;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTagName);

        return fragment != null && fragment instanceof VisualizerFragment ? ((VisualizerFragment) fragment) : null;
    }

    /**
     * Get instance of {@link PlaybackFragment} if available.
     */
    private PlaybackFragment getSecondPageFragment() {

        // Same attachment guard as getFirstPageFragment.
        if (!isAdded()) {
            return null;
        }

        // Position 1 holds the playback page in getItem.
        String fragmentTagName = "android:switcher:" + R.id.view_pager + ":" + PAGE_SECOND;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTagName);

        return fragment != null && fragment instanceof PlaybackFragment ? ((PlaybackFragment) fragment) : null;
    }

    /**
     * Get instance of {@link SongListFragment2} if available.
     */
    private SongListFragment2 getThirdPageFragment() {

        if (!isAdded()) {
            return null;
        }

        // Position 2 holds the song list page in getItem.
        String fragmentTagName = "android:switcher:" + R.id.view_pager + ":" + PAGE_THIRD;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTagName);

        return fragment != null && fragment instanceof SongListFragment2 ? ((SongListFragment2) fragment) : null;
    }

    /**
     * Only EXPANDED and COLLAPSED are handled; other states leave the alpha values set by
     * onPanelSlide. EXPANDED also makes the mini bar GONE, so it stops taking clicks.
     */
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {

        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            this.playbackControlsLayout.setAlpha(0.0f);
            this.playbackControlsLayout.setVisibility(View.GONE);
            this.playSongLayout.setAlpha(1.0f);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            this.playbackControlsLayout.setAlpha(1.0f);
            this.playSongLayout.setAlpha(0.0f);
        }
    }

    public void onPanelSlide(float slideOffset) {
        // Shows the mini bar again after EXPANDED hid it, so it can fade back in.
        if (this.playbackControlsLayout.getVisibility() == View.GONE) {
            this.playbackControlsLayout.setVisibility(View.VISIBLE);
        }

        // slideOffset runs from 0 (collapsed) to 1 (expanded); at 0.25 the mini bar gets alpha
        // 0.75 and the full player 0.25.
        this.playbackControlsLayout.setAlpha(1 - slideOffset);
        this.playSongLayout.setAlpha(slideOffset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackController.playPrevious(getActivity());
                break;
            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackController.playNext(getActivity());
                break;
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // Chooses the command from the shared paused flag; the icons are not changed here,
                // but by updatePlayPauseIcons when a refresh method runs.
                if (PlaybackState.isPaused) {
                    PlaybackController.play(getActivity());
                } else {
                    PlaybackController.pause(getActivity());
                }
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.btn_timer:
                DialogUtils.showSleepTimerDialog(getActivity());
                break;
            case R.id.btn_like:
                toggleFavorite();
                break;
            case R.id.btn_equalizer:
                openEqualizer();
                break;
            case R.id.btn_volume:
                showVolumeDialog();
                break;
            // The mini bar opens the full player only when there is something in the playlist.
            case R.id.ll_playback_control:
                if (getActivity() instanceof MainActivity) {
                    if (!PlaybackState.playlist.isEmpty()) {
                        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The seek bar runs from 0 to the stream's maximum and starts at the current level. Each
     * change is applied as single raise or lower steps rather than as an absolute volume.
     */
    private void showVolumeDialog() {
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(STREAM_MUSIC);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_change_volume, null);

        final SeekBar volumeBar = (SeekBar) dialogView.findViewById(R.id.seek_bar_volume);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the last level this listener applied and starts at the level read when the
            // dialog opened. Example: moving from 3 to 7 issues four ADJUST_RAISE calls, then
            // stores 7.
            int lastVolume = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser flag is ignored, so changes made with setProgress by the buttons
                // below also adjust the volume. Equal progress falls into the else branch and
                // makes zero calls.
                if (progress > lastVolume) {
                    for (int i = 0; i < progress - lastVolume; i++) {
                        audioManager.adjustStreamVolume(STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastVolume - progress; i++) {
                        audioManager.adjustStreamVolume(STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }

                lastVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing.
            }
        });

        // Moves the bar one step, clamped at maxVolume; the listener above then raises the volume.
        dialogView.findViewById(R.id.btn_volume_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentVolume = volumeBar.getProgress();
                if (currentVolume < maxVolume) {
                    volumeBar.setProgress(currentVolume + 1);
                }
            }
        });

        // Moves the bar one step down, stopping at 0; the listener above then lowers the volume.
        dialogView.findViewById(R.id.btn_volume_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentVolume = volumeBar.getProgress();
                if (currentVolume > 0) {
                    volumeBar.setProgress(currentVolume - 1);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(dialogView);
        Dialog dialog = builder.create();
        // getWindow can be null; the animation style must be set before show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Open equalizer.
     */
    private void openEqualizer() {
        try {
            // Try to use the system equalizer.
            final Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MainActivity) getActivity()).getAudioSessionId());
            startActivityForResult(effects, 666);
        } catch (ActivityNotFoundException e) {
            Logger.error(e.toString());

            if (PlaybackState.playbackActive) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).collapsePanel();
                    // Collapses the panel, then replaces content_layout and adds the change to the
                    // back stack, so Back returns to the previous content.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_layout, EqualizerFragment.newInstance()).addToBackStack(null).commit();
                }
            } else {
                ToastUtils.showToastById(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Cycles three states: none (both flags false), repeat all (repeatAll only), repeat one (both
     * true), then back to none. The service handler gets message 10 carrying the new repeatOne
     * value only on the two transitions that change repeatOne.
     */
    private void toggleRepeat() {
        if (PlaybackState.repeatAll) {
            if (PlaybackState.repeatOne) {
                // Set to non repeat.
                PlaybackState.repeatAll = false;
                PlaybackState.repeatOne = false;

                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                ToastUtils.showToastById(getActivity(), R.string.msg_play_non_repeat, Toast.LENGTH_SHORT);

                // Update to service
                Message msg = PlaybackService.serviceHandler.obtainMessage(10, false);
                PlaybackService.serviceHandler.sendMessage(msg);
            } else {
                // Set to repeat one
                PlaybackState.repeatAll = true;
                PlaybackState.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                ToastUtils.showToastById(getActivity(), R.string.msg_play_repeat_one, Toast.LENGTH_SHORT);

                // Update to service
                Message msg = PlaybackService.serviceHandler.obtainMessage(10, true);
                PlaybackService.serviceHandler.sendMessage(msg);
            }
        } else {
            // Set to repeat all
            PlaybackState.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
            ToastUtils.showToastById(getActivity(), R.string.msg_play_repeat_all, Toast.LENGTH_SHORT);
        }

        // Update preferences.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", PlaybackState.repeatOne);
        editor.putBoolean("pref_repeat_all", PlaybackState.repeatAll);
        editor.apply();

        // Runs after the save, so the widget update follows the new flags.
        sendWidgetUpdate();
    }

    /**
     * Toggle shuffle mode.
     */
    private void toggleShuffle() {
        // The flag is flipped and saved first, so rebuildShuffleOrder, the icon and the widget
        // update all see the new value.
        PlaybackState.shuffleEnabled = !PlaybackState.shuffleEnabled;
        prefs.edit().putBoolean("pref_shuffle", PlaybackState.shuffleEnabled).apply();

        if (PlaybackState.shuffleEnabled) {
            ToastUtils.showToastById(getActivity(), R.string.msg_play_shuffle, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToastById(getActivity(), R.string.msg_no_play_shuffle, Toast.LENGTH_SHORT);
        }

        PlaybackState.rebuildShuffleOrder();

        updateShuffleIcon();
        sendWidgetUpdate();
    }

    /**
     * Toggle add favorites or remove favorites.
     */
    private void toggleFavorite() {
        // An out-of-range index does nothing: no toast and no change to the icon.
        if (PlaybackState.playlist.size() <= PlaybackState.currentIndex || PlaybackState.currentIndex < 0) {
            return;
        }

        boolean added = true;
        // Favorites are one string of ids, each followed by a comma, for example "12,7,".
        String playingSongId = String.valueOf(PlaybackState.playlist.get(PlaybackState.currentIndex).getId()) + ",";
        String listFavorites = prefs.getString("pref_list_favorites", "");

        String newListFavorites;
        if ("".equals(listFavorites)) {
            // There is no song in favorite list
            newListFavorites = playingSongId;
        } else {
            // Entries are comma terminated, so match whole ids only.
            if (("," + listFavorites).contains("," + playingSongId)) {
                // If song is already in favorite list, remove it.
                newListFavorites = ("," + listFavorites).replace("," + playingSongId, ",").substring(1);
                added = false;
            } else {
                // Adding 7 to "12," gives "12,7,"; an empty list becomes just "7,".
                newListFavorites = listFavorites + playingSongId;
            }
        }

        // The icon and toast follow the added flag; the preference write comes last.
        if (added) {
            likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            ToastUtils.showToastById(getActivity(), R.string.msg_add_to_favorites, Toast.LENGTH_SHORT);
        } else {
            likeButton.setImageResource(R.drawable.ic_btn_like);
            ToastUtils.showToastById(getActivity(), R.string.msg_remove_from_favorites, Toast.LENGTH_SHORT);
        }

        prefs.edit().putString("pref_list_favorites", newListFavorites).apply();
    }

    public void updateShuffleIcon() {
        if (PlaybackState.shuffleEnabled) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_no_shuffle);
        }
    }

    /**
     * repeatOne without repeatAll is shown as no repeat, matching the none state of toggleRepeat.
     */
    private void updateRepeatIcon() {
        if (PlaybackState.repeatOne && PlaybackState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlaybackState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    /**
     * Uses the same comma matching as toggleFavorite; with no valid current song, the icon shows
     * as not liked.
     */
    public void updateLikeIcon() {
        if (PlaybackState.currentIndex >= 0 && PlaybackState.currentIndex < PlaybackState.playlist.size()) {
            String playingSongId = String.valueOf(PlaybackState.playlist.get(PlaybackState.currentIndex).getId()) + ",";
            String listFavorites = prefs.getString("pref_list_favorites", "");
            if (("," + listFavorites).contains("," + playingSongId)) {
                //Display for default favorite list.
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
        } else {
            likeButton.setImageResource(R.drawable.ic_btn_like);
        }
    }

    /**
     * Send broadcast to music widget.
     */
    private void sendWidgetUpdate() {
        // getContext returns null when the fragment is detached.
        if (getContext() == null) {
            // Fragment is not attached, nothing to do.
            return;
        }

        ComponentName widget = new ComponentName(getContext(), MusicWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
        // Collects the ids of every placed widget of this provider; the update broadcast below is
        // addressed explicitly to that provider with those ids.
        int[] ids = widgetManager.getAppWidgetIds(widget);

        Intent updateIntent = new Intent(getContext(), MusicWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        getActivity().sendBroadcast(updateIntent);
    }

    /**
     * The shuffle and repeat flags are static and shared, so the icons are re-read from them on
     * each resume, and the visualizer is restarted if its page exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateShuffleIcon();
        updateRepeatIcon();

        VisualizerFragment visualizerFragment = getFirstPageFragment();
        if (visualizerFragment != null) {
            visualizerFragment.startVisualizer();
        }
    }

    /**
     * Adapter for {@link PlaySongFragment}
     */
    private class PlaySongPagerAdapter extends FragmentPagerAdapter {

        PlaySongPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position) {
                case PAGE_FIRST:
                    // Visualizer Fragment
                    fragment = new VisualizerFragment();
                    break;

                case PAGE_SECOND:
                    // Playback
                    fragment = PlaybackFragment.newInstance();
                    break;

                case PAGE_THIRD:
                    // Song list
                    fragment = SongListFragment2.newInstance();
                    break;

                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {

            // Must stay in step with the three PAGE constants and the cases in getItem.
            return 3;
        }
    }
}
