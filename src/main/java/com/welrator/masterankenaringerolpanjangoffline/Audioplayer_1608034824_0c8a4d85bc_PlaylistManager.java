/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step writes a PlaylistStatus to private
 * SharedPreferences, so the static helpers can report progress to other components without holding
 * this service. The current playlist lives in a static field: loading and expanding set it, and
 * expanding and saving read it, so those two need an earlier load or a call to setLoadedPlaylist.
 * A cancel intent is handled at once in onStartCommand, which marks the active file or expander
 * through volatile fields that the worker checks after each step.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608034824_0c8a4d85bc_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead, and no branch of onHandleIntent matches it when it is dequeued.
     */
    static final String ACTION_LOAD = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; BROADCAST_ERROR covers every failed or cancelled request, and its
     * EXTRA_STATUS names which status ended it.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; the four *_RES_ID keys carry
     * string-array resource ids used only for expansion.
     */
    static final String EXTRA_FILENAME = "com.welrator.masterankenaringerolpanjangoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.welrator.masterankenaringerolpanjangoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.welrator.masterankenaringerolpanjangoffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.welrator.masterankenaringerolpanjangoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welrator.masterankenaringerolpanjangoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.welrator.masterankenaringerolpanjangoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.welrator.masterankenaringerolpanjangoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welrator.masterankenaringerolpanjangoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.welrator.masterankenaringerolpanjangoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1000*60*60*24 == 1 day

    /**
     * Preference file and key holding the name of the latest status, so it outlives this service
     * instance.
     */
    private static final String PREFS_NAME = "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it is shared across service instances and with callers of the getter and setter;
     * sendPlaylistLoaded and sendPlaylistExpanded overwrite it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Assigned by the worker for each load, save or expand, and read on the main thread so that
     * cancel and destroy can flag the operation in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Once set by a cancel intent, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1608034824_0c8a4d85bc_PlaylistManager() {
        super("Audioplayer_1608034824_0c8a4d85bc_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back to
     * the enum constant with valueOf.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREFS_STATUS)) {
                String statusName = pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast constants, not the extra keys or PREFS_NAME,
     * which has no trailing dot.
     */
    public static String getPrefix() {
        return "com.welrator.masterankenaringerolpanjangoffline.Audioplayer_1608034824_0c8a4d85bc.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status rather than a live service, so they report the last
     * state setStatus wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that it exists before the first intent reaches the send methods.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Interrupts processing so that the service can quickly finish itself and unload from memory.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, the file is not marked cancelled, so a save in progress is
        // left to run.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // Only an expander that is starting or running is cancelled; a finished one is left
        // unchanged.
        if (playlistExpander != null) {
            if (playlistExpander.isStarting() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent Request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, a one-day limit applies; createLoadIntent always passes
                // 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename is reported as ERROR_LOADING without opening any file.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // A result is reported only if no cancellation flag is set; otherwise the
                    // FRESH or STALE status that loadPlaylist wrote is replaced by
                    // CANCELLED_LOADING.
                    if (! cancelled && (playlistFile == null || ! playlistFile.isCancelled())
                            && (playlistExpander == null || ! playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            sendPlaylistLoaded(playlist, playlistFilename);
                        } else {
                            // Covers STALE, NOT_FOUND and ERROR_LOADING, and also a load that
                            // failed without an exception, where the status is still LOADING.
                            sendPlaylistNotLoaded(playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(playlistFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so a concurrent setLoadedPlaylist cannot
                // change the playlist partway through the expansion.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(playlistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    // A cancel that came before this request began is answered here, without
                    // building an expander.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expanded playlist keeps the durations, picture sources,
                                // content ids and categories of the loaded one.
                                expander.durations = playlist.durations;
                                expander.pictureSources = playlist.pictureSources;
                                expander.contentIdMap = playlist.contentIdMap;
                                expander.fileCategories = playlist.fileCategories;
                                expandedPlaylist = expander
                                        .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after build() because a cancel can arrive while tracks are being
                    // added; cancellation then wins over any playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else  if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast, and the save comes last,
                        // so the EXPANDED status and broadcast go out before the SAVING status.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else if (! cancelled) {
                        // a request cancelled before it started has been answered above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null playlist or an empty filename makes savePlaylist report ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }


    /**
     * Allows cancellation through the cancel action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread while the worker may be busy, which is why the flags it
                // changes are volatile and are checked by the worker after each step.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which repeats the cancellation checks
                // for whatever is still active.
                stopSelf();
            }
        }
        // The super call still queues the intent for onHandleIntent, which is required for the
        // normal request actions.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading, so that a cancel on the main thread can mark this
        // file.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);
                if (! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {
                    long age = now - playlistFile.lastModified;
                    // With maxAge 86400000, a file modified 90000000 ms earlier gives age > maxAge
                    // and is STALE; a timestamp in the future gives a negative age and is also
                    // STALE; maxAge 0 skips both tests.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService; a stale one returns
                        // null.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This clause must come before the IOException clause, since FileNotFoundException
                // is a subclass and a later clause would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Nothing assigns this variable, so save errors carry only the filename.
        String playlistId = null;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, playlistId);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared field, so onDestroy sees the file being saved and, because the
            // status is SAVING, leaves it alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, playlistId);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field serves the in-process readers and the preference serves the static helpers;
        // both are updated before any broadcast that follows.
        storeStatus(PREFS_STATUS, status);
    }

    private void storeStatus(String prefsKey, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefsEditor = pref.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefsKey, status.name());
                // commit() writes synchronously, so receivers that call loadStatus after the
                // broadcast read the new value.
                prefsEditor.commit();
            }
        }
    }

    private void sendPlaylistLoaded(Playlist playlist, String playlistFilename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getLoadedPlaylist get this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must call setStatus before sendError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
