package com.BraviTra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1579347811_02bc91e677$19 implements Runnable {
	final Audioplayer_1579347811_02bc91e677 this$0;

	Audioplayer_1579347811_02bc91e677$19(Audioplayer_1579347811_02bc91e677 player) {
		this$0 = player;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a toast; no track fields or infoReady change.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
