package de.melrobex.STPad.api;

import de.melrobex.STPad.AbstractSigPadDevice;
import de.melrobex.STPad.api.exceptions.Error;
import de.melrobex.STPad.api.exceptions.SigPadApiException;

/**
 * Abstract class to define an image memory object. Includes {@link ForegroundBuffer }, {@link BackgroundBuffer},
 * {@link OverlayImageMemory} and {@link PermanentStore}.
 */
public abstract class ImageMemory {
    private final int id;
    private final int width;
    private final int height;

    /**
     * Returns a {@link ImageMemory} representing the foreground buffer.
     * The foreground buffer is used when it comes to tablet display output or interaction with the display.
     *
     * @param apiImpl The SigPad api.
     * @return the foreground buffer.
     * @throws SigPadApiException if no device is connected
     */
    public static ImageMemory requestForegroundBuffer(SigPadApi apiImpl) throws SigPadApiException {
        // Every request method fails with code -5 while no device is connected.
        if (!apiImpl.isOpen()) {
            throw new SigPadApiException(-5, null);
        }
        final AbstractSigPadDevice padinfo = apiImpl.getDeviceHandle();
        // The display memory count acts as a capability level here: above 0 allows the foreground
        // buffer, above 1 the background buffer, above 2 the overlay buffer. At 0 this returns null.
        if (padinfo.getDisplayMemoryCount() > 0) {
            return new ForegroundBuffer(padinfo.getBufferWidth(), padinfo.getBufferHeight());
        }
        return null;
    }

    /**
     * Returns a {@link ImageMemory} representing the background buffer.
     * The background buffer has the size of the device buffer.
     * If not supported, {@link #requestForegroundBuffer(SigPadApi)} is used as fallback.
     *
     * @param apiImpl The SigPad api.
     * @return the background buffer.
     * @throws SigPadApiException if no device is connected
     */
    public static ImageMemory requestBackgroundBuffer(SigPadApi apiImpl) throws SigPadApiException {
        if (!apiImpl.isOpen()) {
            throw new SigPadApiException(-5, null);
        }

        final AbstractSigPadDevice padinfo = apiImpl.getDeviceHandle();
        // The fallback can itself return null when the display memory count is 0.
        if (padinfo.getDisplayMemoryCount() > 1) {
            return new BackgroundBuffer(padinfo.getBufferWidth(), padinfo.getBufferHeight());
        } else {
            return ImageMemory.requestForegroundBuffer(apiImpl);
        }
    }

    /**
     * Returns a {@link ImageMemory} representing the overlay image.
     * The overlay buffer always uses the full display size.
     *
     * @param apiImpl The SigPad api.
     * @return the overlay buffer, or {@code null} if not supported.
     * @throws SigPadApiException if no device is connected
     */
    public static ImageMemory requestOverlayBuffer(SigPadApi apiImpl) throws SigPadApiException {
        if (!apiImpl.isOpen()) {
            throw new SigPadApiException(-5, null);
        }

        final AbstractSigPadDevice padinfo = apiImpl.getDeviceHandle();
        if (padinfo.getDisplayMemoryCount() > 2) {
            return new OverlayImageMemory(padinfo.getDisplayWidth(), padinfo.getDisplayHeight());
        } else {
            return null;
        }
    }

