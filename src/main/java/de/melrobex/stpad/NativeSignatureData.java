package de.melrobex.STPad;

import com.sun.jna.Structure;

/**
 * JNA record of one signature point as the native library delivers it (raw sensor values).
 */
@Structure.FieldOrder({ "x", "y", "pressure", "timestamp" })
public class NativeSignatureData extends Structure {
	public int x;
	public int y;
	public int pressure;
	public int timestamp;

	public int getPositionX() {
		return x;
	}

	public int getPositionY() {
		return y;
	}

	public int getPressure() {
		return pressure;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
