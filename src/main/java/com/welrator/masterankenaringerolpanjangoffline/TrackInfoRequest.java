/*
 * Turns one path into exactly one listener call: cheap checks on the path string and the file come
 * first, then the tags are extracted synchronously, and run's return value mirrors whether that
 * call was onTrackInfo.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a local track's file with MediaMetadataRetriever, on the calling thread, and
 * tells the listener: onTrackInfo, or onError with NO_SUCH_FILE, NOT_A_LOCAL_FILE or UNREADABLE.
 */
final class TrackInfoRequest {
    /**
     * Codes handed to Listener.onError; all are negative and distinct, so a caller can tell the
     * three failures apart.
     */
    static final int NO_SUCH_FILE = -1;
    static final int NOT_A_LOCAL_FILE = -2;
    static final int UNREADABLE = -3;

    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String message, int code);
    }

    private final String path;
    private final Listener listener;

    TrackInfoRequest(String path, Listener listener) {
        this.path = path;
        this.listener = listener;
    }

    /**
     * @return true when the listener was given the track's info
     */
    boolean run() {
        if (path == null || path.contains("://")) {
            listener.onError("Not a local file: " + path, NOT_A_LOCAL_FILE);
            return false;
        }
        // isFile is false for a directory as well as for a missing path, so both report
        // NO_SUCH_FILE.
        if (!new File(path).isFile()) {
            listener.onError("No such file: " + path, NO_SUCH_FILE);
            return false;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final TrackInfo trackInfo;
        try {
            // Failures while opening or reading surface as RuntimeException and become UNREADABLE;
            // String.valueOf turns an absent message into the text "null".
            retriever.setDataSource(path);
            trackInfo = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            listener.onError(String.valueOf(e.getMessage()), UNREADABLE);
            return false;
        } finally {
            // Release runs on the failure path and the success path, and always before the
            // listener hears of success.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Called outside the try, so an exception thrown by onTrackInfo is not caught and reported
        // as UNREADABLE.
        listener.onTrackInfo(trackInfo);
        return true;
    }

    /**
     * Maps an absent tag to an empty string, so a TrackInfo built here never holds a null field.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
