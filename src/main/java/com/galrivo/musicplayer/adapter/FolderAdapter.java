package com.galrivo.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.listener.SelectionListener;
import com.galrivo.musicplayer.model.Track;

import java.util.List;

/**
 * Shows folder rows built from Track objects: the title field holds the folder name, and the
 * detail line joins the track number, the num_of_songs text and the album field. Taps report the
 * current adapter position to the SelectionListener.
 */
public class FolderAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Track> folders;
    private SelectionListener listener;

    public FolderAdapter(Context context, List<Track> folders, SelectionListener listener) {
        this.context = context;
        this.folders = folders;
        this.listener = listener;
    }

    /**********************
     * ViewHolder Setup
     **********************/
    public FolderHolder createFolderHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new FolderHolder(item);
    }

    public void bindFolder(final FolderHolder holder, final int position) {
        Track folder = folders.get(position);
        holder.name.setText(folder.getTitle());
        // For example, a track number of 12 gives "12 " followed by the num_of_songs string, a
        // space, and the album value; a null album would print as "null".
        holder.detail.setText(folder.getTrackNumber() + " " + context.getString(R.string.num_of_songs)+ " " +folder.getAlbum());

        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time; nothing happens when the listener is null.
                if (listener != null)
                    listener.onSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because only FolderHolder instances are created.
        bindFolder((FolderHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public class FolderHolder extends RecyclerView.ViewHolder {
        View item;
        TextView name;
        TextView detail;

        public FolderHolder(View item) {
            super(item);

            // The click listener goes on the item_folder child view.
            this.item = item.findViewById(R.id.item_folder);
            name = (TextView) item.findViewById(R.id.folder_name);
            detail = (TextView) item.findViewById(R.id.folder_detail);
        }
    }
}
