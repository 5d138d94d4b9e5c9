package de.melrobex.STPad.enums;

/**
 * Speed (baud rate) of a sigPad API device.
 *
 */
public enum ComPortSpeed {

	/** Value for all baud rates */
	ALL(0),

	/** Value for low speed baud rate (115200) */
	LOW(115200),

	/** Value for high speed baud rate (2 Mbit/s) */
	HIGH(2000000);

	/**
	 * ALL carries 0, which is not a real baud rate.
	 */
	private int baudRate;

	private ComPortSpeed(int baudRate) {
		this.baudRate = baudRate;
	}

	/**
	 * Gets the baud rate of the sigPad API device.
	 *
	 * @return the value of the baud rate.
	 */
    public final int getBaudRate() {
		return this.baudRate;
	}
}
