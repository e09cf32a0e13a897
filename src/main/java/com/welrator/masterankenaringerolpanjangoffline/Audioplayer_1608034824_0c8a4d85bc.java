/*
 * Shows the playlist's tracks and their tag info. onCreate registers for the playlist manager's
 * broadcasts and then asks it to load PLAYLIST_FILENAME; a missing file leads to expandPlaylist,
 * and a loaded or expanded playlist is copied into tracks for the adapter. A tap clears
 * errorMessage, shows the wait dialog and reads the tags on a new thread, whose results come back
 * to the main thread through postTrackInfo or the error and fallback tasks.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player's screen: the tracks of its playlist in a grid. Tapping a track shows its
 * info (dialog 2) after a wait (dialog 3).
 */
public class Audioplayer_1608034824_0c8a4d85bc extends AppCompatActivity {
    /**
     * The load request and the expand request name this same file, so the expanded playlist is
     * saved where the next run loads it.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_1608034824_0c8a4d85bc.playlist";
    static final String PLAYLIST_ID = "Audioplayer_1608034824_0c8a4d85bc";
    /**
     * Given to each new ColumnGridLayoutManager in onStart.
     */
    static final int BASE_COLUMNS = 2;

    /**
     * Set by TrackInfoListener when the last request failed on a missing or unreadable file.
     */
    String errorMessage;
    /**
     * infoTitle becomes dialog 2's title; the other info fields are formatted into its text by
     * updateTrackInfoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showTrackInfo;
    /**
     * Dialog 2's text, made from the info fields by updateTrackInfoText.
     */
    private String trackInfoText = "";

    private RecyclerView trackList;
    /**
     * The adapter's own list, refilled from the loaded playlist rather than sharing that
     * playlist's list.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    /**
     * The first run finds no playlist file: it makes the playlist from the arrays of res/values,
     * and the playlist manager saves it for the next run.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // LocalBroadcastManager delivers on the main thread, where the adapter's list may
                // be changed.
                tracks.clear();
                // LOADED and EXPANDED both land here; either way the manager's loaded playlist is
                // the one to show.
                tracks.addAll(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.getLoadedPlaylist().tracks);
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        trackList = findViewById(R.id.track_list);
        trackList.setAdapter(new TrackAdapter());
        final IntentFilter filter = new IntentFilter(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so even a quick answer is not missed; unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    /**
     * A new layout manager starts from the base count and follows the setting as it is now, also
     * on the way back from the settings screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, BASE_COLUMNS));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandPlaylist() {
        // The empty playlist, with PLAYLIST_ID and the app's name, becomes the loaded one before
        // the expand request is sent.
        Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.setLoadedPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        final Intent intent = new Intent(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.class);
        intent.putExtra(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1608034824_0c8a4d85bc_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Reads the track's tags off the main thread. A request that gives no info ends in the error
     * toast when the file is missing or unreadable, else in dialog 2 with the title and path only.
     */
    void requestTrackInfo(final AudioItem item) {
        // Cleared first, so an error from an earlier tap cannot pick the error task.
        errorMessage = null;
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Audioplayer_1608034824_0c8a4d85bc owner = Audioplayer_1608034824_0c8a4d85bc.this;
                // run blocks this worker thread; false means no info came, and errorMessage, set
                // meanwhile through the listener, picks the task.
                if (!new TrackInfoRequest(item.path, new TrackInfoListener(owner, item)).run()) {
                    // Both tasks run on the main thread; when run returns true nothing more is
                    // posted from here.
                    runOnUiThread(errorMessage != null ? new TrackInfoErrorTask(owner)
                            : new TrackInfoFallbackTask(owner, item));
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs only the first time an id is shown; later showDialog calls reuse the
        // built dialog until removeDialog discards it, which is why removeTrackInfoDialog is
        // needed.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Hands the info that the request read to a TrackInfoResultHandler on the main thread.
     */
    static void postTrackInfo(Audioplayer_1608034824_0c8a4d85bc owner, AudioItem item, final TrackInfo trackInfo) {
        // The handler is made on the calling thread; only onTrackDetails runs on the main thread,
        // with the captured trackInfo.
        final TrackDetailsCallback callback = new TrackInfoResultHandler(owner, item);
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackDetails(trackInfo);
            }
        });
    }

    /**
     * Makes dialog 2's text from the info fields.
     */
    static void updateTrackInfoText(Audioplayer_1608034824_0c8a4d85bc owner) {
        // The string resource takes artist, album, genre, comment and path in this order; the
        // title is left out, as it is the dialog's title.
        owner.trackInfoText = owner.getString(R.string.track_info_text, owner.infoArtist, owner.infoAlbum,
                owner.infoGenre, owner.infoComment, owner.infoPath);
    }

    /**
     * Discards the old dialog 2, so that it is built again from the new fields.
     */
    static void removeTrackInfoDialog(Audioplayer_1608034824_0c8a4d85bc owner) {
        owner.removeDialog(2);
    }

    /**
     * The track's info is shown: no error of an earlier request stands.
     */
    static void clearErrorMessage(Audioplayer_1608034824_0c8a4d85bc owner) {
        owner.errorMessage = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty subclass.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // A new listener on each bind captures the item now at this position, since holders
            // are reused for other rows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
