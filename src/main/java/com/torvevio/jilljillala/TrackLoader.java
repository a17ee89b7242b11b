/*
 * Lets a caller wait for one URI to reach the audio cache: the caller builds one loader per URI,
 * calls start once and may call stop to give up, and the outcome comes through the Listener.
 */
package com.torvevio.jilljillala;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets one track into the audio cache: asks AudioCacheApi to download it and follows
 * AudioCacheService's local broadcasts for that URI until it is cached or has failed. A failure
 * gives onMessage, then onResult(null).
 */
final class TrackLoader extends BroadcastReceiver {

    interface Listener {
        void onResult(Result result);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final AudioCacheApi audioCache;
    private final String fromUri;
    private final Listener listener;

    TrackLoader(Context context, AudioCacheApi audioCache, String fromUri, Listener listener) {
        this.context = context;
        this.audioCache = audioCache;
        this.fromUri = fromUri;
        this.listener = listener;
    }

    void start() {
        // Registering before download means a broadcast sent during download() already finds this
        // receiver.
        IntentFilter filter = new IntentFilter("com.torvevio.jilljillala.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.torvevio.jilljillala.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.torvevio.jilljillala.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

        // A refused request is reported at once with code -3; below, -1 marks a failed download
        // and -2 a cancelled one.
        if (!audioCache.download(fromUri)) {
            fail(R.string.download_refused, -3);
        }
    }

    /**
     * Stops listening; nothing more reaches the listener.
     */
    void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // STATUS_CHANGE names its URI in the FILE extra, the two finishing actions in FROM_URI;
        // broadcasts for other URIs, and statuses other than ERROR and CANCELLED, are ignored.
        if ("com.torvevio.jilljillala.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
            if (fromUri.equals(intent.getStringExtra("com.torvevio.jilljillala.extra.FILE"))) {
                String status = intent.getStringExtra("com.torvevio.jilljillala.extra.STATUS");
                if (CacheItem.CacheItemState.ERROR.name().equals(status)) {
                    fail(R.string.download_failed, -1);
                } else if (CacheItem.CacheItemState.CANCELLED.name().equals(status)) {
                    fail(R.string.download_cancelled, -2);
                }
            }
        } else if (fromUri.equals(intent.getStringExtra("com.torvevio.jilljillala.extra.FROM_URI"))) {
            // Unregistering comes before the callback so nothing more reaches the listener once it
            // has a result.
            stop();
            listener.onResult(new Result(intent.getStringExtra("com.torvevio.jilljillala.extra.TO_PATH")));
        }
    }

    private void fail(int message, int code) {
        stop();
        // The message goes first so a listener such as PlayerTrackListener can store it before
        // onResult(null) reaches the player.
        listener.onMessage(context.getString(message), code);
        listener.onResult(null);
    }
}
