package com.BraviTra.dirchihaja;

/**
 * The player's side of the playlist managers: they tell it which playlist it now serves. No
 * playback is done here.
 */
public class AudioService {
    /** The playlist the player now serves, as the last load or expansion reported it. */
    static volatile Playlist servedPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        servedPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        servedPlaylist = playlist;
    }
}
