package com.torvevio.jilljillala;

final class AudioItemResetRunnable implements Runnable {
    AudioItemResetRunnable(
            final Audioplayer_1587680145_615b69d726 context,
            final AudioItem item
    ) {
        this.context = context;
        this.item = item;
    }

    final Audioplayer_1587680145_615b69d726 context;
    final AudioItem item;

    @Override
    public final void run() {
        // Same steps as the track-info callback, but without any track info.
        context.removeDialog(3);

        Audioplayer_1587680145_615b69d726.access$5300(
                context
        );

        Audioplayer_1587680145_615b69d726.access$5500(
                context
        );

        context.trackTitle = item.title;
        // Cleared so artist, album and genre from an earlier track do not carry over into dialog
        // 2.
        context.trackArtist = "";
        context.trackAlbum = "";
        context.trackGenre = "";

        context.trackComment = "";
        context.trackDescription = item.description;
        Audioplayer_1587680145_615b69d726.access$5100(
                context
        );

        context.infoAvailable = true;

        // Show the dialog with the item's own details.
        context.showDialog(
                2);
    }
}
