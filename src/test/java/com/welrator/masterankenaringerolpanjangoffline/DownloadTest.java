/*
 * Serves a 200000-byte body from an in-process com.sun.net.httpserver server on a free local port
 * and runs AudioCacheService and FileDownloader against it. The handler counts requests and
 * answers 404 for paths starting with /missing and text/html for .html paths. It holds a /slow
 * response after its first 1000 bytes until the release latch opens. The service is reached
 * through its LocalBinder, as a bound client would reach it. Started intents run via Host, or the
 * test hands them to a FileDownloader when the order of delivery matters. tearDown opens the latch
 * before stopping the server, so no handler thread stays blocked.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads from an HTTP server on 127.0.0.1, the test running the services that the code starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String PREFIX = AudioCacheTest.PREFIX;
    /**
     * Every response declares this length; it is filled with 7s in setUp so the saved file can be
     * compared byte for byte.
     */
    private static final byte[] SONG = new byte[200000];
    private HttpServer server;
    /**
     * Incremented on the server's thread, hence atomic; several tests assert it stays 0 when
     * nothing should reach the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port; url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    requests.incrementAndGet();
                    String path = exchange.getRequestURI().getPath();
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                    // The 404 response still sends a full body, so only the status marks it as
                    // failed.
                    exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(SONG, 0, 1000);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        release.await();
                    }
                    out.write(SONG, 1000, SONG.length - 1000);
                    exchange.close();
                } catch (Exception e) {
                    exchange.close();
                }
            }
        });
        server.start();
        host = new Host(PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED",
                PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.ERROR",
                PREFIX + "FileDownloader.broadcast.CANCELLED", PREFIX + "FileDownloader.broadcast.DOWNLOADED",
                PREFIX + "FileDownloader.broadcast.ERROR", PREFIX + "FileDownloader.broadcast.PROGRESS");
        Intent bind = new Intent(Host.application(), AudioCacheService.class);
        // onBind returns a plain IBinder, hence the unchecked cast to reach the typed service.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>)
                Robolectric.buildService(AudioCacheService.class, bind).create().get().onBind(bind);
        service = binder.getService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String uri) {
        return new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    @Test
    public void aDownloadLandsInTheCacheAndPlays() throws Exception {
        String uri = url("/song.mp3");
        // The test later checks that this PendingIntent's "play" broadcast is the first one the
        // application sent.
        PendingIntent play = PendingIntent.getBroadcast(Host.application(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play), 0, 1);
        Host.runStartedServices();
        assertTrue(host.actions().containsAll(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isDownloaded(uri));
        // The file must sit directly in the cache directory and hold exactly SONG's bytes.
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        byte[] saved = new byte[SONG.length];
        new FileInputStream(file).read(saved);
        assertTrue(Arrays.equals(SONG, saved));
        assertEquals("play", shadowOf(Host.application()).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URI answers ALREADY_IN_CACHE, leaves the foreground state
        // and starts no downloader.
        service.download(uri);
        Host.idle();
        assertEquals("ALREADY_IN_CACHE", host.actions().get(host.actions().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(Host.nextStartedService());
    }

    @Test
    public void aFailedDownloadEndsInError() throws Exception {
        service.download(url("/missing.mp3"));
        service.download(url("/page.html"));
        Host.runStartedServices();
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(url("/missing.mp3")).state);
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(url("/page.html")).state);
        List<String> messages = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            if (broadcast.getAction().equals(PREFIX + "AudioCache.broadcast.ERROR")) {
                messages.add(broadcast.getStringExtra(PREFIX + "extra.FILE"));
            }
        }
        // Expected messages, in order: the status text for the 404, then the rejected Content-Type
        // for the HTML page.
        assertEquals(Arrays.asList("404 Not Found", "Unacceptable content type text/html; charset=utf-8"), messages);
        // A rejected body leaves no file at the destination path.
        assertFalse(new File(service.getFilePath(url("/page.html"))).exists());
    }

    @Test
    public void aQueuedOrRunningDownloadCanBeCancelled() throws Exception {
        final String queued = url("/queued.mp3");
        final String running = url("/slow.mp3");
        service.startDownload(queued, false, false, null);
        service.startDownload(running, false, false, null);
        // Capturing both request intents lets the test run them on the downloader itself, in the
        // order it chooses.
        final Intent queuedRequest = Host.nextStartedService();
        final Intent runningRequest = Host.nextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The cancel intent reaches the downloader through onStartCommand before the queued
        // request is handled, so that request never opens a connection and requests stays 0.
        service.cancelDownload(queued);
        downloader.onStartCommand(Host.nextStartedService(), 0, 1);
        downloader.onHandleIntent(queuedRequest);
        Host.idle();
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(queued).state);
        assertEquals(0, requests.get());

        // onHandleIntent blocks inside the /slow transfer, so it runs on its own thread while this
        // thread sends the cancel.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.onHandleIntent(runningRequest);
            }
        });
        thread.start();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getCacheItem(running).state == CacheItem.State.DOWNLOADING;
            }
        });
        final NotificationManager notifications = (NotificationManager) Host.application().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getNotification(R.id.audio_download_notification) != null;
            }
        });
        // The progress maximum equals the 200000 bytes the server declared.
        assertEquals(SONG.length, shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getMax());
        // The cancel is delivered while the server holds the transfer after 1000 bytes; only then
        // is the latch opened and the worker thread joined.
        service.cancelDownload(running);
        downloader.onStartCommand(Host.nextStartedService(), 0, 2);
        release.countDown();
        thread.join();
        Host.idle();
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(running).state);
        // A cancelled download leaves neither the final file nor its temporary file behind.
        assertFalse(new File(service.getFilePath(running)).exists());
        assertFalse(new File(service.getTempPath(running)).exists());
    }

    @Test
    public void withoutANetworkNothingStarts() {
        ConnectivityManager connectivity = (ConnectivityManager) Host.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both the real URL and the empty string are refused before
        // anything starts or goes to the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("/song.mp3"), false, false, null));
        assertFalse(service.startDownload("", false, false, null));
        assertNull(Host.nextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theDownloaderKeepsAFileThatIsThereAndReportsFailures() throws Exception {
        // An existing, empty destination; without OVERWRITE the downloader reports DOWNLOADED and
        // leaves the file untouched, with no request sent.
        File there = AudioCacheTest.file("there.mp3");
        Intent request = new Intent(Host.application(), FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url("/song.mp3"))
                .putExtra(PREFIX + "extra.TO_PATH", there.getPath());
        Host.run(request);
        assertEquals(0, there.length());
        // putExtra changes the same Intent in place, so OVERWRITE stays set for the later run too;
        // the ftp address yields the first ERROR.
        Host.run(request.putExtra(PREFIX + "extra.FROM_URI", "ftp://127.0.0.1/song.mp3")
                .putExtra(PREFIX + "extra.OVERWRITE", true));
        // With the server stopped, the HTTP request cannot connect and ends in the second ERROR,
        // and requests stays 0 since no handler ever ran.
        server.stop(0);
        Host.run(request.putExtra(PREFIX + "extra.FROM_URI", url("/song.mp3")));
        Host.idle();
        assertEquals(0, requests.get());
        assertEquals(Arrays.asList("DOWNLOADED", "ERROR", "ERROR"), host.actions());
        // broadcasts.get(1) is the ERROR from the ftp run.
        assertTrue(host.broadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").startsWith("Not an HTTP address"));
        assertEquals(0, there.length());
    }
}
