/*
 * Plain holder of three tag strings, set once by the constructor and read directly through
 * package-visible final fields.
 */
package com.welrator.masterankenaringerolpanjangoffline;

/**
 * The tags of a track that its info dialog shows.
 */
class TrackDetails {
    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
