package com.torvevio.jilljillala;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final /* synthetic */ AudioplayerActivity this$0;

    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity) {
        this.this$0 = audioplayerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The track fields and trackInfoReady are left unchanged here. A duration of 1 is
        // Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
