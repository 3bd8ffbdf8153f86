// Stands in for the scan engine's native bindings, which can't be had.
package io.anyline2.core;

/**
 * Region of interest in frame coordinates, given by its top left corner and size.
 */
public class ROI {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public ROI(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
