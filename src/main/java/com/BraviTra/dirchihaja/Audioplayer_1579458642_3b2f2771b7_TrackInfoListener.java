/*
 * Handles the tags read for one playlist item: it closes the getting-info dialog, fills the
 * player's info fields from the item and the tags, then shows dialog 2.
 */
package com.BraviTra.dirchihaja;

final class Audioplayer_1579458642_3b2f2771b7_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1579458642_3b2f2771b7 player;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    player.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1579458642_3b2f2771b7.clearTrackInfo(player);
    // The title always comes from the playlist item, never from the file's tags.
    player.infoTitle = item.title;
    if (trackInfo != null) {
      player.infoArtist = trackInfo.artist;
      player.infoAlbum = trackInfo.album;
      player.infoGenre = trackInfo.genre;
    } 
    else {
      // A null trackInfo means the file had no tags, so these fields become empty rather than
      // null.
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoGenre = "";
    }
    player.infoComment = "";
    player.infoDescription = item.description;
    Audioplayer_1579458642_3b2f2771b7.applyTrackInfo(player);
    player.showTrackInfo = true;
    Audioplayer_1579458642_3b2f2771b7.refreshDisplay(player);
    player.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
  }

  Audioplayer_1579458642_3b2f2771b7_TrackInfoListener(Audioplayer_1579458642_3b2f2771b7 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
}
