/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as an app-local broadcast and records its progress as a status in a
 * private preferences file. A load reads a file through Playlist.PlaylistFile and keeps the result
 * in the static current playlist. An expand rebuilds that playlist with tracks from string-array
 * resources and can then save it, and a save writes the current playlist to a named file. A cancel
 * intent is caught in onStartCommand on the main thread, which sets the volatile flag and cancels
 * the active loader or expander so the worker sees it at its next check.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1608033942_a5fe48864f_PlaylistManager extends IntentService {

    /**
     * APP_PACKAGE is the base for the extra keys; PACKAGE and CLASS build the action, broadcast
     * and preferences-file names.
     */
    private static final String APP_PACKAGE = "com.sampledev.masterankenaringerolpanjangoffline";
    private static final String PACKAGE = APP_PACKAGE + ".Audioplayer_1608033942_a5fe48864f";
    private static final String CLASS = "PlaylistManager";
    /**
     * Used only by getKeyPrefix in this class.
     */
    private static final String KEY_PREFIX = PACKAGE + "." + CLASS + ".";

    private static final String ACTION_LOAD = PACKAGE + "." + CLASS + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE + "." + CLASS + ".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE + "." + CLASS + ".action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE + "." + CLASS + ".action.CANCEL";

    // Extra keys do not include the Audioplayer segment of the action names
    public static final String EXTRA_FILENAME = APP_PACKAGE + "." + CLASS + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + "." + CLASS + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = APP_PACKAGE + "." + CLASS + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + "." + CLASS + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + "." + CLASS + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + "." + CLASS + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + "." + CLASS + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = APP_PACKAGE + "." + CLASS + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + "." + CLASS + ".extra.PLAYLIST_ID";

    /**
     * Each broadcast carries Intent.CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category as well as the action, or the broadcast will not match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + "." + CLASS + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "." + CLASS + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + "." + CLASS + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "." + CLASS + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PACKAGE + "." + CLASS + ".broadcast.ERROR";

    /**
     * Set in onCreate, so every broadcast stays inside the app process; receivers must register
     * with LocalBroadcastManager, not with the Context.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of this service and by the static accessors, and
     * it outlives the service while the process lives. A successful load or expand replaces it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * A max age of 0 turns off the staleness check, so any file that reads cleanly is accepted. An
     * intent with no max-age extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608033942_a5fe48864f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1608033942_a5fe48864f_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1608033942_a5fe48864f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set, never cleared, so once a cancel arrives every later request handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the last status passed to setStatus; other components see only the
     * persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * @see IntentService
     */
    public Audioplayer_1608033942_a5fe48864f_PlaylistManager() {
        super("Audioplayer_1608033942_a5fe48864f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // An active load is cut off, but a save is left alone while the status is SAVING. Expand
        // reaches SAVING too, through savePlaylist, so its save is also spared.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarting() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Sends ERROR_LOADING; for an empty name the error broadcast carries the empty
                // filename, and for a null name it carries none.
                if (filename == null || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation, whether by the flag or by either worker object, turns the
                    // result into CANCELLED_LOADING even if a playlist was read, and that playlist
                    // is dropped.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers get only the id; the playlist itself is fetched through
                            // getCurrentPlaylist.
                            Audioplayer_1608033942_a5fe48864f_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audioplayer_1608033942_a5fe48864f_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // All four ids must be supplied. A missing one becomes 0, which names no
                    // resource, and getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. An empty name skips the save
                    // silently, while a null name still reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                    	Resources res = getResources();
                    	if (res != null) {
                            // The expander keeps the source's id, title, dates and flags, so the
                            // expanded playlist keeps its identity. addTracks pairs the four
                            // arrays by position.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.dateAdded = playlist.dateAdded;
                                expander.dateModified = playlist.dateModified;
                                expander.isFavorite = playlist.isFavorite;
                                expander.isPublished = playlist.isPublished;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                    	}
                    }
                    // A cancel that lands while the tracks are being built wins over any result
                    // the build produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist before the broadcast goes out
                        // and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later SAVE request writes the
                            // expanded version.
                            Audioplayer_1608033942_a5fe48864f_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast; it moves the status to
                            // SAVING and then to SAVED or ERROR_SAVING, each with its own
                            // broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // a request cancelled before it started has been answered above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, which may differ
                // from the one current when it was sent; null gives ERROR_SAVING.
                final Playlist playlist = Audioplayer_1608033942_a5fe48864f_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel acts at once
        // instead of waiting behind queued requests. stopSelf with no start id stops the service
        // regardless of other pending starts. The cancel intent is still passed to super and
        // queued, where onHandleIntent ignores it.
        final String action = (intent == null ? null: intent.getAction());
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1608033942_a5fe48864f_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1608033942_a5fe48864f_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns null on a stale, missing, unreadable, cancelled or failed file. The status tells
     * these cases apart, except that cancelled or failed leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Worked example: start=10,000,000 and lastModified=9,000,000 give
                    // elapsed=1,000,000. That is fresh with a one-day max (86,400,000) but stale
                    // with a max of 500,000. A negative elapsed, from a file dated in the future,
                    // also counts as stale when the max is above 0.
                    long elapsed = start - loader.lastModified;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
                        // A stale file is not turned into a Playlist, so nothing is returned and
                        // AudioService is not told.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is its subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because expand also calls this method.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader lets onDestroy and a cancel see the file being saved; onDestroy
            // leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audioplayer_1608033942_a5fe48864f_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This reads the status field, so callers must call setStatus before it; every caller here
     * does. Null filename or id extras are left out, and receivers must allow for that.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(Audioplayer_1608033942_a5fe48864f_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(Audioplayer_1608033942_a5fe48864f_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every status change passes through here. commit() writes synchronously, so readStatus in
     * another component sees the new value once this returns. The stored value also outlives the
     * service and the process, and onDestroy does not update it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static PlaylistStatus readStatus(ContextWrapper parent) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one saveStatus writes.
		SharedPreferences prefs = parent.getSharedPreferences(PACKAGE + "." + CLASS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a string that is not a
				// PlaylistStatus name; saveStatus only ever writes such names.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
    
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE + "." + CLASS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
    
    static boolean isSaving(ContextWrapper parent) {
		PlaylistStatus status = readStatus(parent);
		// EXPANDING counts as saving here, and isLoading counts it as loading too.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
    static boolean isLoading(ContextWrapper parent) {
		PlaylistStatus status = readStatus(parent);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
    static boolean isExpanding(ContextWrapper parent) {
		return readStatus(parent) == PlaylistStatus.EXPANDING;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

}
