package de.melrobex.STPad;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * JNA record with the version of the native library, filled by APIInit.
 */
@Structure.FieldOrder({ "majorNumber", "minorNumber", "releaseNumber", "buildNumber" })
public class InitInfo extends Structure {
	public int majorNumber;
	public int minorNumber;
	public int releaseNumber;
	public int buildNumber;

	@Override
	public void useMemory(Pointer m) {
		super.useMemory(m);
	}
}
