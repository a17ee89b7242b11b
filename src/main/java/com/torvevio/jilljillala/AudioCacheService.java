/*
 * Keeps a map from remote URIs to locally cached audio files, starts downloads through the
 * FileDownloader service and follows them through local broadcasts. Requests arrive as bound calls
 * through the binder or as start intents in onStartCommand. Each accepted download is marked
 * QUEUED, handed to FileDownloader and counted in activeDownloads and pendingDownloads; the
 * downloader's replies update the item state and the progress notification, and are relayed as
 * this service's own broadcasts. Maps for each named cache file sit in a static registry that
 * outlives the service, and AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater read and write
 * those files, replying by broadcast. The service stays in the foreground from the first counted
 * download until the count returns to zero, and it saves changes at that point and in onDestroy.
 */
package com.torvevio.jilljillala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the SharedPreferences file that holds the "notfound_" flags; markNotFound writes
     * them and requestMerge reads them.
     */
    private static final String AUDIO_CACHE_SHARED_PREFRENCES_NAME = "AudioCacheService";

    /**
     * Registry of cache maps keyed by cache filename. It is static, so maps survive this service
     * instance. putCacheMap creates it lazily as a ConcurrentHashMap, and until then getCacheMap
     * returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is in cacheMap. It stays empty until switchFile sets it.
     * Download and cancel intents carry it, so the receivers can tell whether a reply still
     * belongs to the map in use.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress, or empty. startSaver skips a second save with the same name,
     * and the saver receiver acts only on replies that match it.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty. startLoader skips a repeat of the same name, and the
     * loader receiver clears it on a matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply.
     */
    private String loadingFilename;
    /**
     * A load to start once the running save replies. Each saver reply that matches savingFilename
     * starts it and clears it, and startLoader also clears it when it starts that same name.
     */
    private String pendingLoadFilename = "";

    /**
     * Wall-clock time of the last SAVED reply that matched savingFilename.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the last item status change, load or merge; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Map in use. The constructor sets it, switchCacheMap and mergeAndDeleteCache replace it, and
     * onDestroy sets it to null, which is why the public accessors check it before use.
     */
    private AudioCacheMap cacheMap;

    /**
     * These four receivers are registered in onCreate and unregistered in onDestroy; while a
     * receiver is registered, its field is non-null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every broadcast and receiver registration here goes through it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Callback for CacheStatusListener
     */
    private AudioCacheApi.CacheStatusListener statusListener;

    /**
     * Used for download notification
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each download start and each
     * progress update rewrites the same builder and the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Maintain number of ongoing downloads
     */
    private int activeDownloads;

    /**
     * list of pending (queued, not yet downloaded) items
     */
    private Set<String> pendingDownloads;

    // Show notification and keep the service in foreground while downloading
    private void showForeground(Notification notification) {
        // Each call adds one to the count; finishDownload subtracts one and leaves the foreground
        // when the count reaches zero, so each started download needs exactly one finishDownload
        // to release it.
        this.activeDownloads ++;
        // Uses the same notification id that PROGRESS updates pass to notify, so the progress bar
        // replaces this notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Given to every map created here. It turns the map's file-deletion result into a DELETED
     * broadcast, or into an ERROR broadcast with a localized message naming the path. onDestroy
     * detaches it from the map.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Passed to every AudioCacheMap that this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    public AudioCacheService() {
        super();
        // Creating the map here means calls made before onCreate still find a map.
        // fileDeleteListener is already set at this point, because field initializers run before
        // the constructor body.
        this.cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    }

    /**
     * Attached to each map that becomes current. Every item status change stamps lastChangeTime,
     * which makes the next saveIfChanged write the file. It then broadcasts STATUS_CHANGE with the
     * state name and the URI, and forwards the change to statusListener when one is set.
     */
    private AudioCacheApi.CacheStatusListener mapStatusListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();

            // broadcast status change
            final Intent statusIntent = new Intent();

            statusIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.torvevio.jilljillala.extra.STATUS", status.name());
            statusIntent.putExtra("com.torvevio.jilljillala.extra.FILE", fromUri);

            localBroadcastManager.sendBroadcast(statusIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Instructs service to initiate download.
     * This function does not wait until the download is
     * complete; related events, such as download complete,
     * are broadcast.
     *
     * @param fromUri the url at which remote file is located
     * @param overwrite if true, the file in local cache will be overwritten
     *                  without checking for cached file
     * @param autoplay if true, the autoplay intent is sent once downloaded
     * @param intent the intent to be executed after download is complete
     *
     * @return true if the request is being processed successfully
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {

        // if already pending, do not proceed
        if (isPending(fromUri)) {
            // A URI that is already pending returns true with no second download and no extra
            // foreground count; true reports the request as being handled.
            return true;
        }

        // Built before the checks below. The empty content text clears a file name that an earlier
        // PROGRESS update left on the shared builder.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // With overwrite false, an item marked cached whose file still exists ends here as
            // READY and is announced with ALREADY_IN_CACHE. If the file has been removed from
            // disk, the code falls through and downloads it again.
            if (!overwrite && cacheMap.isCached(fromUri)) {

                // it has already been downloaded, return that path
                String toPath = cacheMap.getCachedPath(fromUri);

                File localFile = new File(toPath);

                if (localFile.exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // Checked only after the cache hit, so an existing cached file is still reported when
            // storage is unavailable. Here false is returned before any state changes.
            if (!StorageUtils.isStorageAvailable()) {
                return false;
            }

            // From here on the URI counts as QUEUED, which is one of the two states that
            // cancelDownload acts on.
            cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);

            // make sure the directory exists
            File dir = new File(cacheMap.getDirectory());

            dir.mkdirs();

            // determine toPath
            String toPath = cacheMap.generatePath(fromUri);

            // The path is stored in the map first, and TO_PATH below is read back from the map, so
            // the downloader writes to the path that the map records.
            cacheMap.setPath(fromUri, toPath);

            // initiate download

            final Intent getIntent = new Intent(this, FileDownloader.class);

            getIntent.putExtra("com.torvevio.jilljillala.extra.FROM_URI", fromUri);
            getIntent.putExtra("com.torvevio.jilljillala.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
            getIntent.putExtra("com.torvevio.jilljillala.extra.ACCEPT_HEADER", "audio/*");
            getIntent.putExtra("com.torvevio.jilljillala.extra.AUTOPLAY", autoplay);

            // Tags the request with the cache file that is current now. On reply,
            // FileDownloaderReceiver compares this tag with currentFilename to decide whether to
            // update the current map directly or to route the result through AudioCacheUpdater.
            getIntent.putExtra("com.torvevio.jilljillala.extra.AUDIO_CACHE_FILENAME", currentFilename);

            getIntent.putExtra("com.torvevio.jilljillala.extra.TIMESTAMP", System.currentTimeMillis());

            // The receivers later read AUTOPLAY and AUTOPLAY_INTENT from the reply intents and
            // send this PendingIntent when autoplay is set.
            if (intent != null) {
                getIntent.putExtra("com.torvevio.jilljillala.extra.AUTOPLAY_INTENT", intent);
            }

            // The downloader always receives false whatever overwrite the caller passed; here
            // overwrite only decides whether the cache-hit check above is skipped.
            getIntent.putExtra("com.torvevio.jilljillala.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

            unacceptableMimeTypes.add("text/html");

            getIntent.putStringArrayListExtra("com.torvevio.jilljillala.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Enters the foreground and raises activeDownloads before the downloader starts; a
            // later DOWNLOADED, CANCELLED or ERROR reply lowers it through finishDownload.
            showForeground(notification);
            startService(getIntent);

            // From now on isPending is true, so a repeat request returns at the top, and the reply
            // handlers use the same check to decide whether to call finishDownload.
            addPendingDownload(fromUri);

            return true;
        }

        return false;
    }

    /**
     * Downloads without overwriting and without autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        // Same as download(fromUri, false, false, null): a cached item with an existing file is
        // reused, and nothing autoplays.
        return download(fromUri, false, false, null);
    }

    /**
     * Cancels the download of the specified URI if it is queued or downloading.
     */
    public final void cancelDownload(String fromUri) {
        // Only items in the QUEUED or DOWNLOADING state get a CANCEL intent, and any other state
        // does nothing. The CANCELLED state and the matching finishDownload come later, from the
        // downloader's CANCELLED broadcast.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            CacheItem.CacheItemState state = cacheMap.getState(fromUri);

            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {

                final Intent cancelIntent = new Intent("com.torvevio.jilljillala.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.torvevio.jilljillala.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.torvevio.jilljillala.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the current filename so that the CANCELLED reply can be matched against
                // currentFilename like any other reply.
                cancelIntent.putExtra("com.torvevio.jilljillala.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancelIntent);
            }
        }
    }

    /**
     * The set is created lazily and reset to null by removePendingDownload once it is empty, so
     * null means nothing is pending; isPending accepts both forms.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI or a null set instead of throwing.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    // remove pending download, if any
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);

            if (pendingDownloads.isEmpty()) {
                // Dropping the empty set keeps null as the only form of "nothing pending";
                // addPendingDownload recreates it.
                pendingDownloads = null;
            }
        }
    }

    /**
     * Counterpart of showForeground, called once for each finished, cancelled or failed download
     * that is pending or tagged with the current file.
     */
    private void finishDownload() {

        this.activeDownloads --;

        // Clamps at zero, so an extra call cannot drive the count negative: with a count of 1, two
        // calls give 0 and then -1, which is reset to 0. At zero the changed cache is saved and
        // the foreground ends.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;

            // save cache
            saveIfChanged();

            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    @Override
    public final void setState(String fromUri, final CacheItem.CacheItemState state) {
        // These setters forward to the current map and do nothing after onDestroy has set cacheMap
        // to null.
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    @Override
    public final void setCached(String fromUri, boolean result) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, result);
        }
    }

    @Override
    public final void setResult(String fromUri, int success, final CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setResult(fromUri, success, state);
        }
    }

    /**
     * Sets result on the cache item associated with specified
     * key.
     */
    @Override
    public final void setResult(String fromUri, int success) {
        if (cacheMap != null) {
            cacheMap.setResult(fromUri, success);
        }
    }

    /**
     * Get CacheItem for specified key
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {

        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }

        // Returns CacheItem.empty() rather than null when no map exists, so callers never get null
        // from here.
        return CacheItem.empty();
    }

    /**
     * Returns true if the current cache map has an item for the key
     */
    @Override
    public final boolean hasItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fileName);
        }
        return false;
    }

    /**
     * Returns true if the item is marked as cached
     */
    @Override
    public final boolean isCached(String fileName) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileName);
        }
        return false;
    }

    /**
     * Matching name of the file locally
     */
    @Override
    public final String getCachedPath(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(fileName);
        }
        // Returns an empty string when no map exists; callers should test for empty rather than
        // null.
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            // Returns an empty string after onDestroy.
            return cacheMap.getDirectory();
        }
        else {
            return "";
        }
    }

    /**
     * Matching local name of the file,
     * even if it does not exist.
     */
    @Override
    public final String getLocalPath(String fromUri) {
        if (cacheMap != null) {
            // Unlike getCachedPath, this returns the local name even when no file exists yet.
            return cacheMap.getLocalPath(fromUri);
        }
        else {
            return "";
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {

        // Returns false for a null or empty URI, unavailable storage or an item not marked cached.
        // Otherwise it returns true at once, and the asynchronous outcome arrives later as a
        // DELETED or ERROR broadcast.
        if (cacheMap != null
                && fromUri != null && fromUri.length() > 0) {

            if (!StorageUtils.isStorageAvailable()) {
                return false;
            }

            if (cacheMap.isCached(fromUri)) {
                // get name
                final String toPath = cacheMap.getCachedPath(fromUri);

                // An empty stored path still returns true, and the item is left unchanged.
                if (toPath != null && toPath.length() > 0) {

                    // delete file
                    File localFile = new File(toPath);

                    // The item is marked uncached only if the deleter reports success; on failure
                    // it stays cached and an ERROR broadcast names the path.
                    if (localFile.exists()) {

                        (new AsyncFileDeleter(
                                new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        if (result) {
                                            cacheMap.setCached(fromUri, false);
                                            cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        }
                                        else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                })).execute(toPath);
                    }
                    else {
                        // The file is already gone, so the item is just marked uncached and READY,
                        // with no broadcast.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Starts loading the specified cache file so that it is merged into
     * the current cache and then deleted, unless it is known to be missing.
     */
    public final void requestMerge(String filename) {
        // The filename must not be null, since its length is read here; an empty name does
        // nothing.
        if (filename.length() > 0) {

            boolean notFound = false;

            SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_CACHE_SHARED_PREFRENCES_NAME, Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                // Set by markNotFound, either after a merge load reported FILE_NOT_FOUND or after
                // the file was merged and deleted, so such a file is never requested again.
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }

            // The current file is never merged into itself; mergeAndDeleteCache also refuses that
            // case when the reply arrives.
            if (!notFound && !filename.equals(currentFilename)) {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.torvevio.jilljillala.extra.FILENAME", filename);
                // The loader receiver reads MERGE_AND_DELETE from the LOADED, FILE_NOT_FOUND and
                // ERROR replies and takes the merge path instead of switching maps.
                loaderIntent.putExtra("com.torvevio.jilljillala.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Makes the specified cache file the current one.
     * The current cache is kept and saved before switching.
     */
    public final void switchFile(String filename) {
        // Asking for the current name does nothing. With no current name yet, the target map
        // absorbs the current one. Otherwise the outgoing map is registered and saved, and the
        // switch happens without a merge. After onDestroy the map is null and the service switches
        // directly.
        if (filename.length() > 0) {

            if (cacheMap != null) {

                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    // Items gathered before any file was chosen are merged only if the target is
                    // already registered; otherwise switchCacheMap starts a fresh map and the
                    // earlier items are not carried over.
                    switchCacheMap(filename, true);
                    return;
                }

                // Registered here as well as in startSaver, so the outgoing map stays in the
                // registry even when startSaver skips because a save of this name is already
                // running.
                putCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }

            switchCacheMap(filename, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //
        // Create notification channel
        //

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel "audio_cache" is the id that getNotificationBuilder uses. Channels exist
            // only from API 26, hence the version check. The channel has low importance, stays
            // hidden on the lock screen and shows no badge, lights or vibration.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY, so the status listener below is
        // never attached to EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.fileDeleteListener);
        }

        // The constructor leaves the map without a status listener, so STATUS_CHANGE broadcasts
        // begin only after onCreate has set localBroadcastManager.
        this.cacheMap.statusListener = this.mapStatusListener;

        // Each receiver is registered only when its field is null, so it is registered once per
        // instance.
        if (downloaderReceiver == null) {

            // Covers the five FileDownloader replies that FileDownloaderReceiver handles.
            final IntentFilter downloaderFilter = new IntentFilter("com.torvevio.jilljillala.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torvevio.jilljillala.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torvevio.jilljillala.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.torvevio.jilljillala.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torvevio.jilljillala.FileDownloader.broadcast.ERROR");

            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {

            final IntentFilter saverFilter = new IntentFilter("com.torvevio.jilljillala.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvevio.jilljillala.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvevio.jilljillala.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Starts with no save in progress; startSaver and the saver receiver compare names
                // against this value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            final IntentFilter loaderFilter = new IntentFilter("com.torvevio.jilljillala.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvevio.jilljillala.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torvevio.jilljillala.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvevio.jilljillala.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                // Starts with no load in progress; startLoader and the loader receiver compare
                // names against this value.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {

            // Covers the three replies that AudioCacheUpdater sends after it records a download in
            // another cache file.
            final IntentFilter updaterFilter = new IntentFilter("com.torvevio.jilljillala.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torvevio.jilljillala.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torvevio.jilljillala.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered before the map is released, so no reply can reach the map
        // during teardown, and the busy filenames are reset with them.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map under currentFilename, so the map is still in the registry
        // after cacheMap is set to null below. The saver reply is no longer received, because its
        // receiver is already gone.
        saveIfChanged();

        if (cacheMap != null) {
            // The map stays in the static registry, so its listeners are detached to stop it
            // calling into this destroyed service; switchCacheMap reattaches them when a later
            // instance picks the map up.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent must carry an action. An unknown action does nothing and still
        // returns START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.torvevio.jilljillala.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        }
        else if (action.equals("com.torvevio.jilljillala.AudioCache.action.SAVE_CACHE")) {

            // Save cache for specified filename

            String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

            // A missing FILENAME falls back to the current file. If both are empty, startSaver
            // returns without saving anything.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.torvevio.jilljillala.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set and no change since the last SAVED reply, the request
            // returns before saving.
            if (onlyIfChanged) {
                if (!hasUnsavedChanges()) {
                    return START_NOT_STICKY;
                }
            }

            saveFile(filename);
        }
        else if (action.equals("com.torvevio.jilljillala.AudioCache.action.LOAD_CACHE")) {

            // get current filename
            String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

            // Load cache for specified filename
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // This starts a load but leaves currentFilename alone. The LOADED reply switches maps
            // only if its name equals currentFilename at that moment.
            startLoader(filename);
        }
        else if (action.equals("com.torvevio.jilljillala.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.torvevio.jilljillala.AudioCache.action.DOWNLOAD")) {

            // Get parameters
            String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvevio.jilljillala.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvevio.jilljillala.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.torvevio.jilljillala.extra.AUTOPLAY_INTENT");

            // Takes the same path as a bound call, and the boolean result is dropped.
            this.download(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.torvevio.jilljillala.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI");

            // The result is dropped; outcomes are reported only through the DELETED and ERROR
            // broadcasts.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns the last path segment of specified filename or URI
     */
    private static String fileNameOf(String uri) {
        if (uri == null) {
            return "";
        }

        int i = uri.lastIndexOf('/');

        if (i < 0) {
            i = uri.lastIndexOf('\\');
        }
        if (i >= 0) {
            uri = uri.substring(i + 1);
        }
        return uri;
    }

    /**
     * Always saves the current map under the given name; startSaver decides whether a save
     * actually starts.
     */
    private void saveFile(final String filename) {
        // start saver and pass the filename
        startSaver(filename, cacheMap);
    }

    /**
     * A generic ERROR with an empty FILE extra and no message, used when a save or load fails or
     * the downloader gives no message.
     */
    final void broadcastError() {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.ERROR");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadCastIntent);
    }

    final void broadcastErrorMessage(final String filename, final String errorMessage) {

        final Intent broadCastIntent = new Intent();

        broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.ERROR");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.ERROR_MESSAGE", errorMessage);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(broadCastIntent);
    }

    final void broadcastDeleted(final String fromUri, final String path) {

        final Intent broadCastIntent = new Intent();

        broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.DELETED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FROM_URI", fromUri);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Broadcast that this resource already exists in cache
     * and can be now reused
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FROM_URI", fromUri);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Broadcast that download was successful
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {

        // send a broadcast
        final Intent broadCastIntent = new Intent();

        broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.DOWNLOADED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FROM_URI", fromUri);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * Broadcast file has been loaded into cache.
     */
    final void broadcastLoaded(final String filename) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.LOADED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadCastIntent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.CANCELLED");
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadCastIntent);
    }

    /**
     * A strict comparison, so a change stamped in the same millisecond as a SAVED reply counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Switch to cache map of previously used file represented
     * by specified filename. If none is available, it loads it.
     * If mergeAndDestroy is true, current cache is merged into
     * previous cache
     */
    private void switchCacheMap(String filename, boolean mergeAndDestroy) {

        // On a registry hit, the existing map gets this service's listeners back, optionally
        // absorbs the current map and becomes current. On a miss, a fresh empty map is registered
        // under the name, a load is started and the old map's items are dropped, even when
        // mergeAndDestroy is true.
        AudioCacheMap prevCache = getCacheMap(filename);

        if (prevCache == null) {

            // create a new cache map

            this.cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            this.cacheMap.statusListener = this.mapStatusListener;
            // The fresh map is registered before the load starts, so the LOADED reply's
            // switchCacheMap(filename, true) finds this same map and skips the merge, because
            // prevCache equals cacheMap.
            putCacheMap(filename, this.cacheMap);

            // start loader
            startLoader(filename);
        }
        else {
            prevCache.deleteListener = this.fileDeleteListener;
            prevCache.statusListener = this.mapStatusListener;

            // merge current cache into prevCache
            if (mergeAndDestroy && this.cacheMap != null && prevCache != this.cacheMap) {
                prevCache.merge(this.cacheMap);
            }

            this.cacheMap = prevCache;
        }

        // Set last in both branches; download and cancel requests are tagged with this name from
        // now on.
        this.currentFilename = filename;
    }

    /**
     * Merge current cache into the cache of passed filename,
     * make it the current one and delete the passed filename's
     * cache file
     */
    private boolean mergeAndDeleteCache(String filename) {

        // Refuses a null or empty name, and the current file, so the current map is never merged
        // into itself and deleted.
        if (filename == null || filename.length() <= 0
                || filename.equals(this.currentFilename)) {
            return false;
        }

        AudioCacheMap prevCache = getCacheMap(filename);

        if (prevCache != null) {

            if (prevCache != null) {

                prevCache.deleteListener = this.fileDeleteListener;
                prevCache.statusListener = this.mapStatusListener;

                // Example: current file "main" holds A and the loaded file "old" holds B. The map
                // from "old" absorbs A, becomes current and is registered as "main", then "old" is
                // removed from the registry and its file is deleted.
                if (prevCache != this.cacheMap && this.cacheMap != null) {
                    prevCache.merge(this.cacheMap);
                }

                this.cacheMap = prevCache;

                // update cache
                putCacheMap(this.currentFilename, this.cacheMap);
            }

            // delete this file
            File localFile = getFileStreamPath(filename);

            final String path = localFile.getAbsolutePath();

            if (localFile.exists()) {
                (new AsyncFileDeleter(
                        new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                            }
                        })).execute(path);
            }

            // make sure it is not loaded for merging again
            markNotFound(this, filename);

            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
            }

            return true;
        }

        // With no registry entry, nothing is merged, deleted or flagged, and the LOADED handler
        // sends no broadcast.
        return false;
    }

    /**
     * Writes "notfound_" plus the filename as true; apply() commits in the background, and an
     * empty name is ignored.
     */
    private static void markNotFound(final Context context, final String filename) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences sharedPrefrences = context.getSharedPreferences(AUDIO_CACHE_SHARED_PREFRENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPrefrences != null) {

            SharedPreferences.Editor editor = sharedPrefrences.edit();

            if (editor != null) {

                editor.putBoolean("notfound_" + filename, true);

                editor.apply();
            }
        }
    }

    /**
     * Saves cache for current filename only if it
     * is modified
     */
    private void saveIfChanged() {

        // save files
        if (hasUnsavedChanges()) {
            // Saves only under currentFilename; when that is empty, startSaver ignores the
            // request.
            saveFile(currentFilename);
        }
    }

    /**
     * Start saver as service, specifying filename to be used
     * to save the cache.
     * If a save for the same filename is in progress, no second
     * request is made.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {

        // Skips a missing name, a missing map or a repeat of the save already running. A different
        // name starts a second saver and replaces savingFilename, so the earlier save's reply is
        // then ignored.
        if (filename == null || filename.length() <= 0 || cacheMap == null
                || filename.equals(savingFilename)) {
            return;
        }

        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        if (cacheMap != null) {
            // The saver intent carries only the filename; the map is kept in the static registry
            // under that name.
            putCacheMap(filename, cacheMap);
        }

        saverIntent.putExtra("com.torvevio.jilljillala.extra.FILENAME", filename);

        this.savingFilename = filename;

        // Started as a foreground service; on API 26 and later such a service has to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Start loader as service, specifying filename to be used
     * to load the cache.
     * If a load for the same filename is in progress, no second
     * request is made.
     */
    final void startLoader(final String filename) {

        if (filename == null || filename.length() <= 0
                || filename.equals(this.loadingFilename)) {
            return;
        }

        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        // start loader
        loaderIntent.putExtra("com.torvevio.jilljillala.extra.FILENAME", filename);
        this.loadingFilename = filename;
        // Unlike the saver and the updater, the loader is started with plain startService.
        startService(loaderIntent);

        // if pending load filename, remove it
        if (filename.equals(this.pendingLoadFilename)) {
            this.pendingLoadFilename = "";
        }
    }

    /**
     * Created once with channel id "audio_cache", which matches the channel made in onCreate;
     * setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Handles the FileDownloader replies. A reply counts as current when its filename tag equals
     * currentFilename. Replies for other cache files are still applied to the current map when it
     * has an item for the URI; the rest are dropped, except that DOWNLOADED also goes to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            String filenameExtra = intent.getStringExtra("com.torvevio.jilljillala.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current, while an empty tag matches an empty
            // currentFilename.
            boolean isForCurrentFilename = (filenameExtra != null
                    && filenameExtra.equals(currentFilename));

            if ("com.torvevio.jilljillala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Ignores a reply for another cache file whose URI is not in the current map.
                if (!isForCurrentFilename &&
                        !cacheMap.hasItem(fromUri)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.torvevio.jilljillala.extra.TO_PATH");

                cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                // Marks the URI pending even if this instance did not queue it, so the final reply
                // for it calls finishDownload; the clamp in finishDownload absorbs the unmatched
                // decrement.
                addPendingDownload(fromUri);

                // send a broadcast
                final Intent broadCastIntent = new Intent();
                broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.DOWNLOADING");
                broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FROM_URI", fromUri);
                broadCastIntent.putExtra("com.torvevio.jilljillala.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(broadCastIntent);
            }
            else if ("com.torvevio.jilljillala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // The current map is updated when the reply is current or the map already
                    // holds the URI.
                    if (isForCurrentFilename
                            || cacheMap.hasItem(fromUri)) {

                        String toPath = intent.getStringExtra("com.torvevio.jilljillala.extra.TO_PATH");

                        // mark as cached
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        // call intent
                        final boolean shouldAutoplay = intent.getBooleanExtra("com.torvevio.jilljillala.extra.AUTOPLAY", false);

                        // A download for another cache file autoplays and is broadcast when the
                        // updater replies.
                        if (shouldAutoplay && isForCurrentFilename) {

                            // get intent
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.jilljillala.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before removePendingDownload, because removal makes isPending
                        // false.
                        boolean hasPendingDownload = isForCurrentFilename
                                || isPending(fromUri);

                        removePendingDownload(fromUri);

                        if (isForCurrentFilename) {
                            // Downloads for other cache files are announced later by the updater
                            // receiver instead.
                            broadcastDownloaded(fromUri, toPath);
                        }

                        if (hasPendingDownload) {
                            finishDownload();
                        }
                    }

                    // The download was requested while a different cache file was current, so the
                    // updater records it in that file and its reply autoplays and broadcasts. This
                    // runs even when the branch above also handled the URI.
                    if (!isForCurrentFilename) {
                        // let the updater record the download in the other cache file

                        String toPath = intent.getStringExtra("com.torvevio.jilljillala.extra.TO_PATH");

                        // A null or empty filename, URI or path makes startSetDownloaded return
                        // without contacting the updater.
                        startSetDownloaded(filenameExtra, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.torvevio.jilljillala.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!isForCurrentFilename &&
                        !cacheMap.hasItem(fromUri)) {
                    return;
                }

                // Missing extras count as 0. The casts map byte counts onto the progress bar:
                // 1,500,000 of 3,000,000 bytes shows half full.
                long progressBytes = intent.getLongExtra("com.torvevio.jilljillala.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.torvevio.jilljillala.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra("com.torvevio.jilljillala.extra.TO_PATH");
                String fileName = "";
                if (toPath != null) {
                    fileName = fileNameOf(toPath);
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();

                // Same id as startForeground, so this updates the foreground notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.torvevio.jilljillala.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!isForCurrentFilename &&
                        !cacheMap.hasItem(fromUri)) {
                    return;
                }

                // The state is set to CANCELLED for any accepted reply, but only current or
                // pending downloads lower the foreground count.
                cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);

                if (isForCurrentFilename || isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
            else if ("com.torvevio.jilljillala.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!isForCurrentFilename &&
                        !cacheMap.hasItem(fromUri)) {
                    return;
                }

                cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);

                String errorMessage = intent.getStringExtra("com.torvevio.jilljillala.extra.ERROR_MESSAGE");

                // A non-empty message is forwarded with the URI; otherwise a generic ERROR is
                // sent.
                if (errorMessage != null && errorMessage.length() > 0) {

                    final Intent broadCastIntent = new Intent();

                    broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.ERROR");
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra("com.torvevio.jilljillala.extra.ERROR_MESSAGE", errorMessage);
                    broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FILE", fromUri);

                    localBroadcastManager.sendBroadcast(broadCastIntent);
                }
                else {
                    broadcastError();
                }

                // As with CANCELLED, the count is lowered only for current or pending URIs.
                if (isForCurrentFilename || isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }

    // marks a download as done in the cache file it was requested for
    void startSetDownloaded(String filename, String fromUri, String toPath, Intent additionalInfo) {
        // Any missing piece ends the call silently, so the download is never recorded in the other
        // cache file and the updater receiver never replies for it.
        if (filename == null || filename.isEmpty()
                || fromUri == null || fromUri.isEmpty()
                || toPath == null || toPath.isEmpty())
        {
            return;
        }

        final Intent intent = new Intent("com.torvevio.jilljillala.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                this.getApplicationContext(), AudioCacheUpdater.class);

        if (additionalInfo != null) {
            // The downloader reply's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
            // first, so the three puts below override any extras with the same name, notably
            // AUDIO_CACHE_FILENAME.
            intent.putExtras(additionalInfo.getExtras());
        }

        intent.putExtra("com.torvevio.jilljillala.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.torvevio.jilljillala.extra.KEY", fromUri);
        intent.putExtra("com.torvevio.jilljillala.extra.PATH", toPath);

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in a cache file that is not
     * current. A SAVED reply autoplays when asked and always broadcasts DOWNLOADED, and a pending
     * URI also lowers the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.torvevio.jilljillala.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.KEY");

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.torvevio.jilljillala.extra.PATH");

                // call intent
                final boolean shouldAutoplay = intent.getBooleanExtra("com.torvevio.jilljillala.extra.AUTOPLAY", false);

                // Autoplay for downloads tagged with another cache file happens here, not in
                // FileDownloaderReceiver.
                if (shouldAutoplay) {

                    // get intent
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.jilljillala.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Both branches broadcast DOWNLOADED; only a pending URI is removed and lowers the
                // foreground count.
                if (isPending(fromUri)) {

                    removePendingDownload(fromUri);

                    broadcastDownloaded(fromUri, toPath);

                    finishDownload();
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.torvevio.jilljillala.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.KEY");

                // A CANCELLED or ERROR reply from the updater only releases a pending download;
                // the item's state is not changed here.
                if (fromUri != null && fromUri.length() > 0
                        && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
            else if ("com.torvevio.jilljillala.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvevio.jilljillala.extra.KEY");

                if (fromUri != null && fromUri.length() > 0
                        && isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Only replies whose filename matches savingFilename count. Each such outcome clears
     * savingFilename and starts any deferred load. Only SAVED stamps lastSaveTime, so after a
     * cancel or an error the changes stay unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.torvevio.jilljillala.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // keep track of saves
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast that file has been saved
                    final Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction("com.torvevio.jilljillala.AudioCache.broadcast.SAVED");
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra("com.torvevio.jilljillala.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadCastIntent);

                    // Cleared before the deferred load starts, so the next saveIfChanged is not
                    // blocked by this name.
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

                return;
            }

            if ("com.torvevio.jilljillala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Sends CANCELLED with the filename, the same action that a cancelled load
                    // uses.
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }

            if ("com.torvevio.jilljillala.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. The MERGE_AND_DELETE flag chooses between the merge path
     * and a plain load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.torvevio.jilljillala.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Despite its name, the flag selects the merge path: merge the loaded map into the
                // current one, then delete the loaded file.
                boolean onlyDelete = intent.getBooleanExtra("com.torvevio.jilljillala.extra.MERGE_AND_DELETE", false);

                String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

                if (filename == null || filename.length() <= 0) {
                    return;
                }

                if (onlyDelete) {

                    // The change is stamped only when the merge happened, so the merged map is
                    // saved later; a merge that found nothing sends no broadcast.
                    if (mergeAndDeleteCache(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }

                    return;
                }

                // A plain load takes effect only for the current file. A LOADED reply for any
                // other name leaves loadingFilename set, so startLoader will skip that name.
                if (filename.equals(currentFilename)) {

                    // switchCacheMap finds the map registered under this name and makes it
                    // current; passing true merges the current map into it when they differ.
                    switchCacheMap(filename, true);

                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }

                    // broadcast loaded event
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    loadingFilename = "";
                }

                return;
            }

            if ("com.torvevio.jilljillala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

                // Only the load in progress is cancelled; stale replies are ignored.
                if (filename != null && filename.equals(loadingFilename)) {

                    // broadcast this event
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

                return;
            }

            if ("com.torvevio.jilljillala.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                boolean onlyDelete = intent.getBooleanExtra("com.torvevio.jilljillala.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

                // A merge target that does not exist is flagged, so requestMerge will not ask for
                // it again.
                if (onlyDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }

                return;
            }

            if ("com.torvevio.jilljillala.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                boolean onlyDelete = intent.getBooleanExtra("com.torvevio.jilljillala.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

                // A failed merge is not flagged, so a later requestMerge for the same name tries
                // again.
                if (onlyDelete) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }

                return;
            }
        }
    }

    /**
     * A null or empty name is ignored. A null cache removes the name from the registry; anything
     * else replaces the map stored under it.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        if (cache != null) {
            cacheMaps.put(filename, cache);
        }
        else {
            // remove it
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0
                || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

}
