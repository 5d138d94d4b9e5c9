package de.melrobex.STPad.api;

/**
 * Representation of a display time and memory setting for internal use.
 */
final class DisplayTimeSetting {
    private final ImageMemory store;
    private final int displayTime;
    private final boolean autoRepeat;

    /**
     * Creates a new DisplayTimeSetting for the given {@link ImageMemory}
     *
     * @param store the {@link ImageMemory}
     * @param displayTime the display time
     * @param autoRepeat the auto repeat
     * @throws IllegalArgumentException for an invalid parameter configuration
     */
    DisplayTimeSetting(final ImageMemory store, final int displayTime, final boolean autoRepeat) {
        // A null store is accepted and encoded as 0x1F in writeTo; only a non-null store that is
        // not permanent is rejected.
        if (store != null && !store.isPermanentStore()) {
            throw new IllegalArgumentException("store must be a permanent store");
        }

        // Both bounds are inclusive: 100 and 255000 pass, while 99 and 255001 throw.
        if ((100 <= displayTime) && (displayTime <= 255000)) {
            this.store = store;
            this.displayTime = displayTime;
            this.autoRepeat = autoRepeat;
        } else {
            String message = "invalid display time %d. value in [%s, %s] expected.";
            throw new IllegalArgumentException(String.format(message, displayTime, 100, 255000));
        }
    }

    /**
     * Returns the {@link ImageMemory}.
     *
     * @return the {@link ImageMemory}
     */
    final ImageMemory getStore() {
        return store;
    }

    /**
     * Returns the display time.
     *
     * @return the display time
     */
    final int getDisplayTime() {
        return displayTime;
    }

    /**
     * Writes the setting as two bytes (flags and store id, time value) starting at the given offset.
     *
     * @param bytes the target array
     * @param offset the position of the first byte
     */
    final void writeTo(byte[] bytes, int offset) {
        // The flags are OR'ed in, so the byte at offset must still be zero when this is called.
        if (autoRepeat) {
            bytes[offset] |= (byte)0b10000000;
        }

        // Below 25500 the second byte counts 100 ms steps (2550 gives 25, remainder dropped); from
        // 25500 it counts seconds with bit 6 set, so 255000 gives 255 and still fits one byte.
        if (displayTime < 25500) {
            bytes[offset + 1] = (byte)(displayTime / 100);
        } else {
            bytes[offset] |= (byte)0b01000000;
            bytes[offset + 1] = (byte)(displayTime / 1000);
        }

        if (store == null) {
            bytes[offset] |= (byte)0b00011111;
        } else {
            // The id shares this byte with bit 7 (auto repeat) and bit 6 (second steps).
            bytes[offset] |= (byte)store.getId();
        }
    }
}
