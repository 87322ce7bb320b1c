/*
 * Shows the now-playing screen: the current song's album art or a music icon when none loads, a
 * background view that spins while playback runs, and a circular seek bar with the elapsed time.
 * It reads the shared PlaybackState for the playlist, index and paused flag, and exposes public
 * methods to refresh the art, spinning and progress. Seek-bar touches are forwarded to
 * PlaybackService's handler as messages 8 and 7 carrying the bar's progress. The conversion back
 * to a time uses the duration stored by updateProgress.
 */
package com.galrivo.musicplayer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.service.PlaybackService;
import com.galrivo.musicplayer.util.AppUtils;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.view.CircleImageView;
import com.galrivo.musicplayer.view.CircularSeekBar;

public class PlaybackFragment extends Fragment implements CircularSeekBar.OnSeekBarChangeListener {

    private CircleImageView albumArt;
    private Animation rotateAnimation;
    private View backgroundView;
    private View musicIconView;
    private CircularSeekBar durationSeekBar;
    private TextView currentDurationText;

    /**
     * Stays 0 until the first updateProgress call; touch handling converts seek-bar progress back
     * to a time with this value.
     */
    private long duration = 0;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        albumArt = (CircleImageView) view.findViewById(R.id.song_thumb);
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate);
        backgroundView = view.findViewById(R.id.song_background);
        musicIconView = view.findViewById(R.id.ic_music);
        durationSeekBar = (CircularSeekBar) view.findViewById(R.id.seek_bar_duration);
        currentDurationText = (TextView) view.findViewById(R.id.text_current_duration);

        durationSeekBar.setOnSeekBarChangeListener(this);

        // Art is filled in right away so the screen matches whatever PlaybackState already holds
        // when the view is created.
        updateAlbumArt();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the spinning background with the global paused flag, which may have changed
        // while the fragment was not resumed.
        setPaused(PlaybackState.isPaused);
    }

    public void updateAlbumArt() {
        // Guards against an empty playlist or an out-of-range index; when the check fails the
        // current art and icon are left untouched.
        if (PlaybackState.currentIndex >= 0 && (PlaybackState.playlist.size() > 0) &&
                (PlaybackState.currentIndex < PlaybackState.playlist.size())) {
            long albumId = PlaybackState.playlist.get(PlaybackState.currentIndex).getAlbumId();

            albumArt.setImageBitmap(null);

            // loadImageSync blocks the calling thread until the image is decoded; a null result
            // selects the icon branch below.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaHelper.getAlbumArtUri(albumId).toString());
            if (bitmap != null) {
                // The icon becomes INVISIBLE and keeps its layout space, whereas the art view is
                // removed entirely with GONE when there is no bitmap.
                musicIconView.setVisibility(View.INVISIBLE);
                albumArt.setVisibility(View.VISIBLE);
                albumArt.setImageBitmap(bitmap);
            } else {
                musicIconView.setVisibility(View.VISIBLE);
                albumArt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same show/hide rules as updateAlbumArt to a bitmap the caller already has; any
     * exception is caught and printed rather than passed on.
     */
    public void showBitmap(Bitmap bitmap, String title) {
        try {
            albumArt.setImageBitmap(null);
            if (bitmap != null) {
                musicIconView.setVisibility(View.INVISIBLE);
                albumArt.setVisibility(View.VISIBLE);
                albumArt.setImageBitmap(bitmap);
            } else {
                musicIconView.setVisibility(View.VISIBLE);
                albumArt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPaused(boolean isPaused) {
        // backgroundView is null until initViews has run, so calls made before the view exists do
        // nothing.
        if (backgroundView != null) {
            if (isPaused) {
                backgroundView.clearAnimation();
            } else {
                backgroundView.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * data[0] is shown as the elapsed time and data[1] is kept as the duration; the seek bar gets
     * calcPercent of the two.
     */
    public void updateProgress(long[] data) {
        duration = data[1];

        currentDurationText.setText(AppUtils.formatDuration(data[0]));

        int percent = AppUtils.calcPercent(data[0], duration);
        durationSeekBar.setProgress(percent);
    }

    @Override
    public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {
        if (!PlaybackService.playbackFailed) {
            if (PlaybackService.isRunning) {
                // arg1 carries the seek bar's current progress and arg2 is 0.
                Message msg = PlaybackService.serviceHandler.obtainMessage(8,
                        durationSeekBar.getProgress(), 0);
                PlaybackService.serviceHandler.sendMessage(msg);
            }

            // The progress is turned back into a time with the stored duration, narrowed to int,
            // so the label follows the thumb while touching.
            int currentValue = AppUtils.percentOfDuration(durationSeekBar.getProgress(), (int) duration);
            currentDurationText.setText(AppUtils.formatDuration(currentValue));
        }
    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {
        if (!PlaybackService.playbackFailed) {
            if (PlaybackService.isRunning) {
                // On release the final progress goes out as message 7; the elapsed label is not
                // changed here and waits for the next updateProgress.
                Message msg = PlaybackService.serviceHandler.obtainMessage(7,
                        durationSeekBar.getProgress(), 0);
                PlaybackService.serviceHandler.sendMessage(msg);
            }
        }
    }
}
