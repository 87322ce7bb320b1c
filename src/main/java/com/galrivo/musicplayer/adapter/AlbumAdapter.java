/*
 * Shows a list of Album objects as RecyclerView rows. Each row shows the name, the artist and the
 * track count, and its album art is loaded asynchronously through the shared ImageLoader.
 * onCreateViewHolder and onBindViewHolder only hand off to createAlbumHolder and bindAlbum. A tap
 * on a row is reported to the SelectionListener as the holder's current adapter position. The list
 * is kept by reference, so when a caller changes it, it must call the adapter's notify methods.
 */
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
import com.galrivo.musicplayer.model.Album;
import com.galrivo.musicplayer.util.MediaHelper;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Album> albums;

    /**
     * This may be null; taps are then ignored.
     */
    private SelectionListener listener;

    public AlbumAdapter(Context context, List<Album> albums, SelectionListener listener) {
        this.context = context;
        this.albums = albums;
        this.listener = listener;
    }

    /**********************
     * ViewHolder Setup
     **********************/
    public AlbumHolder createAlbumHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving attachment to RecyclerView.
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_vertical, parent, false);
        return new AlbumHolder(item);
    }

    public void bindAlbum(final AlbumHolder holder, final int position) {
        final Album album = albums.get(position);

        holder.title.setText(album.getName());
        holder.artist.setText(album.getArtist());
        // The num_of_tracks string resource is formatted with the album's track count as its
        // argument.
        holder.trackCount.setText(context.getString(R.string.num_of_tracks, album.getTrackCount()));

        // The art URI is derived from the album id. Because holders are recycled, every bind
        // resets thumbnail visibility through these callbacks: shown with the new bitmap on
        // success, and GONE on failure so the previous album's art does not linger.
        ImageLoader.getInstance().displayImage(MediaHelper.getAlbumArtUri(album.getId()).toString(), holder.thumbnail, new SimpleImageLoadingListener() {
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

        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not taken from the captured bind position,
                // so it stays correct after items move; it can be RecyclerView.NO_POSITION while a
                // row is being removed.
                if (listener != null)
                    listener.onSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AlbumHolder instances.
        bindAlbum((AlbumHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**********************
     * View Holder
     **********************/
    class AlbumHolder extends RecyclerView.ViewHolder {
        View item;
        TextView title;
        TextView artist;
        TextView trackCount;
        ImageView thumbnail;
        View background;

        public AlbumHolder(View item) {
            super(item);

            // The click target is the child with id item_album, not the root view passed in.
            this.item = item.findViewById(R.id.item_album);
            title = (TextView) item.findViewById(R.id.album_title);
            artist = (TextView) item.findViewById(R.id.album_artist);
            trackCount = (TextView) item.findViewById(R.id.num_of_track);
            thumbnail = (ImageView) item.findViewById(R.id.album_thumbnail);
            background = item.findViewById(R.id.album_background);
        }
    }

}