    /**
     * Returns a {@link ImageMemory} representing a permanent store. If this is not possible, a background
     * buffer is requested.
     *
     * @param apiImpl The SigPad api.
     * @return the permanent store or a background buffer if not supported.
     * @throws SigPadApiException if no device is connected
     */
    public static ImageMemory requestPermanentStore(SigPadApi apiImpl) throws SigPadApiException {
        if (!apiImpl.isOpen()) {
            throw new SigPadApiException(-5, null);
        }

        // Sigma models and offline mode never search slots; they get the background buffer
        // directly.
        if (apiImpl.getPad().isModelSigma() || apiImpl.getOfflineMode()) {
            return ImageMemory.requestBackgroundBuffer(apiImpl);
        }

        ImageMemory imageMemory = null;
        final AbstractSigPadDevice padinfo = apiImpl.getDeviceHandle();
        // Alpha models search from slot 0; all other models start after the buffer stores.
        int i = padinfo.isModelAlpha() ? 0 : padinfo.getBufferStoreCount();

        // After each pass the for update moves i past the slot just tried. The device checks below
        // still use i before that step, and a rejected slot lets the search go on with the next
        // one.
        for (; (imageMemory == null) && (i < padinfo.getIndexCount()); i++) {
            while (i < padinfo.getIndexCount()) {
                // Ask slotpool if slot is free to use
                if (apiImpl.getSlotState(i) == SlotState.FREE) {
                    // Mark the slot as being used
                    apiImpl.setSlotState(i, SlotState.ALLOCATED);
                    imageMemory = new PermanentStore(i, padinfo.getDisplayWidth(), padinfo.getDisplayHeight());
                    break;
                }
                i++;
            }

            // A free slot in the slot pool is not enough: the pad memory may also be in use
            // by another process, so the device is asked as well
            if (imageMemory != null) {
                // The mask is read once and cached on the api; -1 means it has not been read yet.
                // getPadImageProtect(-1) returns the whole mask, while other models are asked per
                // slot.
                if (padinfo.isOmegaAtLeast(1, 4) || padinfo.isModelGamma() || padinfo.isModelDelta()
                    || padinfo.isModelAlpha()) {
                    int protectMask = apiImpl.getStoreProtectMask();
                    if (protectMask == -1) {
                        protectMask = apiImpl.getConnection().getPadImageProtect(-1);
                        apiImpl.setStoreProtectMask(protectMask);
                    }

                    // The shift binds tighter than &, so this tests bit i: a mask of 0b0100 marks
                    // slot 2 as in use.
                    if ((1 << i & protectMask) != 0) {
                        imageMemory = null;
                        // The slot is marked RELEASED, not FREE, so this search does not pick it
                        // again.
                        apiImpl.setSlotState(i, SlotState.RELEASED);
                    }
                } else {
                    int slotCheckForParallelUseByOtherProcess = apiImpl.getConnection().getPadImageProtect(i);
                    if (slotCheckForParallelUseByOtherProcess > 0) {
                        imageMemory = null;
                        apiImpl.setSlotState(i, SlotState.RELEASED);
                    }
                }
            }
        }

        // The background fallback may itself drop back to the foreground buffer or to null.
        if (imageMemory == null) { // if no permanent store could be allocated
            imageMemory = ImageMemory.requestBackgroundBuffer(apiImpl); // than take the background buffer as fallback
        }
        return imageMemory;
    }

    /**
     * Valid ids run from -1 to index count plus display memory count, inclusive. 0 and 1 select
     * the buffers, and -1 searches a permanent store if that is allowed. Any other id maps to slot
     * id minus display memory count, without reading slot states: with 3 display memories, id 5
     * gives slot 2.
     */
    static ImageMemory requestById(SigPadApi apiImpl, int id, boolean permanentStoreAllowed) throws SigPadApiException {
        AbstractSigPadDevice padinfo = apiImpl.getDeviceHandle();
        if ((id < -1) || (id > (padinfo.getIndexCount() + padinfo.getDisplayMemoryCount()))) {
            throw new SigPadApiException(Error.INVALIDPAR, "id is invalid");
        }

        if (id == 0) {
            return ImageMemory.requestForegroundBuffer(apiImpl);
        } else if (id == 1) {
            return ImageMemory.requestBackgroundBuffer(apiImpl);
        } else if (id == -1) {
            if (permanentStoreAllowed) {
                return ImageMemory.requestPermanentStore(apiImpl);
            } else {
                throw new SigPadApiException(Error.INVALIDPAR, "id is invalid");
            }
        } else {
            int index = id - padinfo.getDisplayMemoryCount();
            return new PermanentStore(index, padinfo.getDisplayWidth(), padinfo.getDisplayHeight());
        }
    }

    ImageMemory(int id, int width, int height) {
        this.width = width;
        this.height = height;
        this.id = id;
    }

    /**
     * Returns internal id of the page.
     * @return the id.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the width of the image represented by the image memory.
     *
     * @return the image width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the image represented by the image memory.
     *
     * @return the image height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Check whether the object is a {@link PermanentStore}.
     * If True, the {@link ImageMemory} represents a permanent store.
     *
     * @return True if the {@link ImageMemory} represents a permanent store. False, if not.
     */
    public abstract boolean isPermanentStore();

    /**
     * Check whether the {@link ImageMemory} represents the foreground buffer.
     * If True, the object is a {@link ForegroundBuffer}. This kind of {@link ImageMemory} is typically use when it comes
     * to tablet display output or interaction with the display.
     * 
     * @return True, if the {@link ImageMemory} is a {@link ForegroundBuffer}. False, if the {@link ImageMemory} is no
     *         foreground buffer.
     */
    public abstract boolean isForegroundBuffer();

    /**
     * Check whether the {@link ImageMemory} represents the background buffer.
     * If True, the object is a {@link BackgroundBuffer}.
     *
     * @return True, if the {@link ImageMemory} is a {@link BackgroundBuffer}. False, if the {@link ImageMemory} is no
     *         background buffer.
     */
    public abstract boolean isBackgroundBuffer();

    /**
     * Check whether the {@link ImageMemory} represents an overlay buffer.
     * The overlay buffer always uses the full display size.
     *
     * @return True, if the {@link ImageMemory} is an overlay buffer. False, if not.
     */
    public abstract boolean isOverlayBuffer();

    /**
     * Only the id is hashed, which matches equals; foreground and background buffers collide at id
     * -1 but are still unequal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImageMemory other = (ImageMemory)obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }
}
