/*
 * Shared base of the Album, Artist, Genre and AudioFile models: a numeric id, a display name that
 * can be changed later through setName, and the time the item was added.
 */
package com.galrivo.musicplayer.model;

public class LibraryItem {
    private long id;
    private String name;
    private long dateAdded;

    public LibraryItem(long id, String name, long dateAdded) {
        this.id = id;
        this.name = name;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public long getDateAdded() {
        return dateAdded;
    }
}
