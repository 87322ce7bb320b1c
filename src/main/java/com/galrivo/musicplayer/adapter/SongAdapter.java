package com.galrivo.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaybackState;
import com.galrivo.musicplayer.view.WaveBar;

import java.util.List;

/**
 * Shows AudioFile songs in a vertical list. Each row shows the title, the artist, the album art or
 * a fallback icon, and a WaveBar on the row whose id matches the static
 * PlaybackState.playingSongId. The adapter remembers the last playing id it bound in playingId, so
 * notifyPlayingChanged can refresh both the previously playing row and the new one. Row taps go to
 * the SelectionListener and more-button taps go to a MoreClickListener. It also declares
 * MoreClickListener, which HorizontalPlaylistAdapter reuses.
 */
public class SongAdapter extends RecyclerView.Adapter {

    /**
     * This starts at 0 and changes only when a row matching PlaybackState.playingSongId is bound.
     * It is never cleared, so after playback moves it keeps the old id until the new song's row is
     * bound.
     */
    private long playingId = 0;
    private Context context;
    private List<AudioFile> songs;
    /**
     * This stays null until setMoreListener is called; more-button taps are ignored while it is
     * null.
     */
    private MoreClickListener moreListener;

    private SelectionListener listener;

    public SongAdapter(Context context, List<AudioFile> songs, SelectionListener listener) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;
    }

    /**********************
     * ViewHolder Setup
     **********************/
    public SongHolder createSongHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_vertical, parent, false);
        return new SongHolder(item);
    }

    public void bindSong(final SongHolder holder, final int position) {
        final AudioFile item = songs.get(position);

        holder.title.setText(item.getName());
        holder.artist.setText(item.getArtist());

        // This runs on every bind, so a recycled holder never keeps the wave bar from the song it
        // showed before.
        updatePlayingState(holder, item, position);

        // All four callbacks are implemented but started and cancelled do nothing, so on a
        // cancelled load the row keeps the icon and thumbnail visibility from its previous bind.
        ImageLoader.getInstance().displayImage(MediaHelper.getAlbumArtUri(item.getAlbumId()).toString(), holder.thumbnail, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // With no art, the generic song icon replaces the thumbnail.
                holder.songIcon.setVisibility(View.VISIBLE);
                holder.thumbnail.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.songIcon.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        final View moreAction = holder.moreButton;
        moreAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreListener != null)
                    moreListener.onMoreClick(holder.getAdapterPosition());
            }
        });

        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onSelected(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Update the state of the current playing music
     * @param item The AudioFile
     * @param position The current position
     */
    private void updatePlayingState(final SongHolder holder, AudioFile item, int position) {
        // The comparison reads the static PlaybackState, so that state must be updated before rows
        // are rebound.
        if (item.getId() == PlaybackState.playingSongId) {
            playingId = item.getId();

            // The bar is visible even while paused; only its animation follows the pause state.
            holder.waveBar.setPlaying(!PlaybackState.isPaused);
            holder.waveBar.setVisibility(View.VISIBLE);
        } else {
            // Both the animation and the visibility are reset, because the holder may be reused
            // from the playing row.
            holder.waveBar.setPlaying(false);
            holder.waveBar.setVisibility(View.GONE);
        }
    }

    public void setMoreListener(MoreClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongHolder) holder, position);
    }

    /**
     * The old playing row is found by scanning for the first song whose id equals playingId; that
     * row and the given position are then refreshed. For example, if the song at row 3 was playing
     * and the song at row 8 starts, calling this with 8 rebinds row 3, whose wave bar is now
     * hidden, and row 8, which shows the bar and sets playingId. The rebinds run on the next
     * layout, so playingId changes only then. If no song has the id playingId, only the given
     * position is refreshed.
     */
    public void notifyPlayingChanged(int position) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == playingId) {
                notifyItemChanged(i);
                break;
            }
        }

        // This is called even when the loop found the same position.
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**********************
     * View Holder
     **********************/
    class SongHolder extends RecyclerView.ViewHolder {
        View item;
        View moreButton;
        View songIcon;
        TextView title;
        TextView artist;
        WaveBar waveBar;
        ImageView thumbnail;
        View background;


        public SongHolder(View item) {
            super(item);

            // Row taps go to the item_song child; the more button is a separate target.
            this.item = item.findViewById(R.id.item_song);
            moreButton = item.findViewById(R.id.more_action);
            title = (TextView) item.findViewById(R.id.song_title);
            artist = (TextView) item.findViewById(R.id.song_artist);
            // The WaveBar comes from the view with id ic_selected.
            waveBar = (WaveBar) item.findViewById(R.id.ic_selected);
            thumbnail = (ImageView) item.findViewById(R.id.song_thumbnail);
            background = item.findViewById(R.id.song_background);
            // The iv_song icon is shown only when the album art fails to load.
            songIcon = item.findViewById(R.id.iv_song);

        }
    }

    /**
     * This receives the adapter position of the row whose more button was tapped, read at tap
     * time.
     */
    public interface MoreClickListener {
        void onMoreClick(int position);
    }
}
