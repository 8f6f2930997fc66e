/*
 * Replaces the "getting track info" dialog with the track info dialog when no details are
 * available, showing only the item's URL and type with title, artist, album and comment blanked.
 * Unlike the listener, it calls prepareTrackDialog before the fields are filled in.
 */
package com.BraviTra.dirchihaja;

final class Audioplayer_1579457217_f409340e7f_NoTrackInfoRunnable implements Runnable {

   final Audioplayer_1579457217_f409340e7f outer;

   final AudioItem item;

   Audioplayer_1579457217_f409340e7f_NoTrackInfoRunnable(Audioplayer_1579457217_f409340e7f audioplayer, AudioItem audioitem) {
      outer = audioplayer;
      item = audioitem;
   }

   @Override
   public final void run() {
      outer.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
      Audioplayer_1579457217_f409340e7f.resetTrackState(outer);
      Audioplayer_1579457217_f409340e7f.prepareTrackDialog(outer);
      outer.infoSource = item.url;
      outer.infoTitle = "";
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoComment = "";
      outer.infoType = item.type;
      Audioplayer_1579457217_f409340e7f.updateTrackFields(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
   }
}
