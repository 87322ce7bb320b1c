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
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.model.AudioFile;
import com.galrivo.musicplayer.util.MediaHelper;
import com.galrivo.musicplayer.util.PlaceholderFactory;

import java.util.List;

/**
 * Shows AudioFile songs as horizontal cards with title, artist and album art. Each bind first
 * gives the background a placeholder keyed by the song name, then loads the album art through the
 * shared ImageLoader. On success the thumbnail is shown; on failure it is hidden and the
 * placeholder remains. A tap on a card reports the current adapter position to the
 * SelectionListener.
 */
public class HorizontalSongAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<AudioFile> songs;
    private PlaceholderFactory placeholder;

    private SelectionListener listener;

    public HorizontalSongAdapter(Context context, List<AudioFile> songs, SelectionListener listener) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;

        // Placeholders are created at the R.dimen.normal size.
        placeholder = new PlaceholderFactory(context, (int) context.getResources().getDimension(R.dimen.normal));
    }

    /**********************
     * ViewHolder Setup
     **********************/
    public HorizontalSongHolder createSongHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_horizontal, parent, false);
        return new HorizontalSongHolder(item);
    }

    public void bindSong(final HorizontalSongHolder holder, final int position) {
        AudioFile item = songs.get(position);

        holder.title.setText(item.getName());
        holder.artist.setText(item.getArtist());

        // The position comes from getAdapterPosition at tap time, so it is correct after list
        // changes; a null listener means taps are ignored.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onSelected(holder.getAdapterPosition());
            }
        });

        // The placeholder is set before the asynchronous load, so the card has a background while
        // loading and after a failed load.
        holder.background.setBackground(placeholder.getPlaceholder(item.getName()));
        // The art URI comes from the song's album id, so songs on the same album share one image.
        // Visibility is reset in both callbacks, so a recycled holder does not keep the previous
        // song's thumbnail state.
        ImageLoader.getInstance().displayImage(MediaHelper.getAlbumArtUri(item.getAlbumId()).toString(), holder.thumbnail, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageBitmap(loadedImage);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.thumbnail.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because only HorizontalSongHolder instances are created.
        bindSong((HorizontalSongHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**********************
     * View Holder
     **********************/
    class HorizontalSongHolder extends RecyclerView.ViewHolder {
        View item;
        TextView title;
        TextView artist;
        ImageView thumbnail;
        View background;

        public HorizontalSongHolder(View item) {
            super(item);

            // The click listener is attached to the item_song child, not to the root.
            this.item = item.findViewById(R.id.item_song);
            title = (TextView) item.findViewById(R.id.song_title);
            artist = (TextView) item.findViewById(R.id.song_artist);
            thumbnail = (ImageView) item.findViewById(R.id.song_thumbnail);
            background = item.findViewById(R.id.song_background);
        }
    }
}
