/*
 * Shows the current playlist's tracks as a three-column grid and, on a tap, fetches the track
 * through the audio cache, reads its tags and shows them in a dialog. On create it asks
 * AudioplayerPlaylistManager to load the saved playlist; a NOT_LOADED reply makes it expand the
 * shipped resource arrays instead, and a LOADED or EXPANDED reply refills the grid. A tap runs
 * requestTrackInfo, TrackLoader then calls TrackListener, and onTrackLoaded reads tags off the
 * main thread. One of three helper classes then fills the track fields, composes the text and
 * swaps progress dialog 3 for info dialog 2.
 */
package com.torvevio.jilljillala;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid; a tap on a track shows its info.
 * Its nested track helpers, and the other track helper classes, reach its track fields and
 * static methods directly.
 */
public class AudioplayerActivity extends AppCompatActivity {

    /**
     * The same name is loaded on create and written after expanding, so the saved shipped playlist
     * is found on the next start.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";

    private static final int GRID_COLUMNS = 3;

    /**
     * These fields hold the last shown track; composeTrackInfoText joins them in declaration
     * order, errorMessage last.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoReady;
    /**
     * Set by TrackListener only for message codes -3 and -1, cleared at each tap, and shown as the
     * last line of dialog 2.
     */
    String errorMessage;

    /**
     * Read only when dialog 2 is built, so it must be composed before showDialog(2).
     */
    private String trackInfoText = "";
    private TrackLoader trackLoader;
    /**
     * Null until the cache service connects and again after it disconnects; handed to TrackLoader
     * as it stands at the tap.
     */
    private AudioCacheApi audioCache;
    /**
     * Backs the adapter; showTracks replaces its whole content.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(16, 48, 16, 48);
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Each bind sets a fresh listener holding the item at that position, so a recycled
            // cell opens its current track.
            holder.itemView.setOnClickListener(view -> requestTrackInfo(item));
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every other action this receiver is registered for, LOADED or EXPANDED, means the
            // current playlist is ready to show.
            if (AudioplayerPlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandShippedPlaylist();
            } else {
                showTracks();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is the service's ServiceBinder and that its service
            // implements AudioCacheApi.
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);

        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the reply to that load cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // BIND_AUTO_CREATE starts the cache service if it is not running; the binding is released
        // in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The request in flight is ended first, then the receiver and binding are released.
        stopTrackLoader(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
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

    @Override
    protected Dialog onCreateDialog(int id) {
        // The built dialog keeps trackInfoText as it was then; later showDialog(2) calls reuse it
        // until removeDialog(2) runs.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Shown while a track is fetched and read; each result path removes it.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private void showTracks() {
        // Cleared first, so a null current playlist leaves an empty grid rather than the old
        // tracks.
        tracks.clear();
        Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * First start: the shipped playlist is expanded and saved, so the next start loads it.
     */
    private void expandShippedPlaylist() {
        // An empty playlist named from string resources is made current before the expand request
        // fills it with tracks.
        AudioplayerPlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
        Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void requestTrackInfo(AudioItem item) {
        // Only one request is kept in flight: the previous one is stopped before a new one starts.
        stopTrackLoader(this);
        // Cleared so a message from an earlier track does not show for this one.
        errorMessage = null;
        showDialog(3);
        // TrackListener ties this request to the tapped item; the loader is kept so
        // stopTrackLoader can end it.
        trackLoader = new TrackLoader(this, audioCache, item.path, new TrackListener(this, item));
        trackLoader.start();
    }

    /**
     * The track is in the cache (or could not be had, with no result): its tags are read off the
     * main thread and shown in dialog 2.
     */
    static void onTrackLoaded(final AudioplayerActivity activity, final AudioItem item, final Result result) {
        // A null result still shows dialog 2, with the item's own title and description.
        if (result == null) {
            new NoTrackInfoRunnable(activity, item).run();
            return;
        }
        // An exception from the read is returned rather than thrown, so onPostExecute, on the main
        // thread, can choose the failure path.
        new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... paths) {
                try {
                    return TrackInfo.read(paths[0]);
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object info) {
                if (info instanceof Exception) {
                    new TrackInfoFailedRunnable(activity).run();
                } else {
                    // A null TrackInfo from read still reaches the listener, which then clears
                    // artist, album and genre.
                    new TrackInfoListener(activity, item).onTrackInfo((TrackInfo) info);
                }
            }
        }.execute(result.path);
    }

