package com.BraviTra.dirchihaja;

final class Audioplayer_1579347811_02bc91e677$18 implements Runnable {
	final Audioplayer_1579347811_02bc91e677 this$0;
	final AudioItem val$item;

	Audioplayer_1579347811_02bc91e677$18(Audioplayer_1579347811_02bc91e677 player, AudioItem item) {
		this$0 = player;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1579347811_02bc91e677.access$5300(this$0);
		// Same updates as the null-info case of the track info listener, except access$5500 runs
		// before the fields are set.
		Audioplayer_1579347811_02bc91e677.access$5500(this$0);
		this$0.itemTitle = val$item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.infoUrl = "";
		this$0.itemUrl = val$item.url;
		Audioplayer_1579347811_02bc91e677.access$5100(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
