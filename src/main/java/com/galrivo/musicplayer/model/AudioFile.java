/*
 * A song in the library: on top of the shared id, name and date added, it carries album and artist
 * names and ids, a file path and a mutable selected flag. Ordering depends on two static fields
 * shared by every instance, so callers set sortField and sortDirection before sorting, and
 * compareTo then delegates to compareByField.
 */
package com.galrivo.musicplayer.model;

import android.support.annotation.NonNull;

public class AudioFile extends LibraryItem implements Comparable {

    /**
     * 0 sorts by name ignoring case, 1 by date added; any other value makes every pair compare
     * equal.
     */
    public static int sortField = 0;
    /**
     * 0 is ascending; any other value reverses the order.
     */
    public static int sortDirection = 0;

    private String album;
    private String artist;
    private long albumId;
    private long artistId;
    private String filePath;
    public boolean selected = false;

    @Override
    public int compareTo(@NonNull Object o) {
        // Passing anything but an AudioFile throws ClassCastException.
        return compareByField((AudioFile) o);
    }

    public AudioFile(long id, String name, String album, String artist, String filePath, long albumId, long artistId, long dateAdded) {
        super(id, name, dateAdded);
        this.artist = artist;
        this.filePath = filePath;
        this.albumId = albumId;
        this.album = album;
        this.artistId = artistId;
    }

    public String getTitle() {
        return getName();
    }

    public String getArtist() {
        return artist;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int compareByField(@NonNull AudioFile other) {
        int result = 0;
        switch (sortField) {
            case 0: {
                // Both names are lowercased first, so "beta" sorts after "Alpha" in ascending
                // order, and swapping the operands gives descending order.
                result = sortDirection == 0 ? getName().toLowerCase().compareTo(other.getName().toLowerCase()) : other.getName().toLowerCase().compareTo(getName().toLowerCase());
                break;
            }
            case 1: {
                if (sortDirection == 0) {
                    result = Long.compare(getDateAdded(), other.getDateAdded());
                } else {
                    result = Long.compare(other.getDateAdded(), getDateAdded());
                }
                break;
            }
        }

        return result;
    }

    public String getAlbum() {
        return album;
    }

    public long getArtistId() {
        return artistId;
    }
}
