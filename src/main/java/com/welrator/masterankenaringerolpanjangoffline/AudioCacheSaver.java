/*
 * An IntentService that writes a registered cache back to its private file, one request at a time,
 * and answers by local broadcast carrying all the request's extras; its notification also serves
 * AudioCacheUpdater.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file and answers SAVED, or ERROR when no
 * cache is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each start goes
     * foreground with this, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, so the service
        // goes foreground in time even while earlier requests still wait.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
        // Only a cache registered under this filename is saved; with none registered the file is
        // left as it is.
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String answer = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                answer = "SAVED";
            } catch (IOException | JSONException e) {
                // A failed write is only printed; the caller learns of it from the ERROR
                // broadcast.
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.example.masterankenaringerolpanjangoffline.AudioCacheSaver.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
