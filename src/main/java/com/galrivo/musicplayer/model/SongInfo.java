package com.galrivo.musicplayer.model;

public class SongInfo {
    public String path;
    public String title;
    public String artist;
    public String album;
    public int duration;
}
