/*
 * handleTrackDownload passes this to onTrackDownloaded as the error runnable; when run, it removes
 * the getting-track-info dialog and then shows a long toast saying the track's info could not be
 * got.
 */
package com.BraviTra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1579347811_02bc91e677_TrackErrorRunnable implements Runnable {
	final Audioplayer_1579347811_02bc91e677 player;

	Audioplayer_1579347811_02bc91e677_TrackErrorRunnable(Audioplayer_1579347811_02bc91e677 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
