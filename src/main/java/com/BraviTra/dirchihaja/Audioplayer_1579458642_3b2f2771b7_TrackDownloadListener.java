/*
 * Passes the outcome of one track download to the player: a result goes to handleTrackDownload
 * together with this track's AudioItem, and an error message may be kept on the player.
 */
package com.BraviTra.dirchihaja;

final class Audioplayer_1579458642_3b2f2771b7_TrackDownloadListener implements Downloader.DownloadListener {
  /**
   * Set once in the constructor, binding each listener to one player and one item.
   */
  final Audioplayer_1579458642_3b2f2771b7 player;
  final AudioItem item;

  @Override
  public final void onDownloadResult(DownloadResult downloadResult)
  {
    Audioplayer_1579458642_3b2f2771b7.handleTrackDownload(player, item, downloadResult);
  }

  @Override
  public final void onDownloadError(String message, int resultCode)
  {
    // only these result codes keep the message
    if (resultCode == -3 || resultCode == -1)
      player.errorMessage = message;
  }

  Audioplayer_1579458642_3b2f2771b7_TrackDownloadListener(Audioplayer_1579458642_3b2f2771b7 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
}
