/*
 * Forwards one track's download outcome to the f409340e7f player. Results go to
 * handleDownloadResult with the item given at construction; an error coded -3 or -1 stores its
 * message in lastError, and other codes are dropped.
 */
package com.BraviTra.dirchihaja;

final class Audioplayer_1579457217_f409340e7f_TrackDownloadListener implements Downloader.DownloadListener {

   final Audioplayer_1579457217_f409340e7f outer;

   final AudioItem item;

   Audioplayer_1579457217_f409340e7f_TrackDownloadListener(Audioplayer_1579457217_f409340e7f audioplayer, AudioItem audioitem) {
      outer = audioplayer;
      item = audioitem;
   }

   @Override
   public final void onDownloadError(String message, int code) {
      if (code == -3 || code == -1)
         outer.lastError = message;
   }

   @Override
   public final void onDownloadResult(DownloadResult result) {
      Audioplayer_1579457217_f409340e7f.handleDownloadResult(outer, item, result);
   }
}
