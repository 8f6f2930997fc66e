/*
 * Removes the screen's progress dialog and toasts that no track info could be got;
 * onTrackDownloaded runs it on the main thread when a download's code is nonzero.
 */
package com.BraviTra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1579458642_3b2f2771b7_TrackErrorRunnable implements Runnable {
  final Audioplayer_1579458642_3b2f2771b7 player;

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the message appears.
    player.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audioplayer_1579458642_3b2f2771b7_TrackErrorRunnable(Audioplayer_1579458642_3b2f2771b7 player)
  {
    this.player = player;
  }
}
