package com.torvevio.jilljillala;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    AudioItemTrackInfoCallback(
            final Audioplayer_1587680145_615b69d726 context,
            final AudioItem item
    ) {
        this.context = context;
        this.item = item;
    }

    final Audioplayer_1587680145_615b69d726 context;
    final AudioItem item;

    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo
    ) {
        // Removes dialog 3 before dialog 2 is shown at the end.
        context.removeDialog(3);

        Audioplayer_1587680145_615b69d726.access$5300(
                context
        );

        context.trackTitle = item.title;
        // A null trackInfo gives empty strings, so these fields are never set to null here.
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
        Audioplayer_1587680145_615b69d726.access$5100(
                context
        );

        // Set before dialog 2 is shown, so the dialog sees the info as available.
        context.infoAvailable = true;

        Audioplayer_1587680145_615b69d726.access$5500(
                context
        );

        // Show the dialog with the collected track details.
        context.showDialog(
                2);
    }
}
