/*
 * Holds one decoded frame: its ARGB pixel array, the array's width and height, and its display
 * delay in milliseconds.
 */
package com.selmevan.finder.image.png;

public final class Frame {
    public final int[] pixels;
    public final int width;
    public final int height;
    public final int delay;

    public Frame(int[] pixels, int width, int height, int delay) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.delay = delay;
    }
}
