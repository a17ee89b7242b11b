/*
 * A Runnable that closes dialog 3 on the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.torvevio.jilljillala;

import android.widget.Toast;

final class PlayerTrackInfoErrorRunnable implements Runnable {

    final AudioplayerActivity player;

    PlayerTrackInfoErrorRunnable(AudioplayerActivity audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
