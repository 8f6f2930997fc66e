package com.BraviTra.dirchihaja;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens a player screen under Robolectric, lets its playlist service run, serves the tracks from a
 * local server, taps a track and prints dialog 2, then taps one the server refuses and prints the
 * toast. Run it by name: mvn -q test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void run() throws Exception {
        HttpServer server = PlayerScreensTest.serveTracks();
        try {
            PlayerActivity screen = PlayerScreensTest.open(Audioplayer_1579347811_02bc91e677.class, server);
            System.out.println("Playlist: " + PlayerScreensTest.titlesOf(screen));

            // Robolectric has no audio decoder: these tags stand in for those of the downloaded file
            String path = PlayerScreensTest.downloadedPath(screen, "morning.mp3");
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Morning");
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "The Larks");
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Dawn");
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Folk");
            PlayerScreensTest.tap(screen, 0);
            System.out.println("Dialog 2:\n" + PlayerScreensTest.dialogText(screen));

            PlayerScreensTest.tap(screen, 1);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
