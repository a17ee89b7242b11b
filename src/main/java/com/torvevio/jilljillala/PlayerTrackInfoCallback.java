/*
 * A TrackInfoCallback that takes the received track info and closes dialog 3 and the track info
 * dialog. It fills the activity's title and description from the item. It also fills the artist,
 * album and genre fields, then composes the text, marks it ready, stops the loader and shows
 * dialog 2.
 */
package com.torvevio.jilljillala;

final class PlayerTrackInfoCallback implements TrackInfoCallback {

        final AudioplayerActivity player;
        final AudioItem item;

    PlayerTrackInfoCallback(AudioplayerActivity audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        AudioplayerActivity.removeTrackInfoDialog(player);
        player.trackTitle = item.title;
        // A null TrackInfo leaves the artist, album and genre blank, and the comment is always
        // blank.
        if (trackinfo != null) {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackGenre = trackinfo.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackComment = "";
        player.trackDescription = item.description;
        AudioplayerActivity.composeTrackInfoText(player);
        player.trackInfoReady = true;
        AudioplayerActivity.stopTrackLoader(player);
        player.showDialog(2);
    }
}
