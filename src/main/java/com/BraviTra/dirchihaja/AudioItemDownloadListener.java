/*
 * Forwards download callbacks for one AudioItem to the owning Audioplayer_1579368540_b453d74a82. A
 * result goes to onItemDownloaded together with the item, while an error can only record its
 * message on the player.
 */
package com.BraviTra.dirchihaja;

final class AudioItemDownloadListener implements Downloader.DownloadListener{
    final Audioplayer_1579368540_b453d74a82 outer;
    final AudioItem item;

    AudioItemDownloadListener(final Audioplayer_1579368540_b453d74a82 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        outer.onItemDownloaded(item, result);
    }

    @Override
    public final void onDownloadError(String errorMsg, int errorType) {
        // only these error types keep their message
        switch(errorType) {
            case -3:
            case -1:
                // The new message replaces any earlier one; every other error type leaves
                // downloadError as it was.
                outer.downloadError = errorMsg;
                break;
            default:
                break;
        }
    }
}
