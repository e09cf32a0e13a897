/*
 * An IntentService that downloads one file per request on its worker thread, in arrival order,
 * while CANCEL intents are recorded at once on the main thread. A request carries FROM_URI,
 * TO_PATH, TIMESTAMP and optionally OVERWRITE, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES. Bytes go
 * to TO_PATH plus .part and are renamed into place only when the read loop ends without a cancel.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, through a temporary file
 * beside it. Every answer is a local broadcast that carries the request's extras: DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.masterankenaringerolpanjangoffline.extra.";
    private static final String ACTION_CANCEL = "com.example.masterankenaringerolpanjangoffline.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the last CANCEL of each uri. It cancels the downloads of that uri that were
     * requested before it, queued or running, and none requested later.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the download that
     * is running. The CANCEL intent is still queued; onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP takes the current time, so it covers every request of
            // that uri made before now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as 0 and so is cancelled by any CANCEL of its uri.
        // Example: a request at 1000 and a cancel at 1500 give true; a later request at 2000 gives
        // false and runs.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // The queued CANCEL arrives only after the downloads queued before it; its work was done
        // in onStartCommand.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        final File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Checked first, so a request cancelled while queued opens no connection.
        if (isCancelled(request)) {
            send(broadcast(request, "CANCELLED"));
            return;
        }
        // An existing target counts as done unless OVERWRITE is set, and no connection is made.
        if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(broadcast(request, "DOWNLOADED"));
            return;
        }
        send(broadcast(request, "DOWNLOADING"));
        final File temp = new File(to.getPath() + ".part");
        URLConnection connection = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, an IOException, and so ends in
            // ERROR.
            connection = new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            // Other schemes, such as file:, give non-HTTP connections and are refused.
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP address: " + connection.getURL());
            }
            final HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // getResponseCode sends the request; any status outside 200 to 299 fails, with a
            // message such as 404 Not Found.
            final int code = http.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException(code + " " + http.getResponseMessage());
            }
            // Error pages come as HTML, which the request may refuse.
            final String type = http.getContentType();
            final List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES is then
            // -1.
            final long total = http.getContentLength();
            long received = 0;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[65536];
                int count;
                // Cancel is checked before each read, so it acts within one buffer of up to 64
                // KiB; a PROGRESS broadcast follows every buffer written.
                while (!isCancelled(request) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    received += count;
                    send(broadcast(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", received)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Checked again because the loop also ends on a cancel, which must not pass for a
            // finished transfer.
            if (isCancelled(request)) {
                send(broadcast(request, "CANCELLED"));
            } else if (temp.renameTo(to)) {
                send(broadcast(request, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            // Some IOExceptions have no message, so toString is sent instead.
            send(broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // After a successful rename the temporary file is gone and this does nothing;
            // otherwise it removes the partial bytes.
            temp.delete();
        }
    }

    private static Intent broadcast(Intent request, String name) {
        final Intent broadcast = new Intent("com.example.masterankenaringerolpanjangoffline.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every answer copies all the request's extras, so receivers can tell downloads apart by
        // FROM_URI or TIMESTAMP.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
