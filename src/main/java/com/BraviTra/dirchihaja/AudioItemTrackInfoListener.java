/*
 * Fills the player's track-info fields for one AudioItem once track info arrives, then swaps the
 * progress dialog for the info dialog. The title and description come from the item. Artist, album
 * and genre come from the result, or become empty strings when it is null.
 */
package com.BraviTra.dirchihaja;

final class AudioItemTrackInfoListener implements TrackInfoListener{
    final Audioplayer_1579368540_b453d74a82 outer;
    final AudioItem item;

    AudioItemTrackInfoListener(final Audioplayer_1579368540_b453d74a82 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {

        outer.removeDialog(PlayerActivity.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.itemTitle = item.title;
        if (result != null) {
            outer.infoArtist = result.artist;
            outer.infoAlbum = result.album;
            outer.infoGenre = result.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.itemDescription = item.description;
        outer.applyTrackInfo();
        // Set after every field is filled and after applyTrackInfo, and before the refresh and the
        // dialog run.
        outer.trackInfoReady = true;
        outer.refreshDisplay();
        outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
