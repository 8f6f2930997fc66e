package com.BraviTra.dirchihaja;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String title, artist, album, genre;

    /**
     * Reads the tags of the audio file at path; null when it has none. A file that cannot be read
     * as audio throws IOException.
     */
    static TrackInfo read(String path) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (info.title == null && info.artist == null && info.album == null && info.genre == null)
                return null;
            return info;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable file
            throw new IOException("unable to read " + path, e);
        } finally {
            retriever.release();
        }
    }
}
