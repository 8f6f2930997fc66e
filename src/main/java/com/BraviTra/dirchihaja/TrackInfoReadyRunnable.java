/*
 * Shows track info for an AudioItem using only its title and description, with artist, album,
 * genre and comment left empty, then opens the info dialog.
 */
package com.BraviTra.dirchihaja;

final class TrackInfoReadyRunnable implements Runnable{
    final Audioplayer_1579368540_b453d74a82 outer;
    final AudioItem item;

    TrackInfoReadyRunnable(final Audioplayer_1579368540_b453d74a82 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        // Unlike AudioItemTrackInfoListener, this refreshes the display before the fields are
        // refilled and before trackInfoReady is set.
        outer.refreshDisplay();
        outer.itemTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.itemDescription = item.description;
        outer.applyTrackInfo();
        outer.trackInfoReady = true;
        outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
