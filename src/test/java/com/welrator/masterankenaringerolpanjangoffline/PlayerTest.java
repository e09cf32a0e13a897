/*
 * Runs the player activity end to end under Robolectric. launch() checks that the launcher opens
 * this activity, sets it up and drains the services it starts. The other helpers create empty
 * files, write the player's saved playlist, and read the message of dialog 2. The tests cover the
 * first run versus a saved playlist, the track-info dialog fed by ShadowMediaMetadataRetriever,
 * error toasts, and grid column counts driven by the adaptive-columns setting. setUp resets Host
 * first, so each test starts with a fresh broadcast manager and caches.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    private static ActivityController<Audioplayer_1608034824_0c8a4d85bc> launch() throws Exception {
        Intent launcher = Host.launcherIntent();
        // Pins the manifest's launcher entry to this activity, so the tests exercise what
        // Android's launcher would really open.
        assertEquals(Audioplayer_1608034824_0c8a4d85bc.class.getName(), launcher.getComponent().getClassName());
        ActivityController<Audioplayer_1608034824_0c8a4d85bc> controller =
                Robolectric.buildActivity(Audioplayer_1608034824_0c8a4d85bc.class, launcher).setup();
        // Services started during setup run before returning, so the list shows the playlist they
        // loaded or built.
        Host.runStartedServices();
        return controller;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.track_list);
    }

    private static String file(String name) throws Exception {
        File file = new File(Host.application().getFilesDir(), name);
        // Opening and closing the stream leaves an empty file, truncating any existing one, so the
        // path exists on disk; the shadow retriever's metadata is keyed by this path.
        new FileOutputStream(file).close();
        return file.getPath();
    }

    /**
     * Saves the player's playlist with these tracks, as a first run leaves it.
     */
    private static void savePlaylist(String... paths) throws Exception {
        // The activity's own playlist id and file name make launch() load this playlist instead of
        // building one from resources; each title becomes "Title of " plus the path, which the
        // tests compare against.
        Playlist playlist = new Playlist(Audioplayer_1608034824_0c8a4d85bc.PLAYLIST_ID, "Test");
        for (String path : paths) {
            playlist.tracks.add(new AudioItem(path, "Title of " + path, "", "audio/mpeg"));
        }
        new Playlist.PlaylistFile(playlist).save(Host.application(), Audioplayer_1608034824_0c8a4d85bc.PLAYLIST_FILENAME);
    }

    /**
     * The text of the activity's dialog 2, or "" while it has none.
     */
    private static String trackInfoShown(Audioplayer_1608034824_0c8a4d85bc activity) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        // Gives "" when dialog 2 was never created or is not showing, so polling through
        // trackInfoShows simply waits until it appears.
        return dialog == null || !dialog.isShowing() ? ""
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Callable<Boolean> trackInfoShows(final Audioplayer_1608034824_0c8a4d85bc activity, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return trackInfoShown(activity).contains(text);
            }
        };
    }

    private static final Callable<Boolean> TOAST_SHOWN = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            // True once any toast has been recorded since the last ShadowToast.reset().
            return ShadowToast.getTextOfLatestToast() != null;
        }
    };

    @Test
    public void firstRunListsTheTracksOfResourcesAndTheNextRunLoadsThemSaved() throws Exception {
        RecyclerView list = list(launch().get());
        // With no saved file, the first launch lists the four tracks from resources and leaves the
        // playlist file behind.
        assertEquals(4, list.getChildCount());
        assertEquals("Kenari Ngerol Panjang 1", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(Host.application().getFileStreamPath(Audioplayer_1608034824_0c8a4d85bc.PLAYLIST_FILENAME).exists());

        // Overwrites the file the first launch wrote, so the second launch must show only this one
        // saved track.
        savePlaylist("/sdcard/Music/saved.mp3");
        list = list(launch().get());
        assertEquals(1, list.getChildCount());
        assertEquals("Title of /sdcard/Music/saved.mp3", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void tappingATrackShowsItsTags() throws Exception {
        String path = file("song.mp3");
        // No genre is registered, so the dialog's genre line comes out empty, which the "Genre:
        // \n" check below relies on.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        savePlaylist(path);
        Audioplayer_1608034824_0c8a4d85bc activity = launch().get();

        list(activity).getChildAt(0).performClick();
        // The click shows dialog 3 at once; the tags arrive later via the main looper, so the test
        // waits until dialog 2's text contains the album.
        assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
        Host.await(trackInfoShows(activity, "The Album"));
        String text = trackInfoShown(activity);
        assertTrue(text, text.contains("Artist: The Artist") && text.contains("Genre: \n") && text.contains(path));
        // No title metadata was registered, so infoTitle must come from the playlist entry.
        assertEquals("Title of " + path, activity.infoTitle);
    }

    @Test
    public void aTrackWithoutInfoShowsAnErrorOrItsTitleAndPath() throws Exception {
        String unreadable = file("broken.mp3");
        // The retriever throws for this file, while "/no/such/file.mp3" has no file at all; both
        // must end in the same error toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException("bad"));
        savePlaylist("/no/such/file.mp3", unreadable, "http://127.0.0.1/remote.mp3");
        Audioplayer_1608034824_0c8a4d85bc activity = launch().get();
        String error = activity.getString(R.string.unable_to_get_track_info);

        for (int i = 0; i < 2; i++) {
            // Resetting each round makes TOAST_SHOWN wait for this click's toast rather than the
            // previous one.
            ShadowToast.reset();
            list(activity).getChildAt(i).performClick();
            Host.await(TOAST_SHOWN);
            assertEquals(error, ShadowToast.getTextOfLatestToast());
            // No dialog 3 was ever created for a track that gives an error.
            assertNull(shadowOf(activity).getDialogById(3));
        }
        // Holds the message of the exception thrown for the unreadable file.
        assertEquals("bad", activity.errorMessage);

        // The remote URL has no shadow metadata, yet still shows a dialog with its path and title
        // and an empty artist.
        list(activity).getChildAt(2).performClick();
        Host.await(trackInfoShows(activity, "http://127.0.0.1/remote.mp3"));
        assertEquals("Title of http://127.0.0.1/remote.mp3", activity.infoTitle);
        assertEquals("", activity.infoArtist);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void columnsFollowTheWidthUntilTheSettingIsTurnedOff() throws Exception {
        // The qualifiers give a 1200dp-wide screen, for which four columns are expected while the
        // setting is on.
        ActivityController<Audioplayer_1608034824_0c8a4d85bc> controller = launch();
        Audioplayer_1608034824_0c8a4d85bc activity = controller.get();
        assertEquals(4, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        RecyclerView tracks = list(activity);
        // Detaching and re-adding the list, then idling for its posted layout work, checks that
        // the span count survives re-attachment.
        ViewGroup parent = (ViewGroup) tracks.getParent();
        parent.removeView(tracks);
        parent.addView(tracks);
        Host.idle();
        assertEquals(4, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());

        shadowOf(activity).clickMenuItem(R.id.settings);
        // The settings menu item starts SettingsActivity; building it from that intent places its
        // preference fragment in android.R.id.content.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        RecyclerView preferences = ((PreferenceFragmentCompat) Robolectric.buildActivity(SettingsActivity.class, settings)
                .setup().get().getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        View checkbox = preferences.getChildAt(0);
        TextView title = checkbox.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
        // The title of the first preference must not be limited to a single line.
        assertNotEquals(1, title.getMaxLines());
        // Clicking the checkbox turns "adaptive_columns" from its default of true to false in the
        // default shared preferences.
        checkbox.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("adaptive_columns", true));

        // Returning from settings runs the activity's restart path, where it rereads the setting;
        // with it off, the grid falls back to two columns.
        controller.pause().stop().restart().start().resume();
        Host.idle();
        assertEquals(2, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
    }
}
