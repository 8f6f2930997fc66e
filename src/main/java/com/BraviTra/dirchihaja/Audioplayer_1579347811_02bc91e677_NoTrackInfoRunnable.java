package com.BraviTra.dirchihaja;

final class Audioplayer_1579347811_02bc91e677_NoTrackInfoRunnable implements Runnable {
	final Audioplayer_1579347811_02bc91e677 player;
	final AudioItem item;

	Audioplayer_1579347811_02bc91e677_NoTrackInfoRunnable(Audioplayer_1579347811_02bc91e677 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
		Audioplayer_1579347811_02bc91e677.clearTrackInfo(player);
		// Same updates as the null-info case of the track info listener, except refreshDisplay runs
		// before the fields are set.
		Audioplayer_1579347811_02bc91e677.refreshDisplay(player);
		player.itemTitle = item.title;
		player.artist = "";
		player.album = "";
		player.genre = "";
		player.infoUrl = "";
		player.itemUrl = item.url;
		Audioplayer_1579347811_02bc91e677.applyTrackInfo(player);
		player.infoReady = true;
		player.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	}
}
