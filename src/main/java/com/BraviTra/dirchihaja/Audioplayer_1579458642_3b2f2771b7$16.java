package com.BraviTra.dirchihaja;

final class Audioplayer_1579458642_3b2f2771b7$16 implements Downloader.DownloadListener {
  final Audioplayer_1579458642_3b2f2771b7 this$0;
  final AudioItem val$item;

  @Override
  public final void onDownloadResult(DownloadResult downloadResult)
  {
    // Passes along the item captured when this listener was created, together with the result.
    Audioplayer_1579458642_3b2f2771b7.access$3300(this$0, val$item, downloadResult);
  }

  /**
   * Any other result code is ignored, and errorMessage keeps its previous value.
   */
  @Override
  public final void onDownloadError(String message, int resultCode)
  {
    // only these result codes keep the message
    if (resultCode == -3 || resultCode == -1)
      this$0.errorMessage = message;
  }

  Audioplayer_1579458642_3b2f2771b7$16(Audioplayer_1579458642_3b2f2771b7 audioplayer_1579458642_3b2f2771b7, AudioItem audioitem)
  {
    this$0 = audioplayer_1579458642_3b2f2771b7;
    val$item = audioitem;
  }
}
