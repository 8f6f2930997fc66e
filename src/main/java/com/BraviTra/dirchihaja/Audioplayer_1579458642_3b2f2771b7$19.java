package com.BraviTra.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1579458642_3b2f2771b7$19 implements Runnable {
  final Audioplayer_1579458642_3b2f2771b7 this$0;

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the message appears; a duration of 1 is Toast.LENGTH_LONG.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Audioplayer_1579458642_3b2f2771b7$19(Audioplayer_1579458642_3b2f2771b7 audioplayer_1579458642_3b2f2771b7)
  {
    this$0 = audioplayer_1579458642_3b2f2771b7;
  }
}
