package com.torvevio.jilljillala;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, genre and
 * comment are blank.
 */
final class Audioplayer_1603235481_f40a526408$18 implements Runnable {

    final AudioplayerActivity player;
    final AudioItem val$item;

    Audioplayer_1603235481_f40a526408$18(AudioplayerActivity audioplayer, AudioItem audioitem) {
        player = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        AudioplayerActivity.removeTrackInfoDialog(player);
        AudioplayerActivity.stopTrackLoader(player);
        player.trackTitle = val$item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = val$item.description;
        AudioplayerActivity.composeTrackInfoText(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
