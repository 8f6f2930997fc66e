package com.BraviTra.dirchihaja;

final class Audioplayer_1579458642_3b2f2771b7$17 implements TrackInfoListener {
  final Audioplayer_1579458642_3b2f2771b7 this$0;
  final AudioItem val$item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1579458642_3b2f2771b7.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // With no track info the fields are set to empty strings, so no values from an earlier item
    // remain.
    if (trackInfo != null) {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    } 
    else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    // The comment is always cleared; only title and description come from the item.
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer_1579458642_3b2f2771b7.access$5100(this$0);
    this$0.showTrackInfo = true;
    Audioplayer_1579458642_3b2f2771b7.access$5500(this$0);
    this$0.showDialog(2);
  }

  Audioplayer_1579458642_3b2f2771b7$17(Audioplayer_1579458642_3b2f2771b7 audioplayer_1579458642_3b2f2771b7, AudioItem audioitem)
  {
    this$0 = audioplayer_1579458642_3b2f2771b7;
    val$item = audioitem;
  }
}
