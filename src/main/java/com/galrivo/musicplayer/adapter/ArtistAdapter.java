/*
 * Shows a list of Artist objects as RecyclerView rows with the artist name and a count line.
 * Creation and binding are handed to createArtistHolder and bindArtist. A tap reports the holder's
 * current adapter position to the SelectionListener, if one was given.
 */
package com.galrivo.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.model.Artist;
import com.galrivo.musicplayer.util.PlaceholderFactory;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Artist> artists;
    private PlaceholderFactory placeholder;

    private SelectionListener listener;

    public ArtistAdapter(Context context, List<Artist> artists, SelectionListener listener) {
        this.context = context;
        this.artists = artists;
        this.listener = listener;

        placeholder = new PlaceholderFactory(context, (int) context.getResources().getDimension(R.dimen.xx_small));
    }

    /**********************
     * ViewHolder Setup
     **********************/
    public ArtistHolder createArtistHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist_vertical, parent, false);
        return new ArtistHolder(item);
    }

    public void bindArtist(final ArtistHolder holder, final int position) {
        final Artist artist = artists.get(position);

        holder.title.setText(artist.getName());
        // The count shown is the artist's album count, formatted through the num_of_tracks string
        // resource.
        holder.trackCount.setText(context.getString(R.string.num_of_tracks, artist.getAlbumCount()));

        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener the tap does nothing; getAdapterPosition is read at tap
                // time so the position reflects later inserts or moves.
                if (listener != null)
                    listener.onSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArtistHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ArtistHolder instances.
        bindArtist((ArtistHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    /**********************
     * View Holder
     **********************/
    class ArtistHolder extends RecyclerView.ViewHolder {
        View item;
        TextView title;
        TextView trackCount;
        View background;

        ArtistHolder(View item) {
            super(item);

            // Clicks are attached to the item_artist child, not to the inflated root.
            this.item = item.findViewById(R.id.item_artist);
            title = (TextView) item.findViewById(R.id.artist_title);
            trackCount = (TextView) item.findViewById(R.id.num_of_track);
            background = item.findViewById(R.id.artist_background);
        }
    }
}
