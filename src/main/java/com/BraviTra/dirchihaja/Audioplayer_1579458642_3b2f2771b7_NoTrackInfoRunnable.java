package com.BraviTra.dirchihaja;

/**
 * Shows the track info dialog with only the item's own details.
 */

final class Audioplayer_1579458642_3b2f2771b7_NoTrackInfoRunnable
  implements Runnable
{

  final Audioplayer_1579458642_3b2f2771b7 player;
  final AudioItem item;

  /**
   * Fills in only the item's own details. Unlike the TrackInfoListener path, refreshDisplay is called
   * here before the fields are set.
   */
  @Override
  public final void run()
  {
    player.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1579458642_3b2f2771b7.clearTrackInfo(player);
    Audioplayer_1579458642_3b2f2771b7.refreshDisplay(player);
    player.infoTitle = item.title;
    // Cleared so that details from a previously shown item don't appear.
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoGenre = "";
    player.infoComment = "";
    player.infoDescription = item.description;
    Audioplayer_1579458642_3b2f2771b7.applyTrackInfo(player);
    player.showTrackInfo = true;
    player.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
  }

  Audioplayer_1579458642_3b2f2771b7_NoTrackInfoRunnable(Audioplayer_1579458642_3b2f2771b7 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
}
