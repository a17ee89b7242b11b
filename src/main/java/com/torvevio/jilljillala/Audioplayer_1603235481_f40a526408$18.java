package com.torvevio.jilljillala;

/**
 * Fallback that shows dialog 2 with only the item's title and path. Artist, album, genre and
 * comment are blank.
 */
final class Audioplayer_1603235481_f40a526408$18 implements Runnable {

    final Audioplayer_1603235481_f40a526408 player;
    final AudioItem val$item;

    Audioplayer_1603235481_f40a526408$18(Audioplayer_1603235481_f40a526408 audioplayer, AudioItem audioitem) {
        player = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1603235481_f40a526408.access$5300(player);
        Audioplayer_1603235481_f40a526408.access$5500(player);
        player.trackTitle = val$item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackPath = val$item.path;
        Audioplayer_1603235481_f40a526408.access$5100(player);
        player.trackInfoLoaded = true;
        player.showDialog(2);
    }
}
