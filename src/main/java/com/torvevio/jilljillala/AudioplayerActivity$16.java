package com.torvevio.jilljillala;

/**
 * Binds a track load for one AudioItem to the activity.
 */
final class AudioplayerActivity$16 implements TrackLoader.Listener {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem f$item;

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.this$0 = audioplayerActivity;
        this.f$item = audioItem;
    }

    @Override // TrackLoader.Listener
    public final void onResult(Result result) {
        AudioplayerActivity.access$3300(this.this$0, this.f$item, result);
    }

    @Override // TrackLoader.Listener
    public final void onMessage(String str, int i) {
        // Only codes -3 and -1 are kept as errorMessage. Any other code is dropped.
        if (i == -3 || i == -1) {
            this.this$0.errorMessage = str;
        }
    }
}
