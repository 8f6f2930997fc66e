/*
 * Forwards a download result for one audio item to the activity's handleTrackDownload; an error
 * only records its detail on the activity.
 */
package com.BraviTra.dirchihaja;

final class TrackLoadCallback implements Downloader.DownloadListener
{
    final Audioplayer_1579367112_1489ff5945 activity;
    final AudioItem item;
    
    TrackLoadCallback(final Audioplayer_1579367112_1489ff5945 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadResult(final DownloadResult result)
    {
        Audioplayer_1579367112_1489ff5945.handleTrackDownload(activity, item, result);
    }
    
    @Override
    public final void onDownloadError(String errorDetail, int errorType)
    {
        // Only these error types keep their detail on the activity.
        if ((errorType == -3) || (errorType == -1))
        {
            // Other error types leave the previous errorDetail untouched, and no error path calls
            // handleTrackDownload.
            activity.errorDetail = errorDetail;
        }
    }
}
