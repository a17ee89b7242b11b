package com.torvevio.jilljillala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests on the IntentService worker thread. Cancel is handled on the
 * main thread in onStartCommand, which is why the fields it shares with the worker are volatile.
 * Status is also written to SharedPreferences so other components can read it through readStatus.
 */
public class Audioplayer_1587680145_0d6e57b3e6_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names only. The EXTRA_ names use a different fixed prefix,
     * so the two must not be assumed to match.
     */
    public static String getPrefix() {
        return "com.torvevio.jilljillala.Audioplayer_1587680145_0d6e57b3e6.PlaylistManager.";
    }

    /**
     * Status of the current loading, expanding or saving request.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Manager for broadcasting messages to other app components.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True once a cancel action has been received, false otherwise.
     */
    private volatile boolean cancelled;
    /**
     * Playlist file used by the current load or save operation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander of the playlist that is being expanded.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The playlist that has most recently been loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the action triggering loading of playlist data.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    /**
     * Name of the action triggering expansion of the current playlist.
     */
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    /**
     * Name of the action triggering saving of playlist data.
     */
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    /**
     * Name of the action triggering cancellation of an ongoing operation.
     */
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    /**
     * Name of the action sent when playlist data has been loaded.
     */
    public static final String PLAYLIST_LOADED_ACTION =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Name of the action sent when playlist data could not be loaded.
     */
    public static final String PLAYLIST_NOT_LOADED_ACTION =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Name of the action sent when the playlist has been expanded.
     */
    public static final String PLAYLIST_EXPANDED_ACTION =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Name of the action sent when playlist data has been saved.
     */
    public static final String PLAYLIST_SAVED_ACTION =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Name of the action sent when an error has occurred loading, expanding or saving a playlist.
     */
    public static final String ERROR_ACTION =
            getPrefix() + "broadcast.ERROR";
    /**
     * Name of the extra holding maximum age of playlist data held in an existing file.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torvevio.jilljillala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the extra holding the current status.
     */
    public static final String EXTRA_STATUS =
            "com.torvevio.jilljillala.PlaylistManager.extra.STATUS";
    /**
     * Name of the extra holding the playlist filename specified in the action or broadcast.
     */
    public static final String EXTRA_FILENAME =
            "com.torvevio.jilljillala.PlaylistManager.extra.FILENAME";
    /**
     * Name of the extra holding the id of the playlist in question.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.torvevio.jilljillala.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the extra holding the string array resource id of the track files.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.torvevio.jilljillala.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Name of the extra holding the string array resource id of the track titles.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.torvevio.jilljillala.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Name of the extra holding the string array resource id of the track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torvevio.jilljillala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Name of the extra holding the string array resource id of the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torvevio.jilljillala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the extra telling whether the playlist is saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torvevio.jilljillala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age (in milliseconds) of playlist data held on the device.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours

    /**
     * Constructs a new PlaylistManager.
     */
    public Audioplayer_1587680145_0d6e57b3e6_PlaylistManager() {
        // The simple class name becomes the name of the worker thread.
        super(Audioplayer_1587680145_0d6e57b3e6_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent that can be used to trigger loading of the specified playlist.
     *
     * @param context  Context that will be used to start the service.
     * @param filename Name of the playlist file to be loaded.
     * @return An Intent that can be used to trigger loading of the specified data.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename
    ) {
        // Max age is always 0 here, which loadPlaylist treats as accepting data of any age. The
        // 24-hour default applies only to load intents that omit the extra.
        return new Intent(
                Audioplayer_1587680145_0d6e57b3e6_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1587680145_0d6e57b3e6_PlaylistManager.class
        ).putExtra(
                Audioplayer_1587680145_0d6e57b3e6_PlaylistManager.EXTRA_FILENAME,
                filename
        ).putExtra(
                Audioplayer_1587680145_0d6e57b3e6_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L
        );
    }

    /**
     * Loads the specified playlist if it exists and has been updated less than
     * {@code maxAgeMillis} ago.
     *
     * @param fileName      Name of the file to load playlist data from.
     * @param maxAgeMillis  Maximum age of the data held in the specified file for it to be used.
     *                      A value of zero or less accepts data of any age.
     * @return              The loaded playlist, or null if none was loaded.
     */
    private Playlist loadPlaylist(
            final String fileName,
            long maxAgeMillis
    ) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A failed read is ERROR_LOADING. A cancelled one returns null and leaves the
                // status to onHandleIntent, which reports CANCELLED_LOADING.
                if (!playlistFile.isCancelled()
                        && !playlistFile.hasFailed()) {
                    // A timestamp in the future gives a negative age and counts as stale. Example:
                    // with a max age of 1000 ms and a timestamp 1500 ms before now, the age is
                    // 1500, so the status is STALE and null is returned.
                    final long fileAge = (now - playlistFile.timestamp);
                    if (maxAgeMillis > 0
                            && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(
                                playlist
                        );
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException f) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O errors.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException i) {
                i.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Attempts to read the current load status from shared preferences, default to
     * {@code LoadStatus.UNKNOWN}.
     *
     * @return Current load status.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Must use the same preferences name and "STATUS" key as saveStatus. valueOf throws if the
        // stored text is not a LoadStatus constant name.
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.torvevio.jilljillala.Audioplayer_1587680145_0d6e57b3e6.PlaylistManager", Context.MODE_PRIVATE
        );
        if (preferences != null && preferences.contains("STATUS")) {
            status = LoadStatus.valueOf(
                    preferences.getString("STATUS", LoadStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Returns the playlist that has most recently been loaded or expanded.
     *
     * @return the playlist that has most recently been loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param current The new current playlist.
     */
    static void setCurrentPlaylist(Playlist current) {
        // Any thread can replace this. The expand branch of onHandleIntent copies it to a local
        // before using it.
        currentPlaylist = current;
    }

    /**
     * Tests if the most recent load status indicates playlist expanding is in progress.
     *
     * @return True if the most recent load status indicates playlist expanding is occurring.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Tests if the most recent load status indicates playlist data loading or playlist
     * expanding is in progress.
     *
     * @param contextWrapper Context that will be used.
     * @return True if the most recent load status indicates playlist data loading or playlist
     *      expanding is occurring.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Tests if the most recent load status indicates playlist data saving or playlist
     * expanding is in progress.
     *
     * @param contextWrapper Context that will be used.
     * @return True if the most recent load status indicates playlist data saving or playlist
     *      expanding is occurring.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Saves the specified playlist file to storage.
     *
     * @param playlist  Playlist file to be saved.
     * @param filename  Name of the file to save playlist data in.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error path below runs only on rejected input or an
                // IOException.
                return;
            } catch (final IOException i) {
                i.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the new status value and persists it to the {@code SharedPreferences} store.
     */
    private void setStatus(final LoadStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read it for
        // EXTRA_STATUS.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Stores the specified key-value pair to {@code SharedPreferences}.
     *
     * @param key   preference key.
     * @param value preference value.
     */
    private void saveStatus(final String key, final LoadStatus value) {
        final SharedPreferences preferences =
                getSharedPreferences("com.torvevio.jilljillala.Audioplayer_1587680145_0d6e57b3e6.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                // value.name() is the text that readStatus parses back with valueOf.
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns. This blocks the calling thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename   Name of the file associated with the playlist.
     * @param playlistId The id of the playlist in question.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        {
            intent.setAction(ERROR_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever status the caller set just before, so callers must call setStatus
            // first.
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

    /**
     * Broadcasts that the playlist has been saved to the specified file.
     *
     * @param filename       Name of the file associated with the playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        {
            intent.setAction(PLAYLIST_SAVED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, because every broadcast sent from onHandleIntent goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the file operation is left to finish. Loads are cancelled.
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning()
                        || playlistFile.isPending()) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isRunning()
                    || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(
            final Intent intent
    ) {
        // Called on the worker thread for one intent at a time, in the order they arrive.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so readers see LOADING for the whole
                // request.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist data from file.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // cancelled may have been set by onStartCommand on the main thread while
                    // loadPlaylist was running.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Indicate that the playlist has been loaded.
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                {
                                    broadcast.setAction(PLAYLIST_LOADED_ACTION);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The current playlist is replaced before sending, so
                                    // receivers calling getCurrentPlaylist get the loaded one.
                                    currentPlaylist = playlist;
                                    broadcast.putExtra(EXTRA_FILENAME, filename);
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            {
                                broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status tells receivers why: STALE, NOT_FOUND or
                                // ERROR_LOADING.
                                broadcast.putExtra(EXTRA_STATUS, status.name());
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                // The local copy keeps one object for the whole request, even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Audioplayer_1587680145_0d6e57b3e6_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null ) {
                    final String playlistId = currentPlaylist.id;
                    // Resource ids default to 0 when the extra is missing, so callers must supply
                    // all four.
                    final int filesResourceId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0
                    );
                    final int titlesResourceId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0
                    );
                    final int descResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0
                    );
                    final int typesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0
                    );
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist != null ) {
                            // Expand the playlist with the tracks listed in the
                            // given resource arrays.
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while tracks are being added.
                                expander =
                                        new Playlist.PlaylistExpander(
                                                currentPlaylist.id,
                                                currentPlaylist.name
                                        );
                                if (expander != null) {
                                    final String[] filenames = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descResourceId);
                                    final String[] types = resources.getStringArray(typesResourceId);
                                    // Metadata is copied so the expanded playlist keeps the
                                    // current playlist's description, image, author and link.
                                    expander.description = currentPlaylist.description;
                                    expander.image = currentPlaylist.image;
                                    expander.creator = currentPlaylist.creator;
                                    expander.category = currentPlaylist.category;
                                    playlist = expander.withTemplates(filenames, titles, descriptions, types)
                                            .expand();
                                }
                            }
                        }
                    }

                    // The expander field belongs to this instance, so it may still hold one from
                    // an earlier request when no expansion ran here.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(
                                    playlist
                            );
                            if (playlist != null) {
                                // Indicate that the playlist has been expanded.
                                final Intent broadcast = new Intent();
                                {
                                    broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Replaced before sending, so receivers calling
                                    // getCurrentPlaylist see the expanded playlist.
                                    Audioplayer_1587680145_0d6e57b3e6_PlaylistManager.currentPlaylist = playlist;
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            }

                            // Save the playlist to file.
                            if (saveAfterExpanding) {
                                // Saving runs after the expanded broadcast, so receivers hear of
                                // the expansion before PLAYLIST_SAVED or an error.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist. If none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                // Save the current playlist to the specified file.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // No further action is required since the cancel flag is set already.
            }
        }
    }

    @Override
    public int onStartCommand(
            final Intent intent,
            int flags,
            int startId
    ) {
        // Runs on the main thread before the intent is queued. Handling cancel here lets it reach
        // a request that onHandleIntent is still processing.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Never cleared in this instance, so requests queued later in the same instance also
            // see it.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
