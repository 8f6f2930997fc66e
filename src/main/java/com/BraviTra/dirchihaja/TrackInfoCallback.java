/*
 * Handles a track-info result for one audio item: it closes the progress dialog, clears and
 * refills the activity's track fields from the result and the item, marks the info ready,
 * refreshes the display and opens the track-info dialog.
 */
package com.BraviTra.dirchihaja;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audioplayer_1579367112_1489ff5945 activity;
    final AudioItem item;
    
    TrackInfoCallback(final Audioplayer_1579367112_1489ff5945 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Set new track fields
        activity.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1579367112_1489ff5945.clearTrackInfo(activity);
        activity.trackPath = item.url;

        if (trackInfo != null)
        {
            activity.trackName = trackInfo.title;
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
        }
        else
        {
            // A null result leaves name, artist and album as empty strings rather than null.
            activity.trackName = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }

        activity.trackDetails = "";
        activity.trackDescription = item.description;
        Audioplayer_1579367112_1489ff5945.applyTrackInfo(activity);
        // Set after applyTrackInfo and before refreshDisplay, so the refresh runs with the flag
        // already true.
        activity.trackInfoReady = true;
        Audioplayer_1579367112_1489ff5945.refreshDisplay(activity);
        activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
