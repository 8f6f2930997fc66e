/*
 * Fills the player's info fields for one item from the track info it receives, using empty artist,
 * album and genre when the info is null; infoUrl is always empty here. It then builds dialog 2's
 * text and shows the info dialog.
 */
package com.BraviTra.dirchihaja;

final class Audioplayer_1579347811_02bc91e677_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1579347811_02bc91e677 player;
	final AudioItem item;

	Audioplayer_1579347811_02bc91e677_TrackInfoListener(Audioplayer_1579347811_02bc91e677 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		player.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
		Audioplayer_1579347811_02bc91e677.clearTrackInfo(player);
		player.itemTitle = item.title;
		if (trackInfo != null) {
			player.artist = trackInfo.artist;
			player.album = trackInfo.album;
			player.genre = trackInfo.genre;
		} else {
			player.artist = "";
			player.album = "";
			player.genre = "";
		}
		player.infoUrl = "";
		player.itemUrl = item.url;
		Audioplayer_1579347811_02bc91e677.applyTrackInfo(player);
		player.infoReady = true;
		// Unlike NoTrackInfoRunnable, the display is refreshed only after the fields are applied
		// and infoReady is set.
		Audioplayer_1579347811_02bc91e677.refreshDisplay(player);
		player.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	}

}
