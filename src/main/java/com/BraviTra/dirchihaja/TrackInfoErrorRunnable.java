/*
 * Run when track info cannot be fetched: it dismisses the progress dialog on the player and shows
 * a long toast with the unable-to-get-track-info message.
 */
package com.BraviTra.dirchihaja;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{
    final Audioplayer_1579368540_b453d74a82 outer;

    TrackInfoErrorRunnable(final Audioplayer_1579368540_b453d74a82 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
