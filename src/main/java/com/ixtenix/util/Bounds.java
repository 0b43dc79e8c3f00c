package com.ixtenix.util;

/**
 * A rectangle in design units (the 320x480 design screen), placed by its top-left corner.
 */
public class Bounds {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
