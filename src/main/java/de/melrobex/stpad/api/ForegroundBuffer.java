/*
 * Stands for the device's foreground buffer: an image memory whose only true type check is the
 * foreground one, with id -1 and the given size.
 */
package de.melrobex.STPad.api;

/**
 * The foreground buffer.
 */
public final class ForegroundBuffer extends ImageMemory {
    ForegroundBuffer(int width, int height) {
        // ImageMemory.requestForegroundBuffer supplies the device buffer width and height; since
        // the id is always -1, any two foreground buffers compare equal.
        super(-1, width, height);
    }

    @Override
    public final boolean isPermanentStore() {
        return false;
    }

    @Override
    public final boolean isForegroundBuffer() {
        return true;
    }

    @Override
    public final boolean isBackgroundBuffer() {
        return false;
    }

    @Override
    public final boolean isOverlayBuffer() {
        return false;
    }
}
