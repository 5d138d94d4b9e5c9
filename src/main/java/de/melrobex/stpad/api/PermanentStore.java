/*
 * Stands for a numbered permanent store slot on the device: the only image memory kind whose
 * isPermanentStore check returns true.
 */
package de.melrobex.STPad.api;

/**
 * The permanent store on the device.
 */
public final class PermanentStore extends ImageMemory {

    PermanentStore(int id, int width, int height) {
        // The id is the slot index: requestPermanentStore picks a free, unprotected slot, while
        // requestById derives it as id minus display memory count.
        super(id, width, height);
    }

    @Override
    public final boolean isPermanentStore() {
        return true;
    }

    @Override
    public final boolean isForegroundBuffer() {
        return false;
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
