package com.galrivo.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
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
 * Shows Genre objects as horizontal playlist cards. The title is rendered from HTML: the name in
 * bold plus the song count. Each card's background is a placeholder drawable from
 * PlaceholderFactory, keyed by the playlist name. There are two tap targets: the card background
 * reports to the SelectionListener, and the more button reports to a MoreClickListener supplied
 * later through setMoreListener. Both report the holder's current adapter position.
 */
public class HorizontalPlaylistAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Genre> playlists;
    private PlaceholderFactory placeholder;

    /**
     * This stays null until setMoreListener is called; taps on the more button are ignored until
     * then.
     */
    private SongAdapter.MoreClickListener moreListener;
    private SelectionListener listener;

    public HorizontalPlaylistAdapter(Context context, List<Genre> playlists, SelectionListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.listener = listener;

        // Placeholders are created at the R.dimen.normal size.
        placeholder = new PlaceholderFactory(context, (int) context.getResources().getDimension(R.dimen.normal));
    }

    /**********************
     * ViewHolder Setup
     **********************/
    public HorizontalPlaylistHolder createPlaylistHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlists_horizontal, parent, false);
        return new HorizontalPlaylistHolder(item);
    }

    public void bindPlaylist(final HorizontalPlaylistHolder holder, final int position) {
        Genre playlist = playlists.get(position);

        String name = playlist.getName();
        // TextUtils.isEmpty is true for null as well as for an empty string, so both show as
        // "Unknown".
        if (TextUtils.isEmpty(name))
            name = "Unknown";

        // For example, the name Rock with 5 tracks gives a bold "Rock" followed by " - 5 " and the
        // num_of_songs text.
        holder.title.setText(Html.fromHtml("<b>" + name + "</b> - " + playlist.getTrackCount() + " " + context.getString(R.string.num_of_songs)));
        // The placeholder is keyed by the raw getName() value, not by the "Unknown" substitute
        // used in the title.
        holder.background.setBackground(placeholder.getPlaceholder(playlist.getName()));

        // Selection listens on the background view, not on the item field.
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onSelected(holder.getAdapterPosition());
            }
        });

        final View moreAction = holder.moreButton;
        moreAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read when the tap happens, so a listener set after binding
                // still receives taps.
                if (moreListener != null)
                    moreListener.onMoreClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaylist((HorizontalPlaylistHolder) holder, position);
    }

    /**
     * This can be called at any time; rows already bound pick up the new listener on their next
     * tap.
     */
    public void setMoreListener(SongAdapter.MoreClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**********************
     * View Holder
     **********************/
    class HorizontalPlaylistHolder extends RecyclerView.ViewHolder {
        View item;
        TextView title;
        View background;
        View moreButton;

        public HorizontalPlaylistHolder(View item) {
            super(item);

            // Only background and moreButton get listeners in bindPlaylist.
            this.item = item.findViewById(R.id.item_playlist);
            title = (TextView) item.findViewById(R.id.playlist_title);
            background = item.findViewById(R.id.playlist_background);
            moreButton = item.findViewById(R.id.more_action);
        }
    }
}
