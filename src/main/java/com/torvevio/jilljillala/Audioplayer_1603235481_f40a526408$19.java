package com.torvevio.jilljillala;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audioplayer_1603235481_f40a526408$19 implements Runnable {

    final AudioplayerActivity player;

    Audioplayer_1603235481_f40a526408$19(AudioplayerActivity audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
