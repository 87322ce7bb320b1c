package com.galrivo.musicplayer.model;

import android.support.annotation.NonNull;

public class AudioFile extends LibraryItem implements Comparable {

    public static int sortField = 0;
    public static int sortDirection = 0;

    private String filePath;
    private String artist;
    private long duration;
    private long fileSize;
    private String album;
    public boolean selected = false;

    @Override
    public int compareTo(@NonNull Object o) {
        return compareByField((AudioFile) o);
    }

    public AudioFile(long id, String name, String filePath, String artist, String album, long duration, long fileSize, long dateAdded) {
        super(id, name, dateAdded);
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public String getTitle() {
        return getName();
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getDuration() {
        return duration;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int compareByField(@NonNull AudioFile other) {
        int result = 0;
        switch (sortField) {
            case 0: {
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

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }
}
