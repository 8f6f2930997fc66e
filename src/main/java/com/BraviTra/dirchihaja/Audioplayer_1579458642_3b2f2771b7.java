package com.BraviTra.dirchihaja;

import android.content.Intent;

/**
 * Player screen of module 1579458642_3b2f2771b7; its listeners are the TrackDownloadListener,
 * TrackInfoListener, NoTrackInfoRunnable and TrackErrorRunnable named after it.
 */
public class Audioplayer_1579458642_3b2f2771b7 extends PlayerActivity {
    /** The URL of the last download that failed with -3 or -1. */
    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /** Set once the fields hold the info dialog 2 shows. */
    boolean showTrackInfo;

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1579458642_3b2f2771b7_PlaylistManager.createLoadIntent(this, FILENAME);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1579458642_3b2f2771b7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1579458642_3b2f2771b7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void downloadTrack(AudioItem item) {
        Downloader.download(this, item.url, new Audioplayer_1579458642_3b2f2771b7_TrackDownloadListener(this, item));
    }

    /** Handles a finished download of the item (called on the download's thread). */
    static void handleTrackDownload(Audioplayer_1579458642_3b2f2771b7 player, AudioItem item, DownloadResult result) {
        player.onTrackDownloaded(result, new Audioplayer_1579458642_3b2f2771b7_TrackErrorRunnable(player),
                new Audioplayer_1579458642_3b2f2771b7_NoTrackInfoRunnable(player, item),
                new Audioplayer_1579458642_3b2f2771b7_TrackInfoListener(player, item));
    }

    /** Puts the fields into dialog 2's text. */
    static void applyTrackInfo(Audioplayer_1579458642_3b2f2771b7 player) {
        player.setTrackText(R.string.track_title, player.infoTitle, R.string.track_artist, player.infoArtist,
                R.string.track_album, player.infoAlbum, R.string.track_genre, player.infoGenre,
                R.string.track_comment, player.infoComment, R.string.track_description, player.infoDescription);
    }

    /** Clears the old info. */
    static void clearTrackInfo(Audioplayer_1579458642_3b2f2771b7 player) {
        player.showTrackInfo = false;
        player.trackText = "";
    }

    /** Refreshes what dialog 2 shows. */
    static void refreshDisplay(Audioplayer_1579458642_3b2f2771b7 player) {
        player.refreshTrackDialog();
    }
}
