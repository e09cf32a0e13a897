/*
 * An IntentService that loads one saved audio cache per request on its worker thread, so callers
 * learn from the broadcast action alone whether the cache is now registered.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND or ERROR, each with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
        String answer = "LOADED";
        try {
            // registerCache runs only after the whole file has been read and parsed, so a failure
            // never registers a partial cache; an unknown state name throws
            // IllegalArgumentException, which ends in ERROR.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            answer = "ERROR";
        }
        final Intent broadcast = new Intent("com.example.masterankenaringerolpanjangoffline.AudioCacheLoader.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
