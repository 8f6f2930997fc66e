package com.BraviTra.dirchihaja;

import android.content.Intent;

/**
 * Player screen of module 1579368540_b453d74a82; its listeners are AudioItemDownloadListener,
 * AudioItemTrackInfoListener, TrackInfoReadyRunnable and TrackInfoErrorRunnable.
 */
public class Audioplayer_1579368540_b453d74a82 extends PlayerActivity {
    /** The URL of the last download that failed with -3 or -1. */
    String downloadError;
    String itemTitle, infoArtist, infoAlbum, infoGenre, infoComment, itemDescription;
    /** Set once the fields hold the info dialog 2 shows. */
    boolean trackInfoReady;

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1579368540_b453d74a82_PlaylistManager.createLoadIntent(this, FILENAME);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1579368540_b453d74a82_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1579368540_b453d74a82_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void downloadTrack(AudioItem item) {
        Downloader.download(this, item.url, new AudioItemDownloadListener(this, item));
    }

    /** Handles a finished download of the item (called on the download's thread). */
    void onItemDownloaded(AudioItem item, DownloadResult result) {
        onTrackDownloaded(result, new TrackInfoErrorRunnable(this), new TrackInfoReadyRunnable(this, item),
                new AudioItemTrackInfoListener(this, item));
    }

    void clearTrackInfo() {
        trackInfoReady = false;
        trackText = "";
    }

    /** Puts the fields into dialog 2's text. */
    void applyTrackInfo() {
        setTrackText(R.string.track_title, itemTitle, R.string.track_artist, infoArtist, R.string.track_album, infoAlbum,
                R.string.track_genre, infoGenre, R.string.track_comment, infoComment,
                R.string.track_description, itemDescription);
    }

    /** Refreshes what dialog 2 shows. */
    void refreshDisplay() {
        refreshTrackDialog();
    }
}
