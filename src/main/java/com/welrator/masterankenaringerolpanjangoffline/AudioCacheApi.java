/*
 * Each request names an audio by its uri string: download and startDownload answer with a boolean,
 * startDownload also takes overwrite and auto-play flags with a PendingIntent for auto-play, and
 * cancelDownload takes just the uri.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi {
    boolean download(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String uri);
}
