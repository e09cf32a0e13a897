/*
 * Holds the newest playlist in a volatile static field, so a write from any thread is seen by the
 * next read; loading and expanding both just replace it.
 */
package com.welrator.masterankenaringerolpanjangoffline;

/**
 * The player's side of the playlist managers: it keeps the playlist that was last loaded or
 * expanded.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
