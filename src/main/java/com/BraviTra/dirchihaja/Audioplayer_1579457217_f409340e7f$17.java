package com.BraviTra.dirchihaja;

final class Audioplayer_1579457217_f409340e7f$17 implements TrackInfoListener {

   final Audioplayer_1579457217_f409340e7f outer;

   final AudioItem item;

   Audioplayer_1579457217_f409340e7f$17(Audioplayer_1579457217_f409340e7f audioplayer, AudioItem audioitem) {
      outer = audioplayer;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      outer.removeDialog(3);
      Audioplayer_1579457217_f409340e7f.resetTrackState(outer);
      outer.infoSource = item.url;
      if (trackinfo != null) {
         outer.infoTitle = trackinfo.title;
         outer.infoArtist = trackinfo.artist;
         outer.infoAlbum = trackinfo.album;
      } else {
         outer.infoTitle = "";
         outer.infoArtist = "";
         outer.infoAlbum = "";
      }
      // The comment is cleared whether or not track info arrived.
      outer.infoComment = "";
      outer.infoType = item.type;
      // Fields are filled before the flag is set and the dialog is prepared.
      Audioplayer_1579457217_f409340e7f.updateTrackFields(outer);
      outer.showingTrackInfo = true;
      Audioplayer_1579457217_f409340e7f.prepareTrackDialog(outer);
      outer.showDialog(2);
   }
}
