package de.melrobex.STPad;

import com.sun.jna.Structure;

import java.awt.Rectangle;

/**
 * JNA record of a rectangle on the pad display; the native side may write x and y back.
 */
@Structure.FieldOrder({ "x", "y", "width", "height" })
public class DisplayBuffer extends Structure {
	public int x;
	public int y;
	public int width;
	public int height;

	public DisplayBuffer() {
	}

	public DisplayBuffer(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * @return the record of the rectangle, null for null
	 */
	public static DisplayBuffer fromRectangle(Rectangle rect) {
		return rect == null ? null : new DisplayBuffer(rect.x, rect.y, rect.width, rect.height);
	}
}
