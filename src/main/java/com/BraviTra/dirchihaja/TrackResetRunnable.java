/*
 * Resets the activity's track fields for one item: it keeps only the item's URL and description,
 * sets the other fields to empty strings, marks the info ready and shows the track-info dialog.
 */
package com.BraviTra.dirchihaja;

final class TrackResetRunnable implements Runnable
{
    final Audioplayer_1579367112_1489ff5945 activity;
    final AudioItem item;
    
    TrackResetRunnable(final Audioplayer_1579367112_1489ff5945 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1579367112_1489ff5945.clearTrackInfo(activity);
        // Unlike TrackInfoCallback, this refreshes the display before the fields are reset and
        // applied.
        Audioplayer_1579367112_1489ff5945.refreshDisplay(activity);
        activity.trackPath = item.url;
        activity.trackName = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDetails = "";
        activity.trackDescription = item.description;
        Audioplayer_1579367112_1489ff5945.applyTrackInfo(activity);
        activity.trackInfoReady = true;
        activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
