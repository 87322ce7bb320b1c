/*
 * Library entry for an album, adding an artist name, track count and cover-art path to the shared
 * id, name and date added. The constructor takes artPath before trackCount.
 */
package com.galrivo.musicplayer.model;

public class Album extends LibraryItem {

    private String artist;
    private int trackCount;
    private String artPath;

    public Album(long id, String name, String artist, String artPath, int trackCount, long dateAdded) {
        super(id, name, dateAdded);
        this.artist = artist;
        this.artPath = artPath;
        this.trackCount = trackCount;
    }

    public String getArtist() {
        return artist;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public String getArtPath() {
        return artPath;
    }
}
