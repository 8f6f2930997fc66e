/*
 * Forwards one track's download outcome to its player. A result goes to handleTrackDownload with
 * the item fixed at construction; an error coded -3 or -1 stores its URL in failedUrl, and other
 * codes are ignored.
 */
package com.BraviTra.dirchihaja;

final class Audioplayer_1579347811_02bc91e677_TrackDownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1579347811_02bc91e677 player;
	final AudioItem item;

	Audioplayer_1579347811_02bc91e677_TrackDownloadListener(Audioplayer_1579347811_02bc91e677 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(final DownloadResult result) {
		Audioplayer_1579347811_02bc91e677.handleTrackDownload(player, item, result);
	}

	@Override
	public final void onDownloadError(String url, int errCode) {
		// remember the url for the error codes -3 and -1
		if (errCode == -3 || errCode == -1)
			player.failedUrl = url;
	}
}
