/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a LoadStatus in a volatile
 * field and also writes it to private SharedPreferences, so the static helpers can report progress
 * to other components. Load and expand results go to AudioService and into a process-wide static
 * playlist, which a later save request writes out. Cancel intents are acted on in onStartCommand
 * on the main thread, so they reach the running loader or expander at once instead of waiting in
 * the queue.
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

public class Audioplayer_1603235481_f40a526408_PlaylistManager extends IntentService
{
	/**
	 * Extra keys shared by request intents and the broadcasts sent back; EXTRA_STATUS carries a
	 * LoadStatus constant name.
	 */
	private static final String EXTRA_FILENAME = "com.torvevio.jilljillala.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.torvevio.jilljillala.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torvevio.jilljillala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.jilljillala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.torvevio.jilljillala.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.jilljillala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408.PlaylistManager.broadcast.ERROR";
	private static final String PKG = "com.torvevio.jilljillala.Audioplayer_1603235481_f40a526408";
	private static final String PREFS_NAME = PKG + ".PlaylistManager";
	/**
	 * Every action and broadcast string above starts with this prefix; the extra keys do not.
	 */
	private static final String PREFIX = PKG + ".PlaylistManager.";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Default maximum age when a load intent has no max-age extra; 24*60*60*1000 = 86,400,000 ms
	 * fits in an int, so the product does not overflow.
	 */
	private static final long STALENESS_WINDOW_MILLISECS = 24*60*60*1000; // 24 hours

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by handleActionCancel and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * The latest worker objects, kept in fields so the main thread can cancel them from
	 * handleActionCancel or onDestroy while onHandleIntent is still using them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	// The current playlist is shared through a process-level global variable.
	private static Playlist currentPlaylist;

	public Audioplayer_1603235481_f40a526408_PlaylistManager()
	{
		super("Audioplayer_1603235481_f40a526408_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING, so a save in progress is not interrupted; the
		// expander is cancelled in every state.
		if (status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread, so the cancel takes effect while a worker job is still
			// running. super still queues the intent, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				handleActionCancel(intent);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour window; createLoadIntent sends 0,
				// which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALENESS_WINDOW_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Any cancel flag wins over the load result, so a playlist read just before the
				// cancel is dropped and no loaded broadcast is sent.
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastLoadedPlaylist(filename, playlist);
				} else {
					// Reached with status NOT_FOUND, STALE or ERROR_LOADING, or with LOADING after
					// a silent cancel; the broadcast carries that status.
					broadcastNotLoadedPlaylist(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				// Reads the shared static once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expansion.
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String inputPlaylistId = inputPlaylist.id;

				// Resource ids of string arrays that supply the templates; a missing extra gives
				// 0.
				final int fileUrlTempl = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTitleTempl = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int trackDescTempl = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeTempl = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off. A null filename passes this test, so if
				// the flag is set, savePlaylist ends with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else {
					expandedPlaylist = inputPlaylist == null ? null
							: expandPlaylist(getResources(), inputPlaylist, fileUrlTempl, trackTitleTempl, trackDescTempl, trackTypeTempl);
				}

				// A cancel during expansion is reported even if expand returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
				else if (expandedPlaylist != null) {
					// Order: status, AudioService, then the broadcast that also sets
					// currentPlaylist, and only then the optional save.
					setStatus(LoadStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					broadcastExpandedPlaylist(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The playlist comes from the static, set by an earlier load or expand or by
				// setCurrentPlaylist; if it is null, the save reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	private void handleActionCancel(Intent intent)
	{
		cancelled = true;
		if (loader != null) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (expander != null) {
			expander.cancel();
		}
		// Stops the service; onDestroy then cancels the loader or expander again unless a save is
		// running.
		stopSelf();
	}

	/**
	 * Success returns early after SAVED and a saved broadcast. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast. The new
	 * loader is stored in the field, so onDestroy sees it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(LoadStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex) {
				// fallthrough
				ex.printStackTrace();
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough. Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or with
	 * LOADING left unchanged after a silent cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return playlist;
		}

		try {
			// Taken before the load, so the time spent reading does not count toward the age.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// Example: with the default 86,400,000 ms, a file stamped 90,000,000 ms before now
				// is STALE. A timestamp in the future gives a negative age and is also STALE,
				// unless maxAgeMillisecs is 0 or less, which accepts any age.
				if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
					playlist = loader.readPlaylist(this);

					setStatus(LoadStatus.FRESH);

					// AudioService is told here, before onHandleIntent checks for a cancel and
					// before the broadcast sets currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(LoadStatus.STALE);
				}
			}
			else if (loader.hasFailed()) {
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException ex) {
			setStatus(LoadStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			// fallthrough
			ex.printStackTrace();

			setStatus(LoadStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void broadcastLoadedPlaylist(String filename, Playlist playlist)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is only replaced when a loaded playlist is broadcast, not when a
			// load fails or is cancelled.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoadedPlaylist(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Copies id, name, creator, image, description and category onto a new expander, then builds
	 * tracks from four template arrays. Each id must name a string array resource; otherwise
	 * getStringArray throws Resources.NotFoundException.
	 */
	private Playlist expandPlaylist(Resources resources, Playlist inputPlaylist, int fileUrlTempl, int trackTitleTempl, int trackDescTempl, int trackTypeTempl)
	{
			Playlist expandedPlaylist = null;

			if (resources == null) {
				return expandedPlaylist;
			}

			expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
			if (expander != null) {
				String[] fileUrlTemplValues = resources.getStringArray(fileUrlTempl);
				String[] trackTitleTemplValues = resources.getStringArray(trackTitleTempl);
				String[] trackDescTemplValues = resources.getStringArray(trackDescTempl);
				String[] trackTypeTemplValues = resources.getStringArray(trackTypeTempl);

				expander.creator = inputPlaylist.creator;
				expander.image = inputPlaylist.image;
				expander.description = inputPlaylist.description;
				expander.category = inputPlaylist.category;

				expandedPlaylist = expander
					.withTemplates(fileUrlTemplValues, trackTitleTemplValues, trackDescTemplValues, trackTypeTemplValues).expand();
			}

			return expandedPlaylist;
	}

	private void broadcastExpandedPlaylist(Playlist playlist)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status; filename and playlist id are added only when non-null, so
	 * receivers must allow for either one being missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field serves this instance; the preference copy serves readStatus callers in other
	 * components.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		putStatus(STATUS_PREF, status);
	}

	private void putStatus(String key, LoadStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes at once, so readStatus sees the new value as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}

	public static String getActionPrefix()
	{
		return PREFIX;
	}

	/**
	 * Counts EXPANDING as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper callerContext)
	{
		LoadStatus status = readStatus(callerContext);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper callerContext)
	{
		return readStatus(callerContext) == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper callerContext)
	{
		LoadStatus status = readStatus(callerContext);
		// Counts EXPANDING as saving as well as SAVING.
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored value outlives the service
	 * instance, so it is the last status any run set.
	 */
	static LoadStatus readStatus(ContextWrapper callerContext)
	{
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences prefs = callerContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = LoadStatus.valueOf(prefs.getString(STATUS_PREF, LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603235481_f40a526408_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 turns the staleness check off, so any file that loads without failure is
		// FRESH.
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}

}
