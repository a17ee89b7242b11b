/*
 * Runs playlist jobs for the audio player on an IntentService worker thread, one intent at a time.
 * The intent's action picks a job: load a playlist file, expand the current playlist from
 * string-array resources, or save the current playlist. Each job records its progress as a
 * LoadStatus, both in a field and in a private SharedPreferences file, so the static helpers can
 * check it from an activity. Results go out as local broadcasts, and a loaded or expanded playlist
 * is kept in the static currentPlaylist, which later expand and save jobs read. Cancel requests
 * are handled in onStartCommand, which sets flags that the worker checks after a load or an
 * expansion.
 */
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

public class Audioplayer_1587680145_b8a3dcac0f_PlaylistManager extends IntentService {
    /**
     * These action strings choose the branch in onHandleIntent. ACTION_CANCEL is acted on earlier,
     * in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.torvevio.jilljillala.PlaylistManager.extra.FILENAME";
    /**
     * The maximum age is read as a long. A value of 0 turns off the age check in loadPlaylist. If
     * the extra is absent, the age defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torvevio.jilljillala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.jilljillala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.torvevio.jilljillala.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.torvevio.jilljillala.PlaylistManager.extra.STATUS";
    /**
     * This is the preference key under which setStatus stores the LoadStatus name and from which
     * readStatus reads it.
     */
    private static final String STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used as the default maximum age of a loaded playlist.
     */
    private static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;
    private static final String PREFS_NAME = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f.PlaylistManager";
    /**
     * The prefix ends with a dot, so a caller of getKeyPrefix can append a name directly.
     */
    private static final String KEY_PREFIX = "com.torvevio.jilljillala.Audioplayer_1587680145_b8a3dcac0f" +
                            ".PlaylistManager" +
                            ".";
    /**
     * The main thread sets this flag in onStartCommand and the worker thread reads it, hence
     * volatile. Once set, it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. Error and not-loaded broadcasts send its name to
     * receivers.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * The loader and expander are kept in fields so that onStartCommand and onDestroy, running on
     * the main thread, can cancel the job the worker is running.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * This field is static, so it outlives any one service instance. LOAD and EXPAND set it,
     * EXPAND and SAVE read it, and getCurrentPlaylist exposes it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1587680145_b8a3dcac0f_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1587680145_b8a3dcac0f_PlaylistManager.class.getSimpleName());
    }

    /**
     * The maximum age is set to 0, so a load started from this intent accepts a playlist with any
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587680145_b8a3dcac0f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getKeyPrefix() {
        return  KEY_PREFIX;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
     * an error broadcast that carries no playlist id. An IOException ends the same way. Only a
     * successful save returns early, after setting SAVED and broadcasting.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Assigning the field makes the loader visible to onStartCommand. onDestroy, by
            // contrast, leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager, and it is created before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The method returns null when the playlist is stale, missing, failed or cancelled, and sets
     * the matching status in all but the cancelled case. There the status stays LOADING until
     * onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the load
                // started, not from when it finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, with a maximum age of 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the age is 90,000,000, which exceeds the maximum and gives
                    // STALE.
                    long ageMillis = now - playlistLoader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The check reads the persisted status, so it works from any component with a context. An
     * expansion in progress also counts as loading.
     */
    static boolean isLoading(ContextWrapper activity) {
        LoadStatus currentStatus = readStatus(activity);
        return (currentStatus == LoadStatus.LOADING || currentStatus == LoadStatus.EXPANDING);
    }

    private void broadcastError(String filename, String originalPlaylistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure occurred from the status name, for example ERROR_SAVING,
        // CANCELLED_LOADING or ERROR_EXPANDING.
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * A missing key gives UNKNOWN. A stored name that is not a LoadStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The status is written to the field and to preferences together, so readStatus in another
     * component sees the same value.
     */
    private void setStatus(LoadStatus value) {
        status = value;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current when setStatus
                // returns. Every caller runs on the worker thread.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while an earlier job is still running. super still queues the cancel intent, and its
        // branch in onHandleIntent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its cancelMode field. The expander is
                    // cancelled through its cancel method.
                    playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted when the service is destroyed. A pending or running
        // load is cancelled, and so is any pending or running expansion.
        if (status != LoadStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (playlistExpander != null && (playlistExpander.isPending()
                                        || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        LoadStatus currentStatus = readStatus(activity);
        // This is true only while a save or an expansion holds the persisted status.
        return (currentStatus == LoadStatus.SAVING || currentStatus == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == LoadStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the worker thread, and intents are handled one after another in the order
        // they arrived.
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is dropped and currentPlaylist keeps its old value. AudioService may
                // already have received that playlist inside loadPlaylist.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notifyIntent);
                } else {
                    // The status sent here explains the failure, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_STATUS, status.name());
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifyIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // This takes a snapshot of the static playlist. If it is null, nothing has been
                // loaded, and expansion fails with ERROR_EXPANDING and a null id.
                final Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;
                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                // A missing resource id reads as 0. All four ids are passed to getStringArray
                // below.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save. A null filename still passes this check,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // This handles a cancel that arrived before expansion started.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    playlist = null;
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander is built from only the id and name, so the remaining
                            // metadata is copied from the original playlist.
                            playlistExpander.description = originalPlaylist.description;
                            playlistExpander.image = originalPlaylist.image;
                            playlistExpander.creator = originalPlaylist.creator;
                            playlistExpander.category = originalPlaylist.category;
                            playlist = playlistExpander.withTemplates(files, titles, descriptions, trackTypes).expand();
                        }
                    }
                }
                // A cancel during expansion takes precedence over any playlist that expand
                // returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is given the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing currentPlaylist means a later SAVE or EXPAND works on the expanded
                    // playlist.
                    currentPlaylist = playlist;
                    notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notifyIntent);
                    // The save comes after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. A null currentPlaylist
                // or a missing filename ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
