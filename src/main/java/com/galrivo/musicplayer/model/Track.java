/*
 * Mutable bean describing a track by id, title, artist, album name and track number, each read and
 * written through plain accessors. It has no constructor arguments, so every field keeps its
 * default (null or zero) until it is set.
 */
package com.galrivo.musicplayer.model;

public class Track {
    private long id;
    private String title;
    private String artist;
    private int trackNumber;
    private String album;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
