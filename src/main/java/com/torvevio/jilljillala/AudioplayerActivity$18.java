package com.torvevio.jilljillala;

/**
 * Fills the same fields as the track-info callback but with no track info.
 */
final class AudioplayerActivity$18 implements Runnable {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem f$item;

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.this$0 = audioplayerActivity;
        this.f$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        // Unlike the callback, this calls access$5500 before the fields are filled.
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.trackTitle = this.f$item.title;
        AudioplayerActivity audioplayerActivity = this.this$0;
        // Artist, album, genre and comment are always cleared here.
        audioplayerActivity.trackArtist = "";
        audioplayerActivity.trackAlbum = "";
        audioplayerActivity.trackGenre = "";
        audioplayerActivity.trackComment = "";
        audioplayerActivity.trackDescription = this.f$item.description;
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
