package com.BraviTra.dirchihaja;

/**
 * The outcome of one download: the URL, the local file's path (null when it failed) and the code,
 * 0 on success or Downloader's error code.
 */
public class DownloadResult {
    public final String url;
    public final String path;
    public final int code;

    public DownloadResult(String url, String path, int code) {
        this.url = url;
        this.path = path;
        this.code = code;
    }
}
