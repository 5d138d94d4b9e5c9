package de.melrobex.STPad;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * JNA record of one listed pad, the native image of the fields of
 * {@link de.melrobex.STPad.driver.PadInfo}. The strings are zero-terminated wide characters.
 */
@Structure.FieldOrder({ "serialNumber", "deviceId", "revision", "modelNumber", "status", "majorVersion",
		"minorVersion", "capabilities", "viewWidth", "viewHeight", "screenWidth", "screenHeight", "resolution",
		"offsetX", "offsetY", "borderWidth", "borderHeight", "padding", "areaWidth", "areaHeight", "dpi",
		"refreshRate", "frameCount", "bitmapCount", "lineCount", "columnCount", "buttonCount", "keyCount",
		"penCount", "sensorCount", "flashSize", "firmwareString", "deviceName" })
public class NativePadInfo extends Structure {
	public long serialNumber;
	public int deviceId;
	public int revision;
	public int modelNumber;
	public int status;
	public int majorVersion;
	public int minorVersion;
	public int capabilities;
	public int viewWidth;
	public int viewHeight;
	public int screenWidth;
	public int screenHeight;
	public int resolution;
	public int offsetX;
	public int offsetY;
	public int borderWidth;
	public int borderHeight;
	public int padding;
	public int areaWidth;
	public int areaHeight;
	public int dpi;
	public int refreshRate;
	public int frameCount;
	public int bitmapCount;
	public int lineCount;
	public int columnCount;
	public int buttonCount;
	public int keyCount;
	public int penCount;
	public int sensorCount;
	public int flashSize;
	public char[] firmwareString = new char[32];
	public char[] deviceName = new char[32];

	@Override
	public void useMemory(Pointer m) {
		super.useMemory(m);
	}
}
