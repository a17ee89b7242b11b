/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents from the ACTION_ and
 * EXTRA_ constants, and onHandleIntent dispatches them. A load reads and age-checks a file, an
 * expansion fills a template expander from string-array resources, and a save writes a playlist
 * out. Every status change goes both to the volatile status field and to private
 * SharedPreferences, so the static helpers can read it from any context. The last loaded or
 * expanded playlist lives in the static currentPlaylist, which a later SAVE or EXPAND uses, while
 * CANCEL is handled in onStartCommand on the main thread so it can reach work already running on
 * the worker.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService {
	
	
	/**
	 * Shared across instances and threads: it is set by a successful load or expansion or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE. It is null until one of those runs.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker thread after a load and
	 * before an expansion; volatile so the worker sees the change. Nothing in this class clears it
	 * again.
	 */
	private volatile boolean cancelled;

	/**
	 * The file helper of the current load or save, kept so that onStartCommand and onDestroy can
	 * set its cancel mode from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * The expander of the running expansion, kept so that onStartCommand or onDestroy can cancel
	 * it from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status set by this instance; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public AudioplayerPlaylistManager() {
		// The string passed to super names the worker thread.
		super("Audioplayer_1587680145_615b69d726_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent that accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means any age
		return i;
	}

	/**
	 * Opens and parses filename, returning the playlist or null, and leaves the reason for a null
	 * in the status: ERROR_LOADING, STALE or NOT_FOUND, or no change if the open was cancelled.
	 * Example: with maxAgeMillis of 86,400,000 and a file stamped 90,000,000 ms ago, the age
	 * exceeds the limit and the result is STALE. A timestamp in the future gives a negative age
	 * and is also STALE.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if ( this.playlistFile != null ) {
			try {
				// get the current time to compute the age of the file:
				long now = System.currentTimeMillis();
				// The time is read before this call, so the time spent opening the file does not
				// count towards its age.
				this.playlistFile.load(this, filename);
				// A failed open is ERROR_LOADING. A cancelled one returns null without a status
				// change, and onHandleIntent reports CANCELLED_LOADING.
				if ( this.playlistFile.isCancelled() || this.playlistFile.hasFailed() ) {
					if ( this.playlistFile.hasFailed() ) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// reject files with a negative age or older than maxAgeMillis (if maxAgeMillis > 0)
				long age = now - this.playlistFile.timestamp;
				if ( maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis) ) {
					setStatus(LoadStatus.STALE);
					return playlist;
				}

				// actually parse the playlist:
				playlist = this.playlistFile.readPlaylist(this);
				// FRESH is set before AudioService.onPlaylistLoaded runs; onHandleIntent stores
				// the playlist in currentPlaylist later, and only if no cancel was seen.
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch ( FileNotFoundException fnf ) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}		
		return playlist;
	}

	/**
	 * Reads the status from the same preferences file that writeStatus uses, so it reflects the
	 * service's last step even from another component. It returns UNKNOWN if nothing was ever
	 * written.
	 */
	static LoadStatus readStatus(ContextWrapper ctx) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager", MODE_PRIVATE);
		if ( prefs != null && prefs.contains("STATUS") ) {
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException all end as ERROR_SAVING, with an error broadcast that carries
	 * the filename.
	 */
	private void save(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(LoadStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if ( this.playlistFile == null ) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Common prefix of all the ACTION_ strings.
	 */
	public static String actionPrefix() {
		return "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		AudioplayerPlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Keeps the in-memory field and the stored copy in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus (LoadStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Sends an ERROR broadcast whose EXTRA_STATUS is the current status, so setStatus must be
	 * called first. The filename and id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if ( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the stored status is current before the worker moves on to
	 * its next step.
	 */
	private void writeStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, not a live instance, so they report the last status
	 * written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class sends through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// stop running work, unless a save is in progress
		if ( this.status != LoadStatus.SAVING && this.playlistFile != null
				&& (this.playlistFile.isRunning() || this.playlistFile.isPending()) ) {
			this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		// The expander is cancelled whatever the status, even while a save runs.
		if ( this.expander != null && (this.expander.isRunning() || this.expander.isPending()) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// The return value indicates what semantics the system should use for the service's current started state.
		if ( intent != null ) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so CANCEL takes effect here at once instead of waiting behind queued
			// intents. The intent is still passed on to super, and onHandleIntent ignores it.
			if ( ACTION_CANCEL.equals(action) ) {
				this.cancelled = true;
				if ( this.playlistFile != null ) {
					this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if ( this.expander != null ) {
					this.expander.cancel();
				}
				// stopSelf asks the system to stop the service, so onDestroy follows.
				stopSelf();
			}
		}	
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to MILLISECONDS_PER_DAY; a value of 0 or below turns
				// off the age check in load.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

				final Playlist playlist;
				if ( filename == null || "".equals(filename) ) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					playlist = load(filename, maxAgeMilliSecs);
					// broadcast the result only if nothing was cancelled
					if ( !this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) 
							&& (this.expander == null || !this.expander.isCancelled()) ) {
						// The status explains why: STALE, NOT_FOUND or ERROR_LOADING.
						if ( playlist == null ) {
							// Receivers get the reason for the failure from EXTRA_STATUS, which is
							// copied from the status that load left.
							Intent result = new Intent();
							result.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(EXTRA_STATUS, this.status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(result);
						}
						else {
							if ( playlist != null ) {
								Intent result = new Intent();
								result.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared current one only here,
								// after the cancel checks, so a cancelled load never replaces it.
								currentPlaylist = playlist;
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(result);
							}
						}
					}
					else {
						// Any of the three cancel signals leads here, even if load returned a
						// playlist; that playlist is then not stored in currentPlaylist.
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					return;
				}
			}
			else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(LoadStatus.EXPANDING);
				// The static is read once into a local, so the whole expansion works on one
				// playlist even if another thread replaces currentPlaylist meanwhile.
				final Playlist playlistInvar = currentPlaylist;
				if ( playlistInvar == null ) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistInvar.id;
				// Each of these four extras names a string-array resource that withTemplates uses
				// as a template, so callers must supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after the expansion needs both the flag and a filename that is not empty.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				final Playlist expanded;
				// A CANCEL seen before the work starts reports CANCELLED_EXPANDING with the source
				// playlist's id.
				if ( this.cancelled ) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistInvar.id);
					expanded = null;
					return;
				}
				else if ( playlistInvar != null ) {
					final Resources res = getResources();
					if ( res != null ) {
						this.expander = new Playlist.PlaylistExpander(playlistInvar.id, playlistInvar.name);
						if ( this.expander != null ) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander takes the source's id and name in its constructor and
							// its remaining metadata here.
							this.expander.description = playlistInvar.description;
							this.expander.image = playlistInvar.image;
							this.expander.creator = playlistInvar.creator;
							this.expander.category = playlistInvar.category;
							expanded = this.expander.withTemplates(files, titles, descriptions, trackTypes).expand();
						}
						else {
							expanded = null;
						}
					}
					else {
						expanded = null;
					}
				}
				else {
					expanded = null;
				}
				// the expansion was cancelled while running
				if ( this.expander != null && this.expander.isCancelled() ) {
					// This is checked before the null test on expanded, so a cancelled expansion
					// reports CANCELLED_EXPANDING even if it returned a playlist.
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if ( expanded != null ) {
					setStatus(LoadStatus.EXPANDED);
					// AudioService is told before the broadcast, and currentPlaylist is replaced
					// so that a later SAVE writes the expanded list.
					AudioService.onPlaylistExpanded(expanded);
					if ( expanded != null ) {
						Intent result = new Intent();
						result.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						this.broadcaster.sendBroadcast(result);
					}
					if ( saveAfterExpanding ) {
						// save sets SAVING and then SAVED or ERROR_SAVING, so after this path the
						// stored status is no longer EXPANDED.
						save(expanded, filename);
					}
				}				
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ( ACTION_SAVE.equals(action) ) {
				// SAVE writes whatever currentPlaylist holds; if nothing was loaded or expanded,
				// save reports ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(playlist, filename);
			}
			else if ( ACTION_CANCEL.equals(action) ) {
				// nop, see onStartCommand(Intent, int, int)
			}
		}
	}

	// names specific for playlistmanager:
	public static final String ACTION_LOAD = "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names.
	 */
	public static final String EXTRA_STATUS = "com.torvevio.jilljillala.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.torvevio.jilljillala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torvevio.jilljillala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.jilljillala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.torvevio.jilljillala.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Broadcast actions sent through the local broadcaster, each with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.torvevio.jilljillala.Audioplayer_1587680145_615b69d726.PlaylistManager.broadcast.ERROR";
	/**
	 * Default maximum age for a LOAD intent without the extra: 1000 × 60 × 60 × 24 = 86,400,000
	 * ms.
	 */
	private static final long MILLISECONDS_PER_DAY = 1000L * 60L * 60L * 24L;
}
