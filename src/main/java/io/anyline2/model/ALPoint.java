package io.anyline2.model;

/**
 * A mutable point in integer coordinates.
 */
public class ALPoint {
    public int x;
    public int y;

    public ALPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
