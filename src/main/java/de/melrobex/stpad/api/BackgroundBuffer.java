/*
 * Stands for the device's background buffer: an image memory whose only true type check is the
 * background one, with id -1 and the given size.
 */
package de.melrobex.STPad.api;

/**
 * The background buffer of the device.
 */
public final class BackgroundBuffer extends ImageMemory {
    BackgroundBuffer(int width, int height) {
        // With id fixed at -1, and ImageMemory equality comparing class and id, any two background
        // buffers are equal.
        super(-1, width, height);
    }

    @Override
    public final boolean isPermanentStore() {
        return false;
    }

    @Override
    public final boolean isForegroundBuffer() {
        return false;
    }

    @Override
    public final boolean isBackgroundBuffer() {
        return true;
    }

    @Override
    public final boolean isOverlayBuffer() {
        return false;
    }
}
