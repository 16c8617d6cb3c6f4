package com.selmevan.finder.adapter;

/**
 * What FileSignature.parseImageInfo learns of an image, and what the players are handed: the mime
 * type, the size (or the aspect ratio of a slide show) and the frame and playback flags.
 */
public final class ImageInfo {
    /** The mime type. */
    public final String name;
    public int width;
    public int height;
    /** A GIF with more than one frame. */
    public boolean gifAnimated;
    /** A PNG with an acTL chunk (APNG). */
    public boolean apngAnimated;
    public boolean webpAnimated;
    public boolean slideShow;
    public boolean onlyChecked;
    public boolean noFilter;

    public ImageInfo(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }
}
