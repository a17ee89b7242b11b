package com.torvevio.jilljillala;

/**
 * Receives the tags read from a track's local file, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
