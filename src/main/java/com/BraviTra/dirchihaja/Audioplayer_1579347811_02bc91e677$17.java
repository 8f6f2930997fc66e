package com.BraviTra.dirchihaja;

final class Audioplayer_1579347811_02bc91e677$17 implements TrackInfoListener {
	final Audioplayer_1579347811_02bc91e677 this$0;
	final AudioItem val$item;

	Audioplayer_1579347811_02bc91e677$17(Audioplayer_1579347811_02bc91e677 player, AudioItem item) {
		this$0 = player;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1579347811_02bc91e677.access$5300(this$0);
		this$0.itemTitle = val$item.title;
		// With no track info, artist, album and genre become empty strings, never null.
		if (trackInfo != null) {
			this$0.artist = trackInfo.artist;
			this$0.album = trackInfo.album;
			this$0.genre = trackInfo.genre;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.infoUrl = "";
		this$0.itemUrl = val$item.url;
		Audioplayer_1579347811_02bc91e677.access$5100(this$0);
		// Set only after all fields are filled, just before dialog 2 is shown.
		this$0.infoReady = true;
		Audioplayer_1579347811_02bc91e677.access$5500(this$0);
		this$0.showDialog(2);
	}

}
