/*
 * Forwards TrackLoader callbacks for one AudioItem to the activity. Each result goes to
 * AudioplayerActivity.onTrackLoaded along with the item, and some messages are kept as the
 * activity's error message.
 */
package com.torvevio.jilljillala;

final class AudioItemTrackListener implements TrackLoader.Listener {
    AudioItemTrackListener(
            final AudioplayerActivity context,
            final AudioItem item
    ) {
        this.context = context;
        this.item = item;
    }

    final AudioplayerActivity context;
    final AudioItem item;

    @Override
    public final void onResult(
            final Result result
    ) {
        AudioplayerActivity.onTrackLoaded(
                context, item, result
        );
    }

    @Override
    public final void onMessage(
            final String message,
            final int code
    ) {
        // Only -1 and -3 store the message on the context. -2 and any other code leave it
        // unchanged.
        switch (code) {
            case -1:
            case -3:
            {
                // A later -1 or -3 message overwrites an earlier one, and nothing here displays
                // it.
                context.errorMessage = message;
            }
        }
    }
}
