package com.BraviTra.dirchihaja;

import android.content.Intent;

/**
 * Player screen of module 1579367112_1489ff5945; its listeners are TrackLoadCallback,
 * TrackInfoCallback, TrackResetRunnable and TrackErrorRunnable.
 */
public class Audioplayer_1579367112_1489ff5945 extends PlayerActivity {
    /** The URL of the last download that failed with -3 or -1. */
    String errorDetail;
    String trackPath, trackName, trackArtist, trackAlbum, trackDetails, trackDescription;
    /** Set once the fields hold the info dialog 2 shows. */
    boolean trackInfoReady;

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1579367112_1489ff5945_PlaylistManager.createLoadIntent(this, FILENAME);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1579367112_1489ff5945_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1579367112_1489ff5945_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void downloadTrack(AudioItem item) {
        Downloader.download(this, item.url, new TrackLoadCallback(this, item));
    }

    /** Handles a finished download of the item (called on the download's thread). */
    static void handleTrackDownload(Audioplayer_1579367112_1489ff5945 activity, AudioItem item, DownloadResult result) {
        activity.onTrackDownloaded(result, new TrackErrorRunnable(activity), new TrackResetRunnable(activity, item),
                new TrackInfoCallback(activity, item));
    }

    /** Clears the old info; the first step of both info paths. */
    static void clearTrackInfo(Audioplayer_1579367112_1489ff5945 activity) {
        activity.trackInfoReady = false;
        activity.trackText = "";
    }

    /** Puts the fields into dialog 2's text, once they are filled. */
    static void applyTrackInfo(Audioplayer_1579367112_1489ff5945 activity) {
        activity.setTrackText(R.string.track_title, activity.trackName, R.string.track_artist, activity.trackArtist,
                R.string.track_album, activity.trackAlbum, R.string.track_details, activity.trackDetails,
                R.string.track_description, activity.trackDescription, R.string.track_file, activity.trackPath);
    }

    /** Refreshes what dialog 2 shows. */
    static void refreshDisplay(Audioplayer_1579367112_1489ff5945 activity) {
        activity.refreshTrackDialog();
    }
}
