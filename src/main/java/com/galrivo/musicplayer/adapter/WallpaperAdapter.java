/*
 * Shows wallpaper drawable resource ids in a grid, loading each through Glide into a cell sized
 * from the screen width, and reports a tapped item's position to a SelectionListener.
 */
package com.galrivo.musicplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.listener.SelectionListener;

import java.util.List;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {
    /**
     * Drawable resource ids, passed to Glide as the image source.
     */
    private List<Integer> items;
    /**
     * Must be an Activity, since onBindViewHolder casts it to read the display size.
     */
    private Context context;
    private SelectionListener listener;

    public WallpaperAdapter(Context context, List<Integer> items, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper, parent, false);
        return new WallpaperViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final WallpaperViewHolder holder, int position) {
        Point outSize = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(outSize);

        // two items per row, each with a 2:3 aspect ratio
        int width = (outSize.x)/2;

        // Example: a screen 1080 pixels wide gives cells 540 wide and 810 high (540 × 1.5).
        holder.image.getLayoutParams().width = width;
        holder.image.getLayoutParams().height = (int) (width * 1.5);

        Glide.with(context).load(items.get(position)).centerCrop().into(holder.image);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at click time, so the reported index reflects later
                // inserts or removals rather than the position at bind time.
                if (listener != null) listener.onSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class WallpaperViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        View itemLayout;

        public WallpaperViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_wallpaper);
            itemLayout = itemView.findViewById(R.id.item_wallpaper);
        }
    }
}
