package com.BraviTra.dirchihaja;

import java.io.File;

import org.junit.Test;

/**
 * Example, run by name (mvn -q test -Dtest=CacheExample): starts AudioCacheService with DOWNLOAD
 * for a file on a local server, plays the system's part for the downloader it starts, and prints
 * the broadcasts and the downloaded file's size.
 */
public class CacheExample extends CacheTestBase {

    @Test
    public void downloadIntoCache() throws Exception {
        final String url = serve("/song.mp3", bytes("audio/mpeg", 48000));
        System.out.println("AudioCacheService DOWNLOAD " + url);
        start(AudioCacheService.class,
                cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        run(FileDownloader.class);
        final String path = waitFor("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        for(String name : names()) {
            System.out.println("broadcast " + name);
        }
        System.out.println("downloaded " + path + ": " + new File(path).length() + " bytes");
    }
}
