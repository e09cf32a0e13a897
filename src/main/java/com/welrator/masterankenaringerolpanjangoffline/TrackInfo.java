/*
 * Final subtype that adds no state or behaviour, so it can be passed anywhere a TrackDetails is
 * expected.
 */
package com.welrator.masterankenaringerolpanjangoffline;

/**
 * What a TrackInfoRequest read from a track's file.
 */
final class TrackInfo extends TrackDetails {
    TrackInfo(String artist, String album, String genre) {
        super(artist, album, genre);
    }
}
