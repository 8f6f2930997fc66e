package com.BraviTra.dirchihaja;

final class Audioplayer_1579457217_f409340e7f_NoTrackInfoRunnable implements Runnable {

   final Audioplayer_1579457217_f409340e7f outer;

   final AudioItem item;

   Audioplayer_1579457217_f409340e7f_NoTrackInfoRunnable(Audioplayer_1579457217_f409340e7f player, AudioItem item) {
      outer = player;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback with no track info: the same fields as the null case of onTrackInfo are cleared,
      // but prepareTrackDialog runs before they are set.
      outer.removeDialog(3);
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
      outer.showDialog(2);
   }
}
