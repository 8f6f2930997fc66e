package com.BraviTra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1579457217_f409340e7f$19 implements Runnable {

   final Audioplayer_1579457217_f409340e7f outer;

   Audioplayer_1579457217_f409340e7f$19(Audioplayer_1579457217_f409340e7f audioplayer) {
      outer = audioplayer;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the toast. A duration of 1 is Toast.LENGTH_LONG.
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
