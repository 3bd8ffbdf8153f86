package io.anyline2.image;

/**
 * A frame owned by one receiver: luminance, one byte per pixel, row-major, width*height bytes
 * first. The owner releases it when done; a released image no longer holds its buffer.
 */
public class AnylineImage {
    private volatile byte[] buffer;
    private final int width;
    private final int height;

    public AnylineImage(byte[] buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    /** @return the luminance, null once released */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isReleased() {
        return buffer == null;
    }

    /** Drops the buffer; releasing twice is harmless. */
    public void release() {
        buffer = null;
    }

    /**
     * @return the engine's view of this frame, sharing its buffer
     * @throws IllegalStateException when the image was released
     */
    public io.anyline2.core.AnylineImage getCoreImage() {
        byte[] b = buffer;
        if (b == null) throw new IllegalStateException("image was released");
        return new io.anyline2.core.AnylineImage(b, width, height);
    }
}
