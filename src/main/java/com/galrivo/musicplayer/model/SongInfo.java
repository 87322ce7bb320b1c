/*
 * Plain holder of public fields: JSON text, title, package name, icon URL and priority.
 */
package com.galrivo.musicplayer.model;

public class SongInfo {
    public String json;
    public String title;
    public String packageName;
    public String iconUrl;
    public int priority;
}
