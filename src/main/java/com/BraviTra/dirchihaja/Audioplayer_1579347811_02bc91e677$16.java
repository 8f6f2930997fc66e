package com.BraviTra.dirchihaja;

final class Audioplayer_1579347811_02bc91e677$16 implements Downloader.DownloadListener {
	final Audioplayer_1579347811_02bc91e677 this$0;
	final AudioItem val$item;

	Audioplayer_1579347811_02bc91e677$16(Audioplayer_1579347811_02bc91e677 player, AudioItem item) {
		this$0 = player;
		val$item = item;
	}

	@Override
	public final void onDownloadResult(final DownloadResult result) {
		Audioplayer_1579347811_02bc91e677.access$3300(this$0, val$item, result);
	}

	/**
	 * Only codes -3 and -1 store the url in failedUrl. Every other code is ignored here.
	 */
	@Override
	public final void onDownloadError(String url, int errCode) {
		// remember the url for the error codes -3 and -1
		if (errCode == -3 || errCode == -1)
			this$0.failedUrl = url;
	}
}
