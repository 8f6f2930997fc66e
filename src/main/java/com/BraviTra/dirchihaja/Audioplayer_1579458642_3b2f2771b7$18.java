package com.BraviTra.dirchihaja;

/**
 * Shows the track info dialog with only the item's own details.
 */

final class Audioplayer_1579458642_3b2f2771b7$18
  implements Runnable
{

  final Audioplayer_1579458642_3b2f2771b7 this$0;
  final AudioItem val$item;

  /**
   * Fills in only the item's own details. Unlike the TrackInfoListener path, access$5500 is called
   * here before the fields are set.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1579458642_3b2f2771b7.access$5300(this$0);
    Audioplayer_1579458642_3b2f2771b7.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    // Cleared so that details from a previously shown item don't appear.
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer_1579458642_3b2f2771b7.access$5100(this$0);
    this$0.showTrackInfo = true;
    this$0.showDialog(2);
  }

  Audioplayer_1579458642_3b2f2771b7$18(Audioplayer_1579458642_3b2f2771b7 audioplayer_1579458642_3b2f2771b7, AudioItem audioitem)
  {
    this$0 = audioplayer_1579458642_3b2f2771b7;
    val$item = audioitem;
  }
}
