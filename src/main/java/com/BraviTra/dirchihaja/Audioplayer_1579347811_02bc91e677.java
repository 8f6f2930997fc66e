package com.BraviTra.dirchihaja;

import android.content.Intent;

/**
 * Player screen of module 1579347811_02bc91e677; its listeners are the TrackDownloadListener,
 * TrackInfoListener, NoTrackInfoRunnable and TrackErrorRunnable named after it.
 */
public class Audioplayer_1579347811_02bc91e677 extends PlayerActivity {
    /** The URL of the last download that failed with -3 or -1. */
    String failedUrl;
    String itemTitle, artist, album, genre, infoUrl, itemUrl;
    /** Set once the fields hold the info dialog 2 shows. */
    boolean infoReady;

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1579347811_02bc91e677_PlaylistManager.createLoadIntent(this, FILENAME);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1579347811_02bc91e677_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1579347811_02bc91e677_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    void downloadTrack(AudioItem item) {
        Downloader.download(this, item.url, new Audioplayer_1579347811_02bc91e677_TrackDownloadListener(this, item));
    }

    /** Handles a finished download of the item (called on the download's thread). */
    static void handleTrackDownload(Audioplayer_1579347811_02bc91e677 player, AudioItem item, DownloadResult result) {
        player.onTrackDownloaded(result, new Audioplayer_1579347811_02bc91e677_TrackErrorRunnable(player),
                new Audioplayer_1579347811_02bc91e677_NoTrackInfoRunnable(player, item),
                new Audioplayer_1579347811_02bc91e677_TrackInfoListener(player, item));
    }

    /** Puts the fields into dialog 2's text. */
    static void applyTrackInfo(Audioplayer_1579347811_02bc91e677 player) {
        player.setTrackText(R.string.track_title, player.itemTitle, R.string.track_artist, player.artist,
                R.string.track_album, player.album, R.string.track_genre, player.genre,
                R.string.track_url, player.infoUrl, R.string.track_file, player.itemUrl);
    }

    /** Clears the old info. */
    static void clearTrackInfo(Audioplayer_1579347811_02bc91e677 player) {
        player.infoReady = false;
        player.trackText = "";
    }

    /** Refreshes what dialog 2 shows. */
    static void refreshDisplay(Audioplayer_1579347811_02bc91e677 player) {
        player.refreshTrackDialog();
    }
}
