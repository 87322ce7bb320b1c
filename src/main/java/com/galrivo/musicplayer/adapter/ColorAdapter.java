/*
 * Shows the colours from the listColors integer-array resource as tinted swatches. The size of
 * each cell is computed from the screen width on every bind. A tap reports the index into that
 * array, so the listener can reload the same resource and read colors[position] to get the chosen
 * colour.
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

import com.zigmabu.mp3musical.R;
import com.galrivo.musicplayer.listener.SelectionListener;

public class ColorAdapter extends RecyclerView.Adapter {

    private SelectionListener listener;
    private Context context;
    private int[] colors;

    public ColorAdapter(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
        // The array is read once, so the item count stays fixed for the life of the adapter.
        colors = context.getResources().getIntArray(R.array.listColors);
    }

    /**********************
     * ViewHolder Setup
     **********************/
    public ColorHolder createColorHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);
        return new ColorHolder(item);
    }

    public void bindColor(final ColorHolder holder, final int position) {
        int color = colors[position];

        // The context is cast to Activity, so this adapter must be built with an Activity; any
        // other Context throws ClassCastException on the first bind.
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);
        // For example, on a screen 1080 px wide the swatch is 216 px square and the cell is 270 px
        // square, which leaves a margin around the swatch.
        int swatchSize = size.x / 5;
        holder.swatch.getLayoutParams().width = swatchSize;
        holder.swatch.getLayoutParams().height = swatchSize;

        holder.item.getLayoutParams().width = size.x / 4;
        holder.item.getLayoutParams().height = size.x / 4;

        // The colour is applied as a colour filter that tints the swatch image.
        holder.swatch.setColorFilter(color);

        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets the array index; there is no null-safe fallback beyond
                // skipping the call.
                if (listener != null)
                    listener.onSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createColorHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColor((ColorHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The item count is the resource array's length, so an empty array gives an empty grid.
        return colors.length;
    }

    public class ColorHolder extends RecyclerView.ViewHolder {
        ImageView swatch;
        View item;
        public ColorHolder(View item) {
            super(item);
            this.swatch = (ImageView) item.findViewById(R.id.view_color);
            this.item = item.findViewById(R.id.item_color);
        }
    }
}
