/*
 * Dismisses the track-info progress dialog on the given activity and shows a long toast saying the
 * track info could not be obtained.
 */
package com.BraviTra.dirchihaja;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable
{
    final Audioplayer_1579367112_1489ff5945 activity;
    
    TrackErrorRunnable(final Audioplayer_1579367112_1489ff5945 activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
