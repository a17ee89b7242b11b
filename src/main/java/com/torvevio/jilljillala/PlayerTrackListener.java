/*
 * Hands a TrackLoader's result for one AudioItem to AudioplayerActivity.onTrackLoaded, and keeps
 * messages with code -3 or -1 in the player's errorMessage.
 */
package com.torvevio.jilljillala;

final class PlayerTrackListener implements TrackLoader.Listener {

    final AudioplayerActivity player;
    final AudioItem item;

    PlayerTrackListener(AudioplayerActivity audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(Result result) {
        AudioplayerActivity.onTrackLoaded(player, item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only these error codes keep their message
        if (code == -3 || code == -1) {
            // Each such message overwrites the one kept before.
            player.errorMessage = message;
        }
    }
}
