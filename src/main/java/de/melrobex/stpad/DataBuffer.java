package de.melrobex.stpad;

/**
 * The DataBuffer class holds a byte array.
 * 
 */
final class DataBuffer {

    private byte[] data;

    // the length argument is not used
    DataBuffer(int len) {

    }

    /**
     * Null until setData is called.
     */
    final byte[] getData() {
        return data;
    }

    /**
     * Keeps the caller's array reference without copying it.
     */
    final void setData(byte[] array) {
        this.data = array;
    }
}
