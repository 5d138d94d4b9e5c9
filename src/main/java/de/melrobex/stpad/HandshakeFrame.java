package de.melrobex.STPad;

/**
 * Init frame sent to the driver as the connection handshake.
 */

final class HandshakeFrame extends MessageFrame {
	private static final byte[] HEADER_INIT = new byte[] { 0x00, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe };

	/**
	 * Constructs a new HandshakeFrame with specified message length.
	 * 
	 * @param length length of handshake frame
	 */
	HandshakeFrame(final int length) {
		super();

		// create byte array and fill with frame preset and length
		final byte[] frame = new byte[8 + length];

		System.arraycopy(HEADER_INIT, 0, frame, 0, 6);

		writeLittleEndian(frame, 6, 2, 2);

		setOffset(8);
		setData(frame);

		putByte(0, (byte) 2);
		putByte(1, (byte) length);
	}

}
