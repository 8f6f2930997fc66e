package com.BraviTra.dirchihaja;

/**
 * Receives the tags of a downloaded track; null when the file has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
