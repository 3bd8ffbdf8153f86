package io.anyline2.model;

/**
 * A rect given by its left (x), top (y), right and bottom edges.
 */
public class ALRect {
    public int x;
    public int y;
    public int right;
    public int bottom;

    public ALRect(int x, int y, int right, int bottom) {
        this.x = x;
        this.y = y;
        this.right = right;
        this.bottom = bottom;
    }

    public int width() {
        return right - x;
    }

    public int height() {
        return bottom - y;
    }
}
