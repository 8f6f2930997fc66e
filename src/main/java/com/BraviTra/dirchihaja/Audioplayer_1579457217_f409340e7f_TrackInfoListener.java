/*
 * Once track details arrive, this callback replaces the "getting track info" dialog with the track
 * info dialog, filled from the AudioItem and the TrackInfo.
 */
package com.BraviTra.dirchihaja;

final class Audioplayer_1579457217_f409340e7f_TrackInfoListener implements TrackInfoListener {

   final Audioplayer_1579457217_f409340e7f outer;

   final AudioItem item;

   Audioplayer_1579457217_f409340e7f_TrackInfoListener(Audioplayer_1579457217_f409340e7f audioplayer, AudioItem audioitem) {
      outer = audioplayer;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      outer.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
      Audioplayer_1579457217_f409340e7f.resetTrackState(outer);
      outer.infoSource = item.url;
      // A null TrackInfo blanks title, artist and album, giving the same fields as the no-info
      // path; the comment is always blank.
      if (trackInfo != null) {
         outer.infoTitle = trackInfo.title;
         outer.infoArtist = trackInfo.artist;
         outer.infoAlbum = trackInfo.album;
      } else {
         outer.infoTitle = "";
         outer.infoArtist = "";
         outer.infoAlbum = "";
      }
      outer.infoComment = "";
      outer.infoType = item.type;
      Audioplayer_1579457217_f409340e7f.updateTrackFields(outer);
      outer.showingTrackInfo = true;
      // Here prepareTrackDialog runs after the fields are updated and the flag is set, just before
      // the dialog is shown.
      Audioplayer_1579457217_f409340e7f.prepareTrackDialog(outer);
      outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
   }
}
