package de.melrobex.STPad;

import java.util.Arrays;

/**
 * Wraps a byte array of message data.
 * <p>
 * A packet maintains an offset to store information about the
 * first byte of application data to the message.
 */
class Packet {

	/**
	 * Payload of packet.
	 */
	private byte[] data = null;

	/**
	 * Offset into the array of data.
	 */
	private int offset = 0;
	
	/**
	 * Constructs a new packet with specified packet size.
	 * 
	 * @param size size of the packet including the length of header data
	 */
	Packet(final int size) {
		data = new byte[size];
	}
	
	/**
	 * Constructs a new packet.
	 */
	Packet() {
		
	}
	
	/**
	 * Sets the offset into the array of payload data.
	 * 
	 * @param offs offset into array.
	 */
	final void setOffset(int offs) {
		offset = offs;
	}
	
	/**
	 * Returns the complete payload of the packet.
	 * 
	 * @return the payload
	 */
	final byte[] getData() {
		return data;
	}

	/**
	 * Sets the payload of packet.
	 * 
	 * @param data new payload
	 */
	final void setData(final byte[] data) {
		this.data = data;
	}
	
	/**
	 * Gets the payload starting from offset location of the
	 * packet.
	 * <p>
	 * If offset is zero, the complete array is returned.
	 * 
	 * @return reduced payload of packet.
	 */
	final byte[] getPayload(){
		if(offset == 0){
			return data;
		}
		
		return Arrays.copyOfRange(data, offset, data.length);
	}
	
	/**
	 * Remaining number of bytes beginning from offset.
	 * 
	 * @return remaining number of bytes.
	 */
	final int remaining(){
		return data.length - offset;		
	}

	/**
	 * Reads a single byte at the specified offset in the packet 
	 * data array.
	 * 
	 * @param offset location of data array.
	 */
	final byte getByte(int offset){
		return data[this.offset+offset];		
	}
	
	/**
	 * Writes a single byte at the specified offset in the packet 
	 * data array.
	 * 
	 * @param offset location of data array.
	 */
	final void putByte(int offset, byte value){
		data[this.offset+offset] = value;
	}
	
	/**
	 * Writes a complete byte array in the packet at the location
	 * of offset plus the offset value.
	 * 
	 * @param offset location of data array
	 * @param values data to write
	 */
	final void putBytes(int offset, byte[] values){
		System.arraycopy(values, 0, data, this.offset+offset, values.length);
	}

	/**
	 * Writes complete a byte array in the packet at the location
	 * of offset plus the offset value.
	 * 
	 * @param offset location of data array
	 * @param values data to write
	 * @param srcPos start offset in values array
	 * @param length number of bytes to write
	 */
	final void putBytesRange(int offset, byte[] values, int srcPos, int length){
		System.arraycopy(values, srcPos, data, this.offset+offset, length);
	}	

	/**
	 * Writes a short data type at the double byte packet data array
	 * at the given offset
	 * 
	 * @param offset location of data array
	 * @param value data to write
	 */
	final void putShort(int offset, short value){
		writeLittleEndian(data, this.offset + offset, value, 2);
	}
	
	/**
	 * Writes an integer data type at the four byte packet data array
	 * at the given offset
	 * 
	 * @param offset location of data array
	 * @param value data to write
	 */
	final void putInt(int offset, int value){
		writeLittleEndian(data, this.offset + offset, value, 4);
	}
	
	/**
	 * Writes an integer data type of three byte length 
	 * at the three byte packet data array at the given offset
	 * 
	 * @param offset location of data array
	 * @param value data to write
	 * @param ignored not used
	 */
	final void putMedium(int offset, int value, int ignored){
		writeLittleEndian(data, this.offset + offset, value, 3);
	}


	/**
	 * Writes an integer data type of specified byte length 
	 * at the given offset into a byte array.
	 * 
	 * @param buffer byte array
	 * @param offset location of data array
	 * @param value data to write
	 * @param length length of integer value
	 */
	static void writeLittleEndian(byte[] buffer, int offset, int value, int length){
		for (int i = 0; i < length; i++) {
			buffer[offset + i] = (byte) (value >> (i << 3));
		}		
	}
	
	/**
	 * Reads a four byte little endian integer from the given offset
	 * of a byte array.
	 * 
	 * @param buffer byte array
	 * @param offset location of data array
	 * @param length not used, always four bytes are read
	 */
	static int readLittleEndianInt(byte[] buffer, int offset, int length) {
		int value = 0;

		for (int i = 0; i < 4; i++) {
			value += (buffer[offset + i] & 0xff) << (i << 3);
		}

		return value;
	}
	
}
