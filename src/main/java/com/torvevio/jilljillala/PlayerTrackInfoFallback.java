package com.torvevio.jilljillala;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, genre and
 * comment are blank.
 */
final class PlayerTrackInfoFallback implements Runnable {

    final AudioplayerActivity player;
    final AudioItem item;

    PlayerTrackInfoFallback(AudioplayerActivity audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        AudioplayerActivity.removeTrackInfoDialog(player);
        AudioplayerActivity.stopTrackLoader(player);
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        AudioplayerActivity.composeTrackInfoText(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
