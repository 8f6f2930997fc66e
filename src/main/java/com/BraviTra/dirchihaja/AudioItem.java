package com.BraviTra.dirchihaja;

/**
 * One track of a playlist: the audio file's URL, its title, description and track type.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
