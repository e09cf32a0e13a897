/*
 * An immutable record of one track; path is the key of Playlist.durations and the file whose tags
 * the player reads.
 */
package com.welrator.masterankenaringerolpanjangoffline;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
