package com.BraviTra.dirchihaja;

import android.content.Intent;

/**
 * Player screen of module 1579457217_f409340e7f; its listeners are the TrackDownloadListener,
 * TrackInfoListener, NoTrackInfoRunnable and TrackErrorRunnable named after it.
 */
public class Audioplayer_1579457217_f409340e7f extends PlayerActivity {
    /** The URL of the last download that failed with -3 or -1. */
    String lastError;
    String infoSource, infoTitle, infoArtist, infoAlbum, infoComment, infoType;
    /** Set once the fields hold the info dialog 2 shows. */
    boolean showingTrackInfo;

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1579457217_f409340e7f_PlaylistManager.createLoadIntent(this, FILENAME);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1579457217_f409340e7f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1579457217_f409340e7f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void downloadTrack(AudioItem item) {
        Downloader.download(this, item.url, new Audioplayer_1579457217_f409340e7f_TrackDownloadListener(this, item));
    }

    /** Handles a finished download of the item (called on the download's thread). */
    static void handleDownloadResult(Audioplayer_1579457217_f409340e7f outer, AudioItem item, DownloadResult result) {
        outer.onTrackDownloaded(result, new Audioplayer_1579457217_f409340e7f_TrackErrorRunnable(outer),
                new Audioplayer_1579457217_f409340e7f_NoTrackInfoRunnable(outer, item),
                new Audioplayer_1579457217_f409340e7f_TrackInfoListener(outer, item));
    }

    /** Clears the old info. */
    static void resetTrackState(Audioplayer_1579457217_f409340e7f outer) {
        outer.showingTrackInfo = false;
        outer.trackText = "";
    }

    /** Puts the fields into dialog 2's text. */
    static void updateTrackFields(Audioplayer_1579457217_f409340e7f outer) {
        outer.setTrackText(R.string.track_title, outer.infoTitle, R.string.track_artist, outer.infoArtist,
                R.string.track_album, outer.infoAlbum, R.string.track_comment, outer.infoComment,
                R.string.track_file, outer.infoSource, R.string.track_type, outer.infoType);
    }

    /** Refreshes what dialog 2 shows. */
    static void prepareTrackDialog(Audioplayer_1579457217_f409340e7f outer) {
        outer.refreshTrackDialog();
    }
}
