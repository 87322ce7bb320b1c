/*
 * Library entry for a genre, adding a track count to the shared id, name and date.
 */
package com.galrivo.musicplayer.model;

public class Genre extends LibraryItem {
    private int trackCount;

    public Genre(long id, String name, int trackCount, long dateAdded) {
        super(id, name, dateAdded);
        this.trackCount = trackCount;
    }

    public int getTrackCount() {
        return trackCount;
    }
}