    /**
     * Composes dialog 2's text from the track fields.
     */
    static void composeTrackInfoText(AudioplayerActivity activity) {
        StringBuilder text = new StringBuilder();
        // Null and empty entries are skipped and the rest joined by newlines. Example: title
        // "Song", artist "", album "LP", errorMessage null gives "Song\nLP".
        for (String line : new String[] {activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackDescription, activity.errorMessage}) {
            if (line != null && line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        activity.trackInfoText = text.toString();
    }

    /**
     * Removes dialog 2, so that the next showDialog(2) builds it anew with the new text.
     */
    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    /**
     * Ends the track request in flight.
     */
    static void stopTrackLoader(AudioplayerActivity activity) {
        // Nulling the field makes repeat calls do nothing, so each result path may call it.
        if (activity.trackLoader != null) {
            activity.trackLoader.stop();
            activity.trackLoader = null;
        }
    }

    /**
     * Binds a track load for one AudioItem to the activity.
     */
    static final class TrackListener implements TrackLoader.Listener {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackListener(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
            this.activity = audioplayerActivity;
            this.item = audioItem;
        }

        @Override // TrackLoader.Listener
        public final void onResult(Result result) {
            // Null results are passed on too; onTrackLoaded turns them into the no-info path.
            AudioplayerActivity.onTrackLoaded(this.activity, this.item, result);
        }

        @Override // TrackLoader.Listener
        public final void onMessage(String message, int code) {
            // Only codes -3 and -1 are kept as errorMessage. Any other code is dropped.
            if (code == -3 || code == -1) {
                this.activity.errorMessage = message;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoListener(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
            this.activity = audioplayerActivity;
            this.item = audioItem;
        }

        @Override // TrackInfoCallback
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.activity.removeDialog(3);
            AudioplayerActivity.removeTrackInfoDialog(this.activity);
            // Title and description always come from the item, never from trackInfo.
            this.activity.trackTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackGenre = trackInfo.genre;
            } else {
                // Cleared so that values from a previous track do not carry over.
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            AudioplayerActivity.composeTrackInfoText(this.activity);
            // Set before stopTrackLoader and showDialog(2) run.
            this.activity.trackInfoReady = true;
            AudioplayerActivity.stopTrackLoader(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Fills the same fields as the track-info callback but with no track info.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem item;

        NoTrackInfoRunnable(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
            this.activity = audioplayerActivity;
            this.item = audioItem;
        }

        @Override // java.lang.Runnable
        public final void run() {
            // The progress dialog goes, and dialog 2 is dropped so showDialog(2) below builds it
            // with the new text.
            this.activity.removeDialog(3);
            AudioplayerActivity.removeTrackInfoDialog(this.activity);
            // Unlike the callback, this calls stopTrackLoader before the fields are filled.
            AudioplayerActivity.stopTrackLoader(this.activity);
            this.activity.trackTitle = this.item.title;
            // Artist, album, genre and comment are always cleared here.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            AudioplayerActivity.composeTrackInfoText(this.activity);
            this.activity.trackInfoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Path for a tag read that threw: only the progress dialog is removed and a toast is shown, so
     * dialog 2 does not appear.
     */
    static final class TrackInfoFailedRunnable implements Runnable {
        final AudioplayerActivity activity;

        TrackInfoFailedRunnable(AudioplayerActivity audioplayerActivity) {
            this.activity = audioplayerActivity;
        }

        @Override // java.lang.Runnable
        public final void run() {
            // The track fields and trackInfoReady are left unchanged here.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
