/*
 * Runnable that fills an AudioplayerActivity's track fields from one AudioItem alone, with no
 * loaded metadata. It removes dialog 3 and the track-info dialog, stops the track loader, composes
 * the info text, marks it ready and shows dialog 2.
 */
package com.torvevio.jilljillala;

final class AudioItemResetRunnable implements Runnable {
    AudioItemResetRunnable(
            final AudioplayerActivity context,
            final AudioItem item
    ) {
        this.context = context;
        this.item = item;
    }

    final AudioplayerActivity context;
    final AudioItem item;

    @Override
    public final void run() {
        context.removeDialog(3);

        AudioplayerActivity.removeTrackInfoDialog(
                context
        );

        AudioplayerActivity.stopTrackLoader(
                context
        );

        // Only the item's title and description carry over, while artist, album, genre and comment
        // become empty strings rather than null.
        context.trackTitle = item.title;
        context.trackArtist = "";
        context.trackAlbum = "";
        context.trackGenre = "";

        context.trackComment = "";
        context.trackDescription = item.description;
        AudioplayerActivity.composeTrackInfoText(
                context
        );

        context.trackInfoReady = true;

        // Show the dialog with the item's own details.
        context.showDialog(
                2);
    }
}
