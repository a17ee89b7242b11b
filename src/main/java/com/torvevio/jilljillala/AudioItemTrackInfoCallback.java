/*
 * Takes the result of a track-info lookup for one AudioItem and publishes it on the activity.
 * Title and description come from the item, artist, album and genre come from the TrackInfo, and
 * the comment is always blanked. After composing the text and marking it ready, it stops the track
 * loader and shows dialog 2.
 */
package com.torvevio.jilljillala;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    AudioItemTrackInfoCallback(
            final AudioplayerActivity context,
            final AudioItem item
    ) {
        this.context = context;
        this.item = item;
    }

    final AudioplayerActivity context;
    final AudioItem item;

    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo
    ) {
        context.removeDialog(3);

        AudioplayerActivity.removeTrackInfoDialog(
                context
        );

        context.trackTitle = item.title;
        // A null TrackInfo still produces a ready dialog, with empty strings in place of the three
        // metadata fields.
        if (trackInfo != null) {
            context.trackArtist = trackInfo.artist;
            context.trackAlbum = trackInfo.album;
            context.trackGenre = trackInfo.genre;
        } else {
            context.trackArtist = "";
            context.trackAlbum = "";
            context.trackGenre = "";
        }

        context.trackComment = "";
        context.trackDescription = item.description;
        AudioplayerActivity.composeTrackInfoText(
                context
        );

        context.trackInfoReady = true;

        // Unlike AudioItemResetRunnable, the loader is stopped only after the fields are filled
        // and marked ready.
        AudioplayerActivity.stopTrackLoader(
                context
        );

        // Show the dialog with the collected track details.
        context.showDialog(
                2);
    }
}
