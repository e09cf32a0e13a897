/*
 * Runs an Android service that holds the item map for one named audio cache file at a time and
 * coordinates the helper services that download files and load, save or update cache files.
 * Requests arrive as onStartCommand actions or as direct calls from bound clients through
 * AudioCacheApi. Work is handed off by starting other services, and their results come back as
 * local broadcasts to four inner receivers registered in onCreate. Those receivers update item
 * state, the pending-URI set and the active-download count, then re-broadcast under the AudioCache
 * action names. A static registry of named maps is shared across instances, and a save runs only
 * when a status change is newer than the last confirmed save.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call download, startDownload and cancelDownload directly, while intent callers
 * reach the same startDownload path through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is held in cache, or empty until one is chosen. Downloader
     * replies are compared with it to decide whether they belong to the current map.
     */
    private String currentFile = "";
    /**
     * Static, so every instance shares one registry of named maps keyed by cache file name. It is
     * created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each receiver field is null until onCreate registers it and is set back to null in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file a save is running for, or empty. While it is set, a second save of the same
     * name is refused and saver replies for any other name are ignored.
     */
    private String savingFile;
    /**
     * Plays the same role as savingFile for loads: it blocks a repeat startLoader and filters
     * loader replies.
     */
    private String loadingFile;
    /**
     * File to load once the running save ends. Each saver reply starts its load and then clears
     * it.
     */
    private String queuedFile = "";
    /**
     * Starting capacity handed to every new AudioCacheMap created here.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Carries every broadcast this service sends or receives, so all of them stay inside the app
     * process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to the downloader and not yet finished. The set is created on the first add and
     * set back to null once emptied, so null means nothing is pending.
     */
    private Set<String> pendingUris;
    /**
     * Number of downloads that put the service in the foreground. Each end reply for a pending URI
     * takes one off, and at zero the notification is removed. The count is clamped at zero, so an
     * extra reply cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * Attached as the deleteListener of each map made current. It turns a file deletion result
     * into either a DELETED broadcast or an ERROR broadcast carrying the localized message.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String from, String to, boolean success
        ) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /**
     * Map of the current cache file. It starts as an unregistered placeholder, so calls made
     * before any file is chosen still have a map to act on.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    /**
     * Optional extra receiver of status changes. cacheStatusListener forwards to it after
     * broadcasting.
     */
    private StatusListener listener;
    
    /**
     * Time of the latest status change, load or merge. It is compared with lastSaveTime to find
     * unsaved changes.
     */
    private long lastRequestTime;
    /**
     * Time covered by the last confirmed save. It is only ever set from saveStartTime.
     */
    private long lastSaveTime;
    /**
     * When the running save started. SAVED moves lastSaveTime to it, so a change made while the
     * save runs stays unsaved.
     */
    private long saveStartTime;

    /**
     * Every map made current gets this as its statusListener. Any state change then stamps
     * lastRequestTime and goes out as a STATUS_CHANGE broadcast naming the state and the URI.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.State state) {
            // Stamping first marks the map dirty, so the next saveIfChanged picks the change up.
            lastRequestTime = System.currentTimeMillis();

            final Intent notifyStatus = new Intent();
            notifyStatus.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.STATUS_CHANGE");
            notifyStatus.addCategory("android.intent.category.DEFAULT");
            notifyStatus.putExtra("com.example.masterankenaringerolpanjangoffline.extra.STATUS", state.name());
            notifyStatus.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(notifyStatus);

            // The extra listener is called after the broadcast and only when one is set.
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Counts the download and puts the service in the foreground. Every call uses the same
     * notification id, so parallel downloads share one notification that is replaced rather than
     * stacked.
     */
    private void startDownloadNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under a cache file name, or removes the entry when the map is null. A null
     * or empty name does nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cache
    ) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        }
        if (AudioCacheService.cacheMaps == null) {
            return;
        }
        if (cache != null)
            AudioCacheService.cacheMaps.put(filename, cache);
        else
            AudioCacheService.cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename
    ) {
        return filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null
                ? AudioCacheService.cacheMaps.get(filename) : null;
    }

    /**
     * Records that a cache file is absent in the service's private preferences, under "notfound_"
     * plus the name. mergeCache reads the same key and skips that file. apply writes in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Returns at once for an empty name, a null map, or a file already being saved. The map is
     * registered first so it can be reached through the static getCache. savingFile and
     * saveStartTime are set before the start so that the SAVED reply can be matched and the start
     * time kept.
     */
    private void startSaver(String filename, AudioCacheMap cache
    ) {
        if (filename == null || filename.length() <= 0 || cache == null ||
                filename.equals(savingFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // ContextCompat starts the saver with startForegroundService on API 26 and later, and with
        // a plain start before that.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    private void switchToFile(String filename, boolean merge
    ) {
        // With nothing registered, the cache to merge, or else an empty placeholder, is made
        // current right away and a load is started. The LOADED reply later calls back here with
        // merge true, which folds the placeholder's entries into the loaded cache.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            if (!merge || cache == null)
                cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            // Even an unregistered placeholder gets the status listener, so changes made while the
            // load runs still mark the map dirty.
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // Both listeners are set again on a registered map, since it may have been created
            // without them.
            newCache.deleteListener = cacheListener;
            newCache.statusListener = cacheStatusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // currentFile changes in both branches, even while the load for a new file is still
        // running.
        currentFile = filename;
    }

    /**
     * Saves whichever map is current under the given name.
     */
    private void saveCache(final String fn) {
        startSaver(fn, cache);
    }

    /**
     * Starts a save of the current file only when a status change is newer than the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    // asks the updater to record a download that finished for another cache file
    private void startUpdater(String filename, String key, String path, Intent source) {
        // If any argument is missing there is nothing to record, so no updater starts.
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty()) {
            return;
        }
        final Intent intent = new Intent("com.example.masterankenaringerolpanjangoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // The downloader reply's extras are copied first, so any autoplay extras it carried go
        // along. The three explicit extras below are set afterwards and replace any extras with
        // the same names.
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.KEY", key);
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.PATH", path);
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Tells listeners that a requested URI is already on disk at the given path, instead of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI", uri);
        broadcast.putExtra("com.example.masterankenaringerolpanjangoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a save starts at 100, so saveStartTime is 100. A change at 150 sets lastRequestTime
     * to 150. SAVED then sets lastSaveTime to 100, and 150 > 100 keeps the map dirty.
     */
    private boolean hasUnsavedChanges() {
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Builds the download notification once and reuses it, so progress updates only change the
     * text and the bar. The channel id matches the channel onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URI that is already in it changes nothing.
     */
    private void addPendingUri(String uri) {
        if (pendingUris == null) {
            pendingUris = new android.support.v4.util.ArraySet<>();
        }
        pendingUris.add(uri);
    }

    /**
     * Refuses an empty name or a file whose load is already running. loadingFile is set before the
     * start so loader replies can be matched. A queued load of the same file is dropped because it
     * is now under way.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME", filename);
        loadingFile = filename;
        // Loads use a plain startService, while saves and updates use startForegroundService.
        startService(intent);
        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent.getAction();

        if (action.equals("com.example.masterankenaringerolpanjangoffline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.masterankenaringerolpanjangoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
            // A given name is kept; otherwise the current file is used. With neither, filename
            // stays null or empty and startSaver ignores it.
            if (filename != null && filename.length() != 0 || currentFile == null || currentFile.length() <= 0) {
                // do nothing
            } else {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
            // since the last confirmed save.
            boolean checkChanged = intent.getBooleanExtra("com.example.masterankenaringerolpanjangoffline.extra.ONLY_IF_CHANGED", false);
            if (checkChanged && !hasUnsavedChanges()) {
                // Nothing changed since last save, skip it.
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.example.masterankenaringerolpanjangoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
            // A missing name falls back to the current file. An empty result is ignored by
            // startLoader.
            if ((filename == null || filename.length() == 0) && currentFile != null
                    && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.example.masterankenaringerolpanjangoffline.AudioCache.action.SET_ITEM")) {
            // ignored
        } else if (action.equals("com.example.masterankenaringerolpanjangoffline.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto startDownload's parameters. The outcome arrives later
            // through FileDownloaderReceiver.
            final String uri = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.masterankenaringerolpanjangoffline.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.example.masterankenaringerolpanjangoffline.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.masterankenaringerolpanjangoffline.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.masterankenaringerolpanjangoffline.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns false when nothing is pending or the URI is null.
     */
    final boolean isPending(String uri) {
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    @Override
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or has been handed to the
     * downloader. Returns false for an empty URI, no map, or no network. The pending check comes
     * first, so a repeated request never starts a second download.
     */
    @Override
    public final boolean startDownload(
            final String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent
    ) {
        // already downloading?
        if (isPending(uri)) return true;

        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        // A downloaded flag is not enough on its own: the file must still exist, or it is fetched
        // again. Overwrite skips this check entirely.
        if (!overwrite && cache.isDownloaded(uri)) {
            final String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                cache.setState(uri, CacheItem.State.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        // QUEUED is set only after the network check, so a request refused for lack of network
        // leaves the item's state untouched.
        if (!NetworkUtil.isAvailable()) return false;
        cache.setState(uri, CacheItem.State.QUEUED);

        new File(cache.getDirectory()).mkdirs();

        // The path is created and stored before the intent is built, because TO_PATH is read back
        // from the map.
        String path = cache.createPath(uri);
        cache.setPath(uri, path);

        Intent service = new Intent(AudioCacheService.this, FileDownloader.class);
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI", uri);
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.TO_PATH", cache.getFilePath(uri));
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.ACCEPT_HEADER", "audio/*");
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.AUTOPLAY", autoPlay);
        // Tags the request with the current file. FileDownloaderReceiver compares the same extra
        // with currentFile to tell replies for this map from replies for another.
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null)
            service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.OVERWRITE", false);
        // don't download HTML error pages
        final ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        service.putStringArrayListExtra("com.example.masterankenaringerolpanjangoffline.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable);
        // Only a download handed to the downloader goes foreground: each one ends in a reply that
        // takes it off the count.
        startDownloadNotification(getNotificationBuilder()
                .setContentText("").build());
        // The foreground start comes before the downloader starts, so the count is already raised
        // when the first reply can arrive.
        startService(service);

        // The URI is marked pending after the downloader starts. From then on, isPending
        // short-circuits repeat requests until an end reply removes it.
        addPendingUri(uri);

        return true;
    }

    /**
     * Acts only on an item in QUEUED or DOWNLOADING; any other state returns without doing
     * anything. State and counters are not changed here but by the downloader's CANCELLED reply.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        CacheItem.State state = cache.getState(uri);

        if (state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING) {
            return;
        }

        Intent service = new Intent("com.example.masterankenaringerolpanjangoffline.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI", uri);
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.TIMESTAMP", System.currentTimeMillis());
        service.putExtra("com.example.masterankenaringerolpanjangoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(service);
    }

    /**
     * Returns true once the item passes the checks, and the outcome of the deletion arrives later
     * as a DELETED or ERROR broadcast. Returns false with no map, an empty URI, no network, or an
     * item not marked downloaded.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!NetworkUtil.isAvailable()) return false;

        if (!cache.isDownloaded(uri)) {
            return false;
        }

        // An empty path still returns true, with the item left as it is.
        final String path = cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The deletion runs as a background task. Its callback clears the downloaded flag
                // and sets READY only on success, so a failed delete leaves the item marked
                // downloaded.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteFinished(boolean success) {
                        if (success) {
                            cache.setDownloaded(uri, false);
                            cache.setState(uri, CacheItem.State.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else { // already deleted?
                // When the file is already gone, the flags are reset at once and no broadcast is
                // sent.
                cache.setDownloaded(uri, false);
                cache.setState(uri, CacheItem.State.READY);
            }
        }

        return true;
    }

    /**
     * Handles the downloader's replies. For every reply, queued is true when the reply names the
     * current cache file. A reply for another file is still handled when the current map holds its
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String file = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.AUDIO_CACHE_FILENAME");
            final boolean queued = file != null && file.equals(currentFile);

            if ("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI");
                // Ignored when the URI is empty or belongs to neither the current file nor the
                // current map. Adding a URI that is already pending changes nothing.
                if (uri == null || uri.length() <= 0
                        || !queued && !cache.contains(uri))
                    return;
                final String path = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.TO_PATH");
                cache.setState(uri, CacheItem.State.DOWNLOADING);
                addPendingUri(uri);
                broadcastDownloading(uri, path);
            }

            if ("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                // DOWNLOADED uses a looser URI check: a reply not tagged with the current file and
                // not in the map still reaches the updater below.
                final boolean added = queued || cache.contains(uri);
                if (added) {
                    final String path = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.TO_PATH");
                    cache.setDownloaded(uri, true);
                    cache.setState(uri, CacheItem.State.DOWNLOADED);

                    // Autoplay runs only when the reply asks for it and carries the intent. A
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.example.masterankenaringerolpanjangoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent
                                = intent.getParcelableExtra("com.example.masterankenaringerolpanjangoffline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // pending must be read before the URI is removed from the set; afterwards
                    // isPending would always return false here.
                    boolean pending = queued || isPending(uri);

                    // The set goes back to null once emptied, keeping null as the "nothing
                    // pending" state.
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    broadcastDownloaded(uri, path);

                    // Only pending downloads were counted when they started, so only they lower
                    // the count. When the last one ends, the map is saved if dirty and the
                    // foreground notification is removed.
                    if (pending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A reply tagged with another cache file is handed to the updater, which records
                // the download in that file. This happens whether or not the current map also
                // holds the URI.
                if (!queued) {
                    final String to = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.TO_PATH");
                    startUpdater(file, uri, to, intent);
                }
            }

            if ("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI");
                if (uri == null || uri.length() <= 0
                        || !queued && !cache.contains(uri))
                    return;
                // Missing byte counts default to 0.
                final long progressBytes
                        = intent.getLongExtra("com.example.masterankenaringerolpanjangoffline.extra.PROGRESS_BYTES", 0);
                final long totalBytes
                        = intent.getLongExtra("com.example.masterankenaringerolpanjangoffline.extra.TOTAL_BYTES", 0);
                String to = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.TO_PATH");
                if (to != null) {
                    // Keeps only the file name for the notification text. Example: "dir/track.mp3"
                    // is cut after the last '/', giving "track.mp3". A path with only backslashes
                    // is cut after the last backslash, and a path with neither separator is shown
                    // whole.
                    int separator = to.lastIndexOf('/');
                    if (separator < 0)
                        separator = to.lastIndexOf('\\');
                    if (separator >= 0) {
                        to = to.substring(separator + 1);
                    }
                }
                if (to == null)
                    to = "";
                Notification notification = getNotificationBuilder()
                        .setContentText(to)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the same notification id as startForeground, so the foreground notification
                // itself shows the progress.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI");
                if (uri == null || uri.length() <= 0
                        || !queued && !cache.contains(uri))
                    return;
                cache.setState(uri, CacheItem.State.CANCELLED);

                // The pending bookkeeping below matches DOWNLOADED, but the URI leaves the set
                // only when pending is true.
                boolean pending = queued || isPending(uri);

                if (pending) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI");
                if (uri == null || uri.length() <= 0
                        || !queued && !cache.contains(uri))
                    return;
                cache.setState(uri, CacheItem.State.ERROR);
                // A message from the downloader goes out in its own ERROR broadcast; without one,
                // the generic broadcastError is sent.
                final String msg = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.ERROR");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILE", msg);
                    localBroadcastManager.sendBroadcast(broadcast);
                } else
                    broadcastError();

                // As for the other end replies, the count drops only for a pending URI, and the
                // last one to end triggers the save and leaves the foreground.
                boolean pending = queued || isPending(uri);

                if (pending) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Each reply is ignored unless it names the file currently being
     * saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.masterankenaringerolpanjangoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                // Only a confirmed SAVED moves lastSaveTime, to the time the save started. After a
                // cancel or error the cache stays dirty and will be saved again.
                lastSaveTime = saveStartTime;
                // SAVED is reported only after lastSaveTime moves, so a listener reacting to it
                // already sees the map as clean, unless it changed during the save.
                broadcastSaved(filename);
                // Clearing savingFile lets a later save of the same file start.
                savingFile = "";
                // A load that waited for the save runs now. startLoader clears queuedFile when it
                // starts that load; the assignment below also clears it when the load is refused.
                if (queuedFile != null && queuedFile.length() > 0) {
                    startLoader(queuedFile);
                    queuedFile = "";
                }
            }

            if ("com.example.masterankenaringerolpanjangoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                // A cancelled save moves no timestamps, so the map stays dirty.
                broadcastCancelled(filename);
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    startLoader(queuedFile);
                    queuedFile = "";
                }
            }

            if ("com.example.masterankenaringerolpanjangoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                // Handled like a cancel, but reported as a generic error.
                broadcastError();
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    startLoader(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Handles the loader's replies. MERGE_AND_DELETE marks replies to mergeCache, which fold
     * another file's entries into the current map instead of switching files.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.masterankenaringerolpanjangoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                if (intent.getBooleanExtra("com.example.masterankenaringerolpanjangoffline.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    // A merge happens only for a file other than the current one that now has a
                    // registered map. In every other case no LOADED broadcast is sent.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap loadedCache = getCache(filename);
                        if (loadedCache != null) {
                            if (loadedCache != null) {
                                loadedCache.deleteListener = cacheListener;
                                loadedCache.statusListener = cacheStatusListener;
                                // The current map's entries are merged into the loaded map, which
                                // then becomes current and is registered under currentFile. The
                                // other file's entries now live under the current file's name.
                                if (loadedCache != cache && cache != null)
                                    loadedCache.merge(cache);
                                cache = loadedCache;
                                registerCache(currentFile, cache);
                            }
                            // The merged file is removed from disk and flagged as not found, so
                            // mergeCache will not try it again. It is also dropped from the
                            // registry. The deletion result is not checked.
                            File cacheFile = getFileStreamPath(filename);
                            String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean success) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // The merge changed the current map, so it is stamped dirty for the next
                        // save.
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFile)) {
                    // replace the dummy cache with the one we just loaded
                    switchToFile(filename, true);
                    if (filename.equals(queuedFile))
                        queuedFile = "";
                    // A finished load counts as a change, so the next saveIfChanged writes the map
                    // back.
                    lastRequestTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared only after switchToFile: while loadingFile still names this file,
                    // the startLoader inside switchToFile is refused, so the same load is not
                    // started again.
                    loadingFile = "";
                } else if (filename.equals(loadingFile)) {
                    // a load for another file has ended too
                    loadingFile = "";
                }
            }

            if ("com.example.masterankenaringerolpanjangoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
                // Only the running load is reported; a cancel for any other name is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.example.masterankenaringerolpanjangoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
                // For a merge request, a missing file is only remembered so that mergeCache skips
                // it later. No broadcast is sent.
                if (intent.getBooleanExtra("com.example.masterankenaringerolpanjangoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.example.masterankenaringerolpanjangoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME");
                // Errors from merge requests are dropped. An error for the running load is
                // broadcast and clears loadingFile.
                if (!intent.getBooleanExtra("com.example.masterankenaringerolpanjangoffline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles replies from the updater service, which startUpdater starts for downloads tagged
     * with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.masterankenaringerolpanjangoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;
                final String path = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.PATH");
                if (intent.getBooleanExtra("com.example.masterankenaringerolpanjangoffline.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent
                            = intent.getParcelableExtra("com.example.masterankenaringerolpanjangoffline.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }
                // When the URI was pending here, its end is counted the same way as a DOWNLOADED
                // reply. Either way, a DOWNLOADED broadcast goes out.
                if (isPending(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, path);
                }
            }

            // Cancel and error are handled alike: only a pending URI is cleared and counted off,
            // and nothing is broadcast.
            if ("com.example.masterankenaringerolpanjangoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.example.masterankenaringerolpanjangoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.masterankenaringerolpanjangoffline.extra.KEY");
                if (uri == null || uri.length() <= 0 || !isPending(uri))
                    return;
                if (pendingUris != null) {
                    pendingUris.remove(uri);
                    if (pendingUris.isEmpty()) {
                        pendingUris = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * The readers below use the current map and return an empty value when it is null, as it is
     * after onDestroy.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasEntry(String uri) {
        return cache != null && cache.contains(uri);
    }

    public final boolean isDownloaded(String uri) {
        return cache != null && cache.isDownloaded(uri);
    }

    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    public final String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }

    /**
     * The setters below do nothing when no map is current.
     */
    public final void setItemProgress(final String uri, final int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null)
            cache.setDownloaded(uri, flag);
    }

    public final void setItemState(final String uri, final CacheItem.State state) {
        if (cache != null)
            cache.setState(uri, state);
    }

    public final void setItemProgressState(
            final String uri, final int progress, final CacheItem.State state) {
        if (cache != null)
            cache.setProgressAndState(uri, progress, state);
    }

    /**
     * Each broadcast helper sends one local AudioCache broadcast in the DEFAULT category, carrying
     * the named extras.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra, for cases where no file or message is
     * known.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, it fills FILE with the item and ERROR_MESSAGE with the text.
     */
    final void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        final Intent notifyStatus = new Intent();
        notifyStatus.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.DOWNLOADED");
        notifyStatus.addCategory("android.intent.category.DEFAULT");
        notifyStatus.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI", uri);
        notifyStatus.putExtra("com.example.masterankenaringerolpanjangoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(notifyStatus);
    }

    void broadcastDownloading(String uri, String path) {
        final Intent notifyStatus = new Intent();
        notifyStatus.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.DOWNLOADING");
        notifyStatus.addCategory("android.intent.category.DEFAULT");
        notifyStatus.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI", uri);
        notifyStatus.putExtra("com.example.masterankenaringerolpanjangoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(notifyStatus);
    }

    final void broadcastDeleted(String uri, String path) {
        final Intent notifyStatus = new Intent();
        notifyStatus.setAction("com.example.masterankenaringerolpanjangoffline.AudioCache.broadcast.DELETED");
        notifyStatus.addCategory("android.intent.category.DEFAULT");
        notifyStatus.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FROM_URI", uri);
        notifyStatus.putExtra("com.example.masterankenaringerolpanjangoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(notifyStatus);
    }

    /**
     * With a map present, the same name does nothing, and when there is no current file the
     * placeholder's entries are merged into the new file's map. Otherwise the old file is
     * registered and saved before switching without a merge. Example: with "a" current, passing
     * "b" registers and saves "a", then makes "b" current.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentFile)) return;
            if (currentFile == null || currentFile.length() <= 0) {
                switchToFile(filename, true);
                return;
            }
            registerCache(currentFile, cache);
            saveCache(currentFile);
        }
        switchToFile(filename, false);
    }

    /**
     * Asks the loader to load another file in merge mode. The LOADED reply then merges it into the
     * current map and deletes it. A file flagged as not found, or equal to the current file, is
     * skipped.
     */
    public final void mergeCache(String filename) {
        if (filename.length() <= 0) return;

        // don't attempt to load if previously found not to exist
        boolean notfound = false;
        if (filename.length() > 0) {
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null)
                notfound = prefs.getBoolean("notfound_" + filename, false);
        }
        if (notfound) return;
        if (filename.equals(currentFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.FILENAME", filename);
        intent.putExtra("com.example.masterankenaringerolpanjangoffline.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    //
    // Binding
    //

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a binder wrapping this instance and call its methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the network helper, the notification channel, the
        // starting map and four receivers. Each receiver is registered only while its field is
        // null.
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Initialized here, before startDownload or deleteCachedFile can query network
        // availability.
        NetworkUtil.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "audio_cache" matches getNotificationBuilder. It uses low importance, is
        // hidden on the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced as well, so the service never starts with it as its
        // current map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.masterankenaringerolpanjangoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new receiver has no save to match yet, so savingFile starts empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.masterankenaringerolpanjangoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFile is reset for the same reason.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.masterankenaringerolpanjangoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.masterankenaringerolpanjangoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receivers, saves the map if dirty, then detaches the listeners and drops
        // the map. The save must run before cache is nulled, because saveIfChanged passes the
        // current map.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // A registered map can outlive the service in the static registry. Detaching keeps it from
        // calling back into a destroyed instance.
        if (cache != null) {
            // detach the listeners from the cache
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // onLowMemory and onTaskRemoved only defer to Service.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }
}
