package com.torvevio.jilljillala;

/**
 * Listener bound to one player and one item. It hands incoming track data back to the player
 * together with that item.
 */
final class Audioplayer_1603235481_f40a526408$16 implements TrackLoader.Listener {

    final AudioplayerActivity player;
    final AudioItem val$item;

    Audioplayer_1603235481_f40a526408$16(AudioplayerActivity audioplayer, AudioItem audioitem) {
        player = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onResult(Result trackdata) {
        AudioplayerActivity.onTrackLoaded(player, val$item, trackdata);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only these error codes keep their message
        if (i == -3 || i == -1) {
            player.errorMessage = s;
        }
    }
}
