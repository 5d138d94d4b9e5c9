package de.melrobex.STPad;

import java.awt.Rectangle;

/**
 * A display memory of the pad: its id, its scroll position and the region it shows.
 */
public final class PadDisplayRegion {
	private final int id;
	private int x;
	private int y;
	private Rectangle region;

	public PadDisplayRegion(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public Rectangle getRegion() {
		return region;
	}

	public void setRegion(Rectangle region) {
		this.region = region;
	}
}
