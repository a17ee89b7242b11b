package com.torvevio.jilljillala;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem f$item;

    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.this$0 = audioplayerActivity;
        this.f$item = audioItem;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        // Title and description always come from the item, never from trackInfo.
        this.this$0.trackTitle = this.f$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            // Cleared so that values from a previous track do not carry over.
            AudioplayerActivity audioplayerActivity = this.this$0;
            audioplayerActivity.trackArtist = "";
            audioplayerActivity.trackAlbum = "";
            audioplayerActivity.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.f$item.description;
        AudioplayerActivity.access$5100(this.this$0);
        // Set before access$5500 and showDialog(2) run.
        this.this$0.trackInfoReady = true;
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
