// Stands in for the scan engine's native bindings, which can't be had.
package io.anyline2.core;

/**
 * The engine's view of a frame: luminance, one byte per pixel, row-major, width*height bytes first.
 */
public class AnylineImage {
    private final byte[] buffer;
    private final int width;
    private final int height;

    public AnylineImage(byte[] buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
