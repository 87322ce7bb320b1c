package com.galrivo.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.model.Genre;
import com.galrivo.musicplayer.util.PlaceholderFactory;

import java.util.List;

/**
 * Lists Genre objects as playlists in one of two layouts, chosen once at construction: full rows
 * with the name and a song count, or rows with the title only. The layout is picked from the
 * viewType field, not from the viewType argument of onCreateViewHolder. getItemViewType is not
 * overridden, so RecyclerView always passes 0. onBindViewHolder then branches on the holder's
 * class. Taps in either layout report the current adapter position to the SelectionListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_PLAYLIST = 1;
    /**
     * Any value other than VIEW_TYPE_PLAYLIST, including 0, gives the title-only layout.
     */
    public static final int VIEW_TYPE_TITLE_ONLY = 2;

    private Context context;
    private List<Genre> playlists;
    /**
     * This field shadows the onCreateViewHolder parameter of the same name; the this. prefix there
     * selects the field.
     */
    private int viewType;
    private PlaceholderFactory placeholder;

    private SelectionListener listener;

    public PlaylistAdapter(Context context, List<Genre> playlists, int viewType, SelectionListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.viewType = viewType;
        this.listener = listener;

        // Placeholders are created at the R.dimen.xx_small size.
        placeholder = new PlaceholderFactory(context, (int) context.getResources().getDimension(R.dimen.xx_small));
    }

    /**********************
     * ViewHolder Setup
     **********************/
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Every holder in one adapter gets the same layout, because the field never changes.
        if (this.viewType == VIEW_TYPE_PLAYLIST) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
            holder = new PlaylistHolder(item);
        } else {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_only_title, parent, false);
            holder = new TitleHolder(item);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The playlist is fetched before the branch, so both layouts read from the same list
        // entry.
        final Genre playlist = playlists.get(position);

        if (holder instanceof PlaylistHolder) {
            PlaylistHolder playlistHolder = (PlaylistHolder) holder;

            playlistHolder.title.setText(playlist.getName());
            // For example, 7 tracks gives "7 " followed by the num_of_songs text.
            playlistHolder.songCount.setText(playlist.getTrackCount() + " " + context.getString(R.string.num_of_songs));

            playlistHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at tap time, so the position stays valid after
                    // items move.
                    if (listener != null)
                        listener.onSelected(holder.getAdapterPosition());
                }
            });

        } else if (holder instanceof TitleHolder) {
            // The title-only row shows just the name and has no count.
            TitleHolder titleHolder = (TitleHolder) holder;

            titleHolder.title.setText(playlist.getName());

            titleHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onSelected(holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * The background view is looked up but never set in onBindViewHolder.
     */
    private class PlaylistHolder extends RecyclerView.ViewHolder {
        View item;
        TextView title;
        TextView songCount;
        View background;

        public PlaylistHolder(View item) {
            super(item);

            this.item = item.findViewById(R.id.item_playlist);
            title = (TextView) item.findViewById(R.id.playlist_title);
            songCount = (TextView) item.findViewById(R.id.num_of_song);
            background = item.findViewById(R.id.playlist_background);
        }
    }

    /**
     * Both layouts must use the ids item_playlist and playlist_title, because both holders look up
     * the same ids.
     */
    private class TitleHolder extends RecyclerView.ViewHolder {
        View item;
        TextView title;

        public TitleHolder(View item) {
            super(item);

            this.item = item.findViewById(R.id.item_playlist);
            this.title = (TextView) item.findViewById(R.id.playlist_title);
        }
    }
}
