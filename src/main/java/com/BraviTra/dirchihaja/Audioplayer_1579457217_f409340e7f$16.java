package com.BraviTra.dirchihaja;

final class Audioplayer_1579457217_f409340e7f$16 implements Downloader.DownloadListener {

   final Audioplayer_1579457217_f409340e7f outer;

   final AudioItem item;

   Audioplayer_1579457217_f409340e7f$16(Audioplayer_1579457217_f409340e7f audioplayer, AudioItem audioitem) {
      outer = audioplayer;
      item = audioitem;
   }

   @Override
   public final void onDownloadError(String s, int i) {
      // Only codes -3 and -1 record the message. Any other code is dropped, and lastError keeps
      // its previous value.
      if (i == -3 || i == -1)
         outer.lastError = s;
   }

   @Override
   public final void onDownloadResult(DownloadResult downloadresult) {
      // The outcome, success or not, is passed to the outer class together with the item this
      // listener was created for.
      Audioplayer_1579457217_f409340e7f.handleDownloadResult(outer, item, downloadresult);
   }
}
