/*
 * Keeps the per-uri download records in an access-ordered LinkedHashMap, so every get or put makes
 * an entry the most recently used and eviction always hits the one touched longest ago. Readers
 * and writers lock on the map object, and statusListener is called only from setProgressAndState,
 * after it leaves the lock. read and write give the JSON file form, and merge folds another cache
 * in.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: one CacheItem for each uri, at most capacity of them. Adding past the capacity
 * drops the least recently used entry and deletes its file. Its file is a JSON array of the
 * entries, least recently used first.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String from, String to, boolean success);
    }

    /**
     * With a capacity of 0 every entry put into it is evicted at once, so it stays empty whatever
     * is set on it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access rather than insertion; 16 and 0.75 are
        // the usual initial size and load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after each insert; since one put adds at most one entry, removing
                // the eldest keeps the size at capacity.
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                // An empty path means the entry never got a file, so nothing is deleted; the
                // listener hears only of files that existed, with whether the delete worked.
                if (eldest.getValue().path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // A missing file gives length 0 here and then FileNotFoundException from openFileInput.
        byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(data);
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        // Capacity comes from defaultCacheSize, so a file with more entries than that loses its
        // first ones while being read, and their files are deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Entries come least recently used first and item puts each new uri at the end, so the map
        // regains the order write stored; a repeated uri keeps its last values and moves to the
        // end.
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = cache.item(entry.getString("uri"));
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
            item.state = CacheItem.State.valueOf(entry.getString("state"));
        }
        return cache;
    }

    synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating entrySet does not count as access, so writing leaves the recency order alone.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                    .put("downloaded", item.downloaded).put("progress", item.progress)
                    .put("state", item.state.name()));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Takes in the other cache's entries; where both hold an uri, the other's entry wins.
     */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under the other's lock, then put under this one; the two locks are
        // never held together, so two caches merging into each other cannot deadlock. The
        // CacheItem objects end up shared by both maps, and each put may evict and delete files
        // here.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Stores a new empty item for an unknown uri; every caller but read holds the lock, and read
     * works on a map no one else sees yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * containsKey does not count as access, so asking leaves the order alone.
     */
    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * An unknown uri yields a fresh item that is not stored, so changing it alters nothing; for a
     * known uri the get counts as access.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Keeps the item's progress; the read and the write take the lock separately.
     */
    void setState(String uri, CacheItem.State state) {
        setProgressAndState(uri, getItem(uri).progress, state);
    }

    boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    String getFilePath(String uri) {
        return getItem(uri).path;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    String getDirectory() {
        // Paths from createPath lie in the shared Music folder, not in app-private storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "masterankenaringerolpanjangoffline").getPath();
    }

    /**
     * The file of an uri: its last segment, behind the uri's hash so that two uris with the same
     * last segment keep apart.
     */
    String createPath(String uri) {
        // Characters other than letters, digits, dot, underscore and dash become underscores: a
        // last segment my song?.mp3 gives my_song_.mp3. Without a slash the whole uri is used.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hashCode still gives no minus sign, as toHexString prints the eight-digit
        // two's complement form.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    String getTempPath(String uri) {
        // Matches the temporary file FileDownloader writes beside TO_PATH when TO_PATH is
        // createPath(uri).
        return createPath(uri) + ".part";
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setProgressAndState(String uri, int progress, CacheItem.State state) {
        // Progress and state change together under the lock, so no reader sees one without the
        // other; the listener is called after the lock is released.
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }
}
