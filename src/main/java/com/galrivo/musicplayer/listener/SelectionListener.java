/*
 * Callback that receives the position of a chosen item.
 */
package com.galrivo.musicplayer.listener;

public interface SelectionListener {
    void onSelected(int position);
}
