/*
 * An IntentService that marks one uri downloaded in a cache file, working on the registered cache
 * when there is one so that it and the file agree, else on a cache read from the file or a new
 * empty one.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered cache if there is one), saves that file, and answers SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any broadcast.
        if (!"com.example.masterankenaringerolpanjangoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.KEY");
        String answer = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A cache made here is not registered and lives only for this write; a new empty
                // one stands in when no file exists yet.
                cache = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // setPath creates the entry for a new uri; state and progress are untouched, so a new
            // entry keeps READY and 0.
            cache.setPath(key, intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.write(this, filename);
            answer = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent("com.example.masterankenaringerolpanjangoffline.AudioCacheUpdater.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
