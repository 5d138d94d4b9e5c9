/*
 * Lays out one listed pad as a JNA structure whose field order, fixed by the annotation, must
 * match the native record: a 64-bit serial number, thirty int fields, then two 32-character
 * arrays. Making useMemory public lets a caller lay the record over native memory and read the
 * fields from there.
 */
package de.melrobex.STPad;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * JNA record of one listed pad, the native image of the fields of
 * {@link de.melrobex.STPad.driver.PadInfo}. The strings are zero-terminated wide characters.
 */
@Structure.FieldOrder({ "serialNumber", "deviceId", "comNumber", "modelNumber", "status", "majorVersion",
		"minorVersion", "capabilities", "viewWidth", "viewHeight", "screenWidth", "screenHeight", "physicalWidth",
		"physicalHeight", "colorDepth", "displayMemoryCount", "bufferStoreCount", "permanentStoreCount", "areaWidth", "areaHeight", "pressureLevels",
		"refreshRate", "frameCount", "ledMask", "lineCount", "columnCount", "buttonCount", "sensorDisplayWidth",
		"sensorDisplayHeight", "sensorDisplayX", "sensorDisplayY", "firmwareString", "deviceName" })
public class NativePadInfo extends Structure {
	// A Java long maps to 8 bytes in JNA on every platform, so the ints after it start 8 bytes in.
	public long serialNumber;
	public int deviceId;
	public int comNumber;
	public int modelNumber;
	public int status;
	public int majorVersion;
	public int minorVersion;
	public int capabilities;
	public int viewWidth;
	public int viewHeight;
	public int screenWidth;
	public int screenHeight;
	public int physicalWidth;
	public int physicalHeight;
	public int colorDepth;
	public int displayMemoryCount;
	public int bufferStoreCount;
	public int permanentStoreCount;
	public int areaWidth;
	public int areaHeight;
	public int pressureLevels;
	public int refreshRate;
	public int frameCount;
	public int ledMask;
	public int lineCount;
	public int columnCount;
	public int buttonCount;
	public int sensorDisplayWidth;
	public int sensorDisplayHeight;
	public int sensorDisplayX;
	public int sensorDisplayY;
	// The array length sets how many characters JNA reserves; changing it moves deviceName and
	// changes the record size.
	public char[] firmwareString = new char[32];
	public char[] deviceName = new char[32];

	// JNA declares useMemory protected; this override only delegates and widens access to public.
	@Override
	public void useMemory(Pointer m) {
		super.useMemory(m);
	}
}
