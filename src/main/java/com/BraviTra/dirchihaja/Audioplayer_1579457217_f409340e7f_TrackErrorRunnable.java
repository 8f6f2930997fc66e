/*
 * Given to onTrackDownloaded by handleDownloadResult as its error step: closes the getting-info
 * dialog and shows a long toast, leaving the track fields and showingTrackInfo as they were.
 */
package com.BraviTra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1579457217_f409340e7f_TrackErrorRunnable implements Runnable {

   /**
    * The player whose dialog is closed; it is also the toast's Context.
    */
   final Audioplayer_1579457217_f409340e7f outer;

   Audioplayer_1579457217_f409340e7f_TrackErrorRunnable(Audioplayer_1579457217_f409340e7f audioplayer) {
      outer = audioplayer;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the toast.
      outer.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
