/*
 * Reads little-endian numbers from a byte array in sequence, and each read advances one shared
 * position. Reading past the end throws BufferUnderflowException.
 */
package de.melrobex.STPad.api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class LittleEndianReader {

  private final ByteBuffer buffer;

  LittleEndianReader(byte[] data) {
    this.buffer = ByteBuffer.wrap(data);
    this.buffer.order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Returns the wrapped array itself, so writes to it show through the reader.
   */
  final byte[] getArray() {
    return this.buffer.array();
  }

  final int getPosition() {
    return this.buffer.position();
  }

  final void setPosition(int newPosition) {
    this.buffer.position(newPosition);
  }

  final int getRemaining() {
    return this.buffer.remaining();
  }

  final byte readByte() {
    return this.buffer.get();
  }

  final void readBytes(byte[] dest, int destPos, int length) {
    this.buffer.get(dest, destPos, length);
  }

  final short readShort() {
    return this.buffer.getShort();
  }

  /**
   * Copies two bytes into the low end of a zeroed four-byte buffer, which gives an unsigned value:
   * bytes FF FF give 65535, where readShort gives -1.
   */
  final int readShortAsInt() {
    byte[] dataShort = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
    this.buffer.get(dataShort, 0, 2);
    ByteBuffer buffer2 = ByteBuffer.wrap(dataShort);
    buffer2.order(ByteOrder.LITTLE_ENDIAN);
    return buffer2.getInt();
  }

  final int readInt() {
    return this.buffer.getInt();
  }

  /**
   * Widens four bytes the same way, so FF FF FF FF gives 4294967295 instead of -1.
   */
  final long readIntAsLong() {
    byte[] dataLong = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
    this.buffer.get(dataLong, 0, 4);
    ByteBuffer buffer2 = ByteBuffer.wrap(dataLong);
    buffer2.order(ByteOrder.LITTLE_ENDIAN);
    return buffer2.getLong();
  }

  final long readLong() {
    return this.buffer.getLong();
  }
}
