package com.torvevio.jilljillala;

final class AudioItemTrackListener implements TrackRequest.Listener {
    AudioItemTrackListener(
            final Audioplayer_1587680145_615b69d726 context,
            final AudioItem item
    ) {
        this.context = context;
        this.item = item;
    }

    final Audioplayer_1587680145_615b69d726 context;
    final AudioItem item;

    @Override
    public final void onResult(
            final Result result
    ) {
        Audioplayer_1587680145_615b69d726.access$3300(
                context, item, result
        );
    }

    @Override
    public final void onFailure(
            final String errorCode,
            final int error
    ) {
        // Only -1 and -3 store errorCode on the context. -2 and any other code leave it unchanged.
        // Falling through into the empty case adds nothing.
        switch (error) {
            case -1:
            case -3:
            {
                context.errorMessage = errorCode;
            }
            case -2:
            default:
            {}
        }
    }
}
