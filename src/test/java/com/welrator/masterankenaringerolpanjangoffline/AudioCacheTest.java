/*
 * Drives AudioCacheService through its intents and direct calls, then checks the broadcasts Host
 * recorded and the cache files written under the application's files directory. Each test starts
 * from Host.reset and a newly created service, so no state carries over between tests.
 * Asynchronous work is stepped forward through Host calls. Where the order of events matters, a
 * test takes a started intent and hands it to the service itself.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of AudioCacheService's cache, the test playing Android's part for the services that it
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action, broadcast and extra name in this test and in DownloadTest is built from this
     * prefix.
     */
    static final String PREFIX = "com.example.masterankenaringerolpanjangoffline.";
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Called before Host and the service are constructed, so each test begins from Host's
        // initial state.
        Host.reset();
        // host.actions() reports recorded broadcasts by their last segment; for example, PREFIX +
        // "AudioCache.broadcast.SAVED" appears as SAVED.
        host = new Host(PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED",
                PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.DELETED",
                PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        // create() runs onCreate, so the service is ready for direct calls without being bound.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Example: command("SAVE_CACHE", "FILENAME", "saved") yields action PREFIX +
     * "AudioCache.action.SAVE_CACHE" with extra PREFIX + "extra.FILENAME" set to "saved".
     */
    static Intent command(String action, String extra, String value) {
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
    }

    static File file(String name) throws Exception {
        File file = new File(Host.application().getFilesDir(), name);
        // Opening the stream and closing it at once leaves an empty file and truncates any earlier
        // content; DownloadTest relies on that zero length.
        new FileOutputStream(file).close();
        return file;
    }

    /**
     * Writes a cache file without involving the service; its single entry is downloaded and points
     * at path, ready to be loaded or merged.
     */
    private static void saveCache(String filename, String uri, String path) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath(uri, path);
        cache.setDownloaded(uri, true);
        cache.write(Host.application(), filename);
    }

    /**
     * Condition for Host.await that holds once a broadcast with the given last segment has been
     * recorded.
     */
    private Callable<Boolean> broadcast(final String action) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.actions().contains(action);
            }
        };
    }

    /**
     * The newest recorded broadcast; throws IndexOutOfBoundsException when none has been recorded.
     */
    private Intent last() {
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    @Test
    public void saveCacheWritesTheCacheOnlyIfChanged() throws Exception {
        service.setItemFlag("http://host/a.mp3", true);
        // The full save starts the saver, which writes the file and answers with SAVED.
        service.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved"), 0, 1);
        Host.runStartedServices();
        assertEquals(Arrays.asList("SAVED"), host.actions());
        assertTrue(AudioCacheMap.read(Host.application(), "saved").isDownloaded("http://host/a.mp3"));

        Intent onlyIfChanged = command("SAVE_CACHE", "FILENAME", "saved").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        // Nothing has changed since the last write, so this ONLY_IF_CHANGED request starts no
        // saver at all.
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertNull(Host.nextStartedService());

        // a change made after the saver wrote, before its answer, is saved the next time
        service.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved"), 0, 3);
        Robolectric.buildIntentService(AudioCacheSaver.class).get().onHandleIntent(Host.nextStartedService());
        // The pause places the following change clearly later in time than the write that just
        // happened.
        Thread.sleep(5);
        service.setItemState("http://host/b.mp3", CacheItem.State.QUEUED);
        Host.idle();
        // b changed after the last write, so this ONLY_IF_CHANGED request does save, and the file
        // then holds b as QUEUED.
        service.onStartCommand(onlyIfChanged, 0, 4);
        Host.runStartedServices();
        assertEquals(CacheItem.State.QUEUED, AudioCacheMap.read(Host.application(), "saved").getState("http://host/b.mp3"));

        // A directory under the cache file's name makes the write fail, which is reported as
        // ERROR.
        assertTrue(Host.application().getFileStreamPath("unwritable").mkdir());
        service.onStartCommand(command("SAVE_CACHE", "FILENAME", "unwritable"), 0, 5);
        Host.runStartedServices();
        // Trace: SAVED from request 1, STATUS_CHANGE from setting b, SAVED from requests 3 and 4,
        // ERROR from request 5; request 2 added nothing.
        assertEquals(Arrays.asList("SAVED", "STATUS_CHANGE", "SAVED", "SAVED", "ERROR"), host.actions());
    }

    @Test
    public void theCurrentFileIsLoadedIntoTheCache() throws Exception {
        saveCache("current", "http://host/a.mp3", "/music/a.mp3");
        // Flagged while no file is current; the assertions below show that the load keeps this
        // entry beside the loaded one.
        service.setItemFlag("http://host/unnamed.mp3", true);
        service.setCurrentFile("current");
        Host.runStartedServices();
        assertEquals(Arrays.asList("LOADED"), host.actions());
        assertTrue(service.isDownloaded("http://host/a.mp3"));
        assertEquals("/music/a.mp3", service.getCacheItem("http://host/a.mp3").path);
        assertTrue(service.isDownloaded("http://host/unnamed.mp3"));

        // a load of another file may be asked for again once it has ended
        saveCache("other", "http://host/b.mp3", "/music/b.mp3");
        // On the second pass, assertNotNull shows that a finished load of the same file does not
        // block a new request for it.
        for (int i = 0; i < 2; i++) {
            service.onStartCommand(command("LOAD_CACHE", "FILENAME", "other"), 0, 1);
            Intent load = Host.nextStartedService();
            assertNotNull(load);
            Host.run(load);
            Host.idle();
        }

        service.onStartCommand(command("LOAD_CACHE", "FILENAME", "missing"), 0, 1);
        Host.runStartedServices();
        assertEquals(Arrays.asList("LOADED", "ERROR"), host.actions());
        // Mode 0 is MODE_PRIVATE and replaces the file; the content is JSON cut off mid-object, so
        // reading it fails.
        FileOutputStream out = Host.application().openFileOutput("damaged", 0);
        out.write("[{\"uri\":".getBytes("UTF-8"));
        out.close();
        service.onStartCommand(command("LOAD_CACHE", "FILENAME", "damaged"), 0, 2);
        Host.runStartedServices();
        // A missing file and an unparseable one each add exactly one ERROR after the first LOADED.
        assertEquals(Arrays.asList("LOADED", "ERROR", "ERROR"), host.actions());
    }

    @Test
    public void switchingFilesSavesTheOldAndLoadsTheNew() throws Exception {
        service.setCurrentFile("first");
        Host.runStartedServices();
        service.setItemFlag("http://host/a.mp3", true);
        saveCache("second", "http://host/b.mp3", "/music/b.mp3");
        // Switching writes a into first and replaces the in-memory entries with second's, so a is
        // gone here, although the unnamed entry was kept when no file was current.
        service.setCurrentFile("second");
        Host.runStartedServices();
        assertTrue(AudioCacheMap.read(Host.application(), "first").isDownloaded("http://host/a.mp3"));
        assertTrue(service.isDownloaded("http://host/b.mp3"));
        assertFalse(service.isDownloaded("http://host/a.mp3"));
    }

    @Test
    public void mergeFoldsAnotherFileInAndDeletesIt() throws Exception {
        service.setCurrentFile("current");
        Host.runStartedServices();
        service.setItemFlag("http://host/a.mp3", true);
        saveCache("other", "http://host/b.mp3", "/music/b.mp3");
        service.mergeCache("other");
        Host.runStartedServices();
        assertTrue(service.isDownloaded("http://host/a.mp3"));
        assertTrue(service.isDownloaded("http://host/b.mp3"));
        // The deletion is polled for rather than checked at once, because it is expected to trail
        // the merge.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Host.application().getFileStreamPath("other").exists();
            }
        });
        // With other gone, a second merge of it starts no service.
        service.mergeCache("other");
        assertNull(Host.nextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFileOrSaysItCannot() throws Exception {
        File cached = file("a.mp3");
        // A non-empty directory serves as a cached path that cannot be deleted.
        File folder = new File(Host.application().getFilesDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath("http://host/a.mp3", cached.getPath());
        cache.setPath("http://host/b.mp3", folder.getPath());
        cache.setDownloaded("http://host/a.mp3", true);
        cache.setDownloaded("http://host/b.mp3", true);
        cache.write(Host.application(), "current");
        service.setCurrentFile("current");
        Host.runStartedServices();
        service.onStartCommand(command("DELETE", "FROM_URI", "http://host/a.mp3"), 0, 1);
        Host.await(broadcast("DELETED"));
        assertFalse(cached.exists());
        assertFalse(service.isDownloaded("http://host/a.mp3"));

        // The failed delete broadcasts ERROR with the path in ERROR_MESSAGE and leaves the entry
        // marked as downloaded.
        service.onStartCommand(command("DELETE", "FROM_URI", "http://host/b.mp3"), 0, 2);
        Host.await(broadcast("ERROR"));
        assertEquals("Unable to delete " + folder.getPath(), last().getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isDownloaded("http://host/b.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrentFile("current");
        Host.runStartedServices();
        // A downloader result tagged with another cache filename, which has to be recorded in that
        // file and not in the current cache.
        Intent downloaded = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other")
                .putExtra(PREFIX + "extra.FROM_URI", "http://host/c.mp3")
                .putExtra(PREFIX + "extra.TO_PATH", "/music/c.mp3");
        LocalBroadcastManager.getInstance(Host.application()).sendBroadcast(downloaded);
        Host.runStartedServices();
        AudioCacheMap other = AudioCacheMap.read(Host.application(), "other");
        assertTrue(other.isDownloaded("http://host/c.mp3"));
        assertEquals("/music/c.mp3", other.getFilePath("http://host/c.mp3"));
        assertEquals("DOWNLOADED", host.actions().get(host.actions().size() - 1));
        assertEquals("/music/c.mp3", last().getStringExtra(PREFIX + "extra.TO_PATH"));
        // The entry went only to other's file; the current in-memory cache holds nothing for c.
        assertFalse(service.hasEntry("http://host/c.mp3"));
    }

    @Test
    public void pastItsCapacityTheCacheDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        File oldest = file("oldest.mp3");
        saveCache("current", "http://host/0", oldest.getPath());
        service.setCurrentFile("current");
        Host.runStartedServices();
        // Entries 1 to defaultCacheSize come on top of the loaded entry 0, and the assertions
        // expect 0, the oldest, to be dropped together with its file.
        for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++) {
            service.setItemProgress("http://host/" + i, 0);
        }
        Host.idle();
        // Progress changes alone broadcast nothing here; only the load and the single deletion
        // appear.
        assertEquals(Arrays.asList("LOADED", "DELETED"), host.actions());
        assertFalse(oldest.exists());
        assertFalse(service.hasEntry("http://host/0"));

        final List<String> deleted = new ArrayList<>();
        AudioCacheMap cache = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String from, String to, boolean success) {
                deleted.add(from + " " + success);
            }
        });
        cache.setPath("a", file("a").getPath());
        cache.setPath("b", file("b").getPath());
        // Reading a marks it as used, so b becomes the least recently used; adding c to a map of
        // capacity 2 then evicts b, and its file is deleted successfully.
        cache.getItem("a");
        cache.setDownloaded("c", true);
        assertEquals(Arrays.asList("b true"), deleted);
        assertTrue(cache.contains("a"));
    }

    @Test
    public void stateChangesAreBroadcast() {
        // Each state change broadcasts STATUS_CHANGE; the STATUS extra carries the state's name
        // and FILE carries the URI.
        service.setItemState("http://host/a.mp3", CacheItem.State.QUEUED);
        service.setItemProgressState("http://host/a.mp3", 50, CacheItem.State.DOWNLOADING);
        Host.idle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), host.actions());
        assertEquals("DOWNLOADING", last().getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals("http://host/a.mp3", last().getStringExtra(PREFIX + "extra.FILE"));
        // setItemProgressState stores the progress as well as the state.
        assertEquals(50, service.getCacheItem("http://host/a.mp3").progress);
    }
}
