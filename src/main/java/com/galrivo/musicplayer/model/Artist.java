/*
 * Library entry for an artist, adding an album count to the shared id, name and date.
 */
package com.galrivo.musicplayer.model;

public class Artist extends LibraryItem {

    private int albumCount;

    public Artist(long id, String name, int albumCount, long dateAdded) {
        super(id, name, dateAdded);
        this.albumCount = albumCount;
    }

    public int getAlbumCount() {
        return albumCount;
    }

}
