/*
 * Runs every test twice, once per module name, against one of two playlist manager services. The
 * constructor picks the manager; current, setCurrent and status hide the managers' differently
 * named methods, so each test body is shared. request() turns a manager's load intent into any job
 * by rewriting its action. answer() runs that job through Host and reports the last recorded
 * broadcast action with its status extra. State carries across steps in the manager's static
 * current playlist, the files in the app's files dir and the status the manager persists.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of both playlist managers, which share the Playlist model under one set of names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * True selects Audioplayer_1608034824_0c8a4d85bc_PlaylistManager; false selects
     * Audioplayer_1608033942_a5fe48864f_PlaylistManager.
     */
    private final boolean player;
    /**
     * The key prefix up to where "FILENAME" began, so extra + "STATUS", extra + "PLAYLIST_ID" and
     * the like name the other extras.
     */
    private final String extra;
    private Host host;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> modules() {
        // Each row is one module name; "{0}" puts it in the test's display name.
        return Arrays.asList(new Object[]{"0c8a4d85bc"}, new Object[]{"a5fe48864f"});
    }

    public PlaylistManagerTest(String module) {
        // Any name other than "0c8a4d85bc" selects the other manager.
        player = module.equals("0c8a4d85bc");
        extra = (player ? Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.EXTRA_FILENAME
                : Audioplayer_1608033942_a5fe48864f_PlaylistManager.EXTRA_FILENAME).replace("FILENAME", "");
    }

    @Before
    public void setUp() {
        Host.reset();
        String prefix = (player ? Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.getPrefix()
                : Audioplayer_1608033942_a5fe48864f_PlaylistManager.getKeyPrefix()) + "broadcast.";
        // The five answer actions, built from the manager's prefix plus "broadcast."; the Host is
        // built after reset() so its receiver sits on the fresh broadcast manager.
        host = new Host(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED",
                prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    private Intent request(String action, String filename) {
        Intent intent = player ? Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.createLoadIntent(Host.application(), filename)
                : Audioplayer_1608033942_a5fe48864f_PlaylistManager.createLoadIntent(Host.application(), filename);
        // Replaces every "LOAD" in the action, so the same intent, with its filename extra,
        // becomes an EXPAND, SAVE or CANCEL request.
        return intent.setAction(intent.getAction().replace("LOAD", action));
    }

    private Playlist current() {
        return player ? Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.getLoadedPlaylist()
                : Audioplayer_1608033942_a5fe48864f_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        if (player) {
            Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audioplayer_1608033942_a5fe48864f_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private PlaylistStatus status() {
        return player ? Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.loadStatus(Host.application())
                : Audioplayer_1608033942_a5fe48864f_PlaylistManager.readStatus(Host.application());
    }

    /**
     * Runs the request and gives the last answer's action, with the status it carries if any.
     */
    private String answer(Intent request) throws Exception {
        // The job runs synchronously, then idling delivers the broadcasts it sent before the list
        // is read.
        Host.run(request);
        Host.idle();
        Intent answer = host.broadcasts.get(host.broadcasts.size() - 1);
        String status = answer.getStringExtra(extra + "STATUS");
        // E.g. PLAYLIST_NOT_LOADED carrying status NOT_FOUND gives "PLAYLIST_NOT_LOADED
        // NOT_FOUND"; without a status only the action is returned.
        return host.actions().get(host.actions().size() - 1) + (status != null ? " " + status : "");
    }

    private static Playlist sample() {
        Playlist playlist = new Playlist("pl-1", "Sample");
        // Every field the load test checks is set to a non-default value, so a field the loader
        // drops would show up.
        playlist.dateAdded = 7;
        playlist.isFavorite = true;
        playlist.durations.put("/a.mp3", "1:05");
        playlist.tracks.add(new AudioItem("/a.mp3", "A", "first", "audio/mpeg"));
        return playlist;
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        new Playlist.PlaylistFile(sample()).save(Host.application(), "saved");
        assertEquals("PLAYLIST_LOADED", answer(request("LOAD", "saved")));
        // Index 0 is this test's first and only broadcast, the PLAYLIST_LOADED answer.
        assertEquals("pl-1", host.broadcasts.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        Playlist loaded = current();
        assertEquals("Sample", loaded.title);
        assertTrue(loaded.isFavorite);
        assertEquals(7, loaded.dateAdded);
        assertEquals(Collections.singletonMap("/a.mp3", "1:05"), loaded.durations);
        assertEquals("first", loaded.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadSaysWhyItGaveNoPlaylist() throws Exception {
        // A file that was never written answers NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", answer(request("LOAD", "missing")));

        new Playlist.PlaylistFile(sample()).save(Host.application(), "old");
        // The file is dated two days back and MAX_AGE allows one day, so the load answers STALE
        // instead of loading.
        Host.application().getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent withMaxAge = request("LOAD", "old").putExtra(extra + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", answer(withMaxAge));

        FileOutputStream out = Host.application().openFileOutput("damaged", 0);
        // The JSON is cut off mid-array, so parsing fails and the answer is ERROR_LOADING.
        out.write("{\"id\": \"pl-1\", \"tracks\": [".getBytes("UTF-8"));
        out.close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", answer(request("LOAD", "damaged")));

        // An empty filename answers ERROR rather than PLAYLIST_NOT_LOADED, and the failure is
        // persisted as the status.
        assertEquals("ERROR ERROR_LOADING", answer(request("LOAD", "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandMakesATrackForEachFileThenSaves() throws Exception {
        setCurrent(sample());
        // The four resource arrays give each track's path, title, description and type; with
        // SAVE_AFTER_EXPANDING the last answer is PLAYLIST_SAVED, following PLAYLIST_EXPANDED.
        Intent expand = request("EXPAND", "expanded")
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        assertEquals("PLAYLIST_SAVED", answer(expand));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
        Playlist expanded = current();
        // The expanded playlist is the very object also placed in AudioService's static field.
        assertSame(expanded, AudioService.playlist);
        // The expansion keeps the source playlist's id.
        assertEquals("pl-1", expanded.id);
        assertEquals(4, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(3);
        assertEquals(Arrays.asList("/sdcard/Music/kenari_isian.mp3", "Kenari Isian", "Song for training", "audio/mpeg"),
                Arrays.asList(last.path, last.title, last.description, last.trackType));
        // each module copies its own part of the source's metadata
        assertEquals(player ? 0 : 7, expanded.dateAdded);
        assertEquals(player ? 1 : 0, expanded.durations.size());
        // The status persisted after expand-and-save is SAVED.
        assertEquals(PlaylistStatus.SAVED, status());

        // Reading the file back confirms that the save wrote all four tracks.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(Host.application(), "expanded");
        assertEquals(4, file.getPlaylist(Host.application()).tracks.size());

        // With no current playlist, the expansion answers ERROR_EXPANDING.
        setCurrent(null);
        assertEquals("ERROR ERROR_EXPANDING", answer(expand));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrent(sample());
        assertEquals("PLAYLIST_SAVED", answer(request("SAVE", "out")));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(Host.application(), "out");
        assertEquals("A", file.getPlaylist(Host.application()).tracks.get(0).title);

        // An empty filename fails even with a current playlist, and a null current playlist fails
        // too, both as ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", answer(request("SAVE", "")));
        setCurrent(null);
        assertEquals("ERROR ERROR_SAVING", answer(request("SAVE", "out")));
        // After the failed saves, the manager must no longer report a save in progress.
        assertFalse(player ? Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.isSavingOrExpanding(Host.application())
                : Audioplayer_1608033942_a5fe48864f_PlaylistManager.isSaving(Host.application()));
    }

    private static void handle(IntentService service, Intent intent) {
        // Calls onHandleIntent directly on the same instance, so the cancel delivered through
        // onStartCommand is still in effect when each job runs.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    @Test
    public void cancelEndsTheLoadOrExpansionUnderWay() throws Exception {
        new Playlist.PlaylistFile(sample()).save(Host.application(), "saved");
        setCurrent(sample());
        IntentService service = player ? new Audioplayer_1608034824_0c8a4d85bc_PlaylistManager()
                : new Audioplayer_1608033942_a5fe48864f_PlaylistManager();
        // create() attaches the service before onStartCommand; the service is never destroyed
        // here.
        IntentServiceController.of(service, null).create();
        service.onStartCommand(request("CANCEL", "saved"), 0, 1);

        // The load of an existing file ends as CANCELLED_LOADING instead of loading.
        handle(service, request("LOAD", "saved"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        handle(service, request("EXPAND", ""));
        Host.idle();
        // Both cancelled jobs answer with the ERROR action.
        assertEquals(Arrays.asList("ERROR", "ERROR"), host.actions());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // An expander cancelled before addTracks adds nothing, so build() yields an empty
        // playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        expander.addTracks(new String[]{"/a"}, new String[]{"A"}, new String[]{""}, new String[]{""});
        assertTrue(expander.isCancelled());
        assertEquals(0, expander.build().tracks.size());
    }
}
