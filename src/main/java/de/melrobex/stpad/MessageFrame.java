package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;

/**
 * Used to build messages to write to the SigPad.
 * <p>
 * This frame extends a {@link Packet} with following information:
 * 
 * <table>
 * <tr>
 * <td>HEADER</td>
 * <td>CMDL - message length</td>
 * </tr>
 * <tr>
 * <td>6 byte</td>
 * <td>2 byte</td>
 * </tr>
 * </table>
 */
class MessageFrame extends Packet {
	
	/**
	 * magic bytes of the frame header
	 */
	private static final byte[] HEADER = new byte[] { 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
	/**
	 * maximum length of message
	 */ 
	final static int MAX_LENGTH = SigPadUtils.isOSLinux() ? 512 : 1008;

	/**
	 * Creates a default frame without data.
	 */
	MessageFrame() {
	}

	/**
	 * Constructs a new message frame with the specified message length.
	 * 
	 * @param length length of message.
	 */
	MessageFrame(final int length) {
		// create byte array and fill with frame preset and length
		final byte[] frame = new byte[8 + length];

		System.arraycopy(HEADER, 0, frame, 0, 6);

		writeLittleEndian(frame, 6, length, 2);

		setOffset(8);
		setData(frame);
	}

	/**
	 * Constructs new message frame with specified payload.
	 * 
	 * @param content message that contains the payload
	 */
	MessageFrame(final Packet content) {
		// create byte array and fill with frame preset, content length and content message
		final byte[] frame = new byte[8 + content.remaining()];
		
		System.arraycopy(HEADER, 0, frame, 0, 6);

		writeLittleEndian(frame, 6, content.remaining(), 2);
		
		setOffset(8);
		setData(frame);
		
		putBytes(0, content.getPayload());
	}
}
