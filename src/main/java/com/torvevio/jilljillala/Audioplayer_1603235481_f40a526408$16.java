package com.torvevio.jilljillala;

/**
 * Listener bound to one player and one item. It hands incoming track data back to the player
 * together with that item.
 */
final class Audioplayer_1603235481_f40a526408$16 implements TrackDataLoader.TrackListener {

    final Audioplayer_1603235481_f40a526408 player;
    final AudioItem val$item;

    Audioplayer_1603235481_f40a526408$16(Audioplayer_1603235481_f40a526408 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackData(TrackData trackdata) {
        Audioplayer_1603235481_f40a526408.access$3300(player, val$item, trackdata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only these error codes keep their message
        if (i == -3 || i == -1) {
            player.errorMessage = s;
        }
    }
}
