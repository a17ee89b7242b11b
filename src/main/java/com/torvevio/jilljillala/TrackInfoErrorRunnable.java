/*
 * Runnable that removes dialog 3 from the activity and shows a long toast built from the
 * unable_to_get_track_info string resource.
 */
package com.torvevio.jilljillala;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(
            final AudioplayerActivity context
    ) {
        this.context = context;
    }

    final AudioplayerActivity context;

    @Override
    public final void run() {
        context.removeDialog(3);

        Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
